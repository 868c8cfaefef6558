/*
 * Receives the outcome of a RemoteMetadataTask status-page lookup for one AudioItem on a
 * Radio87359 screen. Success goes to showTrackInfo. An error ends the lookup by running
 * Radio87359_TrackInfoFailure inline on the calling thread.
 */
package com.mivorio.dev137436.app222557;

final class Radio87359_StatusPageListener implements RemoteMetadataTask.StatusPageListener {
    final Radio87359 radio;
    final AudioItem item;
    
    Radio87359_StatusPageListener(Radio87359 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the stream's URL in lastBadHtml, so it is not asked again.
        if (code == RemoteMetadataTask.ERROR_NO_STATUS_PAGE || code == RemoteMetadataTask.ERROR_UNREADABLE) {
            // Only the latest such URL is kept; each one overwrites the one before.
            this.radio.lastBadHtml = url;
        }
        // Whatever the code, the lookup is over: the progress dialog goes and the screen says so.
        this.radio.hideTrackInfoProgress();
        new Radio87359_TrackInfoFailure(this.radio).run();
    }
    
    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        // The item captured at construction is passed along with the track info.
        this.radio.showTrackInfo(this.item, trackInfo);
    }
}

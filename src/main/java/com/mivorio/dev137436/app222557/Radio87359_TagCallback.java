/*
 * Receives the tag data read for one AudioItem and shows it in dialog 2 of a Radio87359 screen.
 * Title and description always come from the item. Artist, album and year come from the TrackData,
 * or are blanked when it is null. Unlike the fallback, updateTrackInfoLayout runs after the fields
 * are set.
 */
package com.mivorio.dev137436.app222557;

final class Radio87359_TagCallback implements TrackCallback {
    final Radio87359 radio;
    final AudioItem item;
    
    Radio87359_TagCallback(Radio87359 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackData(TrackData trackData) {
        // Dialog 3 and the progress dialog are removed before dialog 2 is shown.
        this.radio.removeDialog(3);
        this.radio.hideTrackInfoProgress();
        this.radio.infoTitle = this.item.title;
        if (trackData != null) {
            // Copied as given, so whatever trackData holds in these fields, null included, reaches
            // the screen.
            this.radio.infoArtist = trackData.artist;
            this.radio.infoAlbum = trackData.album;
            this.radio.infoYear = trackData.year;
        } else {
            this.radio.infoArtist = "";
            this.radio.infoAlbum = "";
            this.radio.infoYear = "";
        }
        // Cleared so stream info from an earlier item does not carry over.
        this.radio.infoShoutcast = "";
        this.radio.infoDescription = this.item.description;
        // Every field is assigned before refreshTrackInfoViews() and showDialog(2) run.
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;
        // The layout is updated after showingTrackInfo is true and just before dialog 2 opens.
        this.radio.updateTrackInfoLayout();
        this.radio.showDialog(2);
    }
}

/*
 * Receives the outcome of a RemoteMetadataTask status-page lookup for one AudioItem on a
 * Radio87357 screen. onInfoLoaded passes that item and the info to showTrackInfo.
 */
package com.mivorio.dev137436.app222557;

/**
 * Only codes -3 and -1 keep the stream's URL in lastBadHtml, so the stream is not asked again; every
 * error ends the fetch as Radio87357_TrackInfoFailure does, with the progress dialog removed and a toast.
 */
final class Radio87357_StatusPageListener implements RemoteMetadataTask.StatusPageListener {
   Radio87357_StatusPageListener(Radio87357 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onInfoLoaded(TrackInfo info) {
      this.radio.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String url, int code) {
      if(code == RemoteMetadataTask.ERROR_NO_STATUS_PAGE || code == RemoteMetadataTask.ERROR_UNREADABLE) {
         this.radio.lastBadHtml = url;
      }

      // Radio87357_TrackInfoFailure does not hide the progress indicator itself, so it is hidden
      // here first. Its run is called directly, not posted.
      this.radio.hideTrackInfoProgress();
      new Radio87357_TrackInfoFailure(this.radio).run();

   }

   final Radio87357 radio;
   final AudioItem item;
}

/*
 * Receives the outcome of a RemoteMetadataTask status-page lookup for one AudioItem on a
 * Radio87358 screen. On success the item and the loaded info go to showTrackInfo.
 */
package com.mivorio.dev137436.app222557;

/**
 * Only codes -3 and -1 keep the stream's URL in lastBadHtml. Every error ends the lookup: the progress
 * dialog goes and the unable-to-get-track-info toast shows.
 */
final class Radio87358_StatusPageListener implements RemoteMetadataTask.StatusPageListener {
   Radio87358_StatusPageListener(Radio87358 radio, AudioItem item) {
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

      // Radio87358_TrackInfoFailure does not hide the progress indicator, so it is hidden here
      // first. Its run is called inline, not posted.
      this.radio.hideTrackInfoProgress();
      new Radio87358_TrackInfoFailure(this.radio).run();
   }

   final Radio87358 radio;
   final AudioItem item;
}

package com.mivorio.dev137436.app222557;

/**
 * Only codes -3 and -1 keep the HTML in lastBadHtml. Every error ends the lookup: the progress
 * dialog goes and the unable-to-get-track-info toast shows.
 */
final class Radio87358$15 implements RemoteMetadataTask.PlaylistListener {
   Radio87358$15(Radio87358 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onInfoLoaded(TrackInfo info) {
      this.radio.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String html, int code) {
      if(code == -3 || code == -1) {
         this.radio.lastBadHtml = html;
      }

      this.radio.hideTrackInfoProgress();
      new Radio87358$18(this.radio).run();
   }

   final Radio87358 radio;
   final AudioItem item;
}

package com.mivorio.dev137436.app222557;

/**
 * Only codes -3 and -1 keep the HTML in lastBadHtml, so the stream is not asked again; every
 * error ends the fetch as Radio87357$18 does, with the progress dialog removed and a toast.
 */
final class Radio87357$15 implements RemoteMetadataTask.PlaylistListener {
   Radio87357$15(Radio87357 radio, AudioItem item) {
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
      new Radio87357$18(this.radio).run();

   }

   final Radio87357 radio;
   final AudioItem item;
}

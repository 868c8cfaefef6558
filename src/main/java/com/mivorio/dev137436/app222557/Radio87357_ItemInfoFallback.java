/*
 * Fills a Radio87357 screen's track info fields from its AudioItem and opens dialog 2. Dialog 3
 * and the progress are removed first. It calls updateTrackInfoLayout before setting the fields,
 * whereas Radio87357_TagCallback calls it after.
 */
package com.mivorio.dev137436.app222557;

/**
 * Fallback when track data can't be had: shows the item's own title and description, with every
 * other field blank.
 */
final class Radio87357_ItemInfoFallback implements Runnable {
   Radio87357_ItemInfoFallback(Radio87357 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.hideTrackInfoProgress();
      this.radio.updateTrackInfoLayout();
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.refreshTrackInfoViews();
      // Set just before dialog 2 opens, after the views were refreshed.
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }

   final Radio87357 radio;
   final AudioItem item;
}

/*
 * Receives the tag data read for one AudioItem and shows it in dialog 2 of a Radio87358 screen.
 * Title and description always come from the item. Artist, album and year come from the TrackData
 * when there is one. updateTrackInfoLayout runs after all fields are set and showingTrackInfo is
 * true.
 */
package com.mivorio.dev137436.app222557;

final class Radio87358_TagCallback implements TrackCallback {
   Radio87358_TagCallback(Radio87358 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackData(TrackData trackData) {
      this.radio.removeDialog(3);
      this.radio.hideTrackInfoProgress();
      // The title is the item's even when the tag data has one of its own.
      this.radio.trackInfoTitle = this.item.title;
      // A null result still opens the dialog, with artist, album and year blanked so nothing is
      // left from the previous track.
      if(trackData != null) {
         this.radio.trackInfoArtist = trackData.artist;
         this.radio.trackInfoAlbum = trackData.album;
         this.radio.trackInfoYear = trackData.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      // Always cleared on this path, so earlier stream info never stays on screen.
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.refreshTrackInfoViews();
      this.radio.showingTrackInfo = true;
      this.radio.updateTrackInfoLayout();
      // Opened after the layout update, so the dialog shows the fields just refreshed.
      this.radio.showDialog(2);
   }

   final Radio87358 radio;
   final AudioItem item;
}

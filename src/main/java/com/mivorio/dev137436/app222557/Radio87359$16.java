package com.mivorio.dev137436.app222557;

final class Radio87359$16 implements TrackCallback {
    final Radio87359 this$0;
    final AudioItem val$item;
    
    Radio87359$16(Radio87359 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }
    
    @Override
    public final void onTrackData(TrackData track) {
        // Dialog 3 and the progress dialog are removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.hideTrackInfoProgress();
        this.this$0.infoTitle = this.val$item.title;
        if (track != null) {
            this.this$0.infoArtist = track.artist;
            this.this$0.infoAlbum = track.album;
            this.this$0.infoYear = track.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        // Cleared so stream info from an earlier item does not carry over.
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        // Every field is assigned before refreshTrackInfoViews() and showDialog(2) run.
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateTrackInfoLayout();
        this.this$0.showDialog(2);
    }
}

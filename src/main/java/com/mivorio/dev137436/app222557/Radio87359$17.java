package com.mivorio.dev137436.app222557;

final class Radio87359$17 implements Runnable {
    final Radio87359 this$0;
    final AudioItem val$item;
    
    Radio87359$17(Radio87359 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }
    
    @Override
    public final void run() {
        // This fallback fills the same fields as a null result in Radio87359$16, but it calls
        // updateTrackInfoLayout() before assigning them.
        this.this$0.removeDialog(3);
        this.this$0.hideTrackInfoProgress();
        this.this$0.updateTrackInfoLayout();
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        // Only the item's title and description are known on this path; the other fields stay
        // blank.
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

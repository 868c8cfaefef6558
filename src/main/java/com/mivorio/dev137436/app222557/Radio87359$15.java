package com.mivorio.dev137436.app222557;

final class Radio87359$15 implements RemoteMetadataTask.PlaylistListener {
    final Radio87359 this$0;
    final AudioItem val$item;
    
    Radio87359$15(Radio87359 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }
    
    @Override
    public final void onError(String errorHtml, int what) {
        // Only codes -3 and -1 keep the stream's URL in lastBadHtml, so it is not asked again.
        if (what == -3 || what == -1) {
            this.this$0.lastBadHtml = errorHtml;
        }
        // Whatever the code, the lookup is over: the progress dialog goes and the screen says so.
        this.this$0.hideTrackInfoProgress();
        new Radio87359$18(this.this$0).run();
    }
    
    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        // The item captured at construction is passed along with the track info.
        this.this$0.showTrackInfo(this.val$item, trackInfo);
    }
}

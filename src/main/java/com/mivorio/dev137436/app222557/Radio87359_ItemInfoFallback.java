/*
 * Shows dialog 2 on a Radio87359 screen using only what its AudioItem knows, for when no track
 * data can be had. The screen's info fields are overwritten in full, and showingTrackInfo is set
 * before the dialog opens.
 */
package com.mivorio.dev137436.app222557;

final class Radio87359_ItemInfoFallback implements Runnable {
    /**
     * The screen whose info fields, progress and dialogs run() changes. It is fixed at
     * construction.
     */
    final Radio87359 radio;
    final AudioItem item;
    
    Radio87359_ItemInfoFallback(Radio87359 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This fallback fills the same fields as a null result in Radio87359_TagCallback, but it calls
        // updateTrackInfoLayout() before assigning them.
        this.radio.removeDialog(3);
        this.radio.hideTrackInfoProgress();
        this.radio.updateTrackInfoLayout();
        this.radio.infoTitle = this.item.title;
        this.radio.infoArtist = "";
        this.radio.infoAlbum = "";
        this.radio.infoYear = "";
        this.radio.infoShoutcast = "";
        this.radio.infoDescription = this.item.description;
        // Only the item's title and description are known on this path; the other fields stay
        // blank.
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;
        // Opened last, after the fields are set and the views refreshed.
        this.radio.showDialog(2);
    }
}

/*
 * Ends a failed Radio87359 track info lookup with a long unable-to-get-track-info toast. The
 * progress indicator is left for the caller to hide.
 */
package com.mivorio.dev137436.app222557;

import android.widget.Toast;

final class Radio87359_TrackInfoFailure implements Runnable {
    final Radio87359 radio;
    
    Radio87359_TrackInfoFailure(Radio87359 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is removed and no track info dialog is shown.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

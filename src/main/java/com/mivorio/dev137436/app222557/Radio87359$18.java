package com.mivorio.dev137436.app222557;

import android.widget.Toast;

final class Radio87359$18 implements Runnable {
    final Radio87359 this$0;
    
    Radio87359$18(Radio87359 radio) {
        this.this$0 = radio;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed and no track info dialog is shown.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

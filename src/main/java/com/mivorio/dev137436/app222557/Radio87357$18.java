package com.mivorio.dev137436.app222557;

import android.widget.Toast;

final class Radio87357$18 implements Runnable {
   Radio87357$18(Radio87357 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      // Dialog 3 is removed first; duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
   }

   final Radio87357 radio;
}

/*
 * Ends a failed Radio87357 track info lookup with a long toast. Dialog 2 is not opened and the
 * progress indicator is left to the caller.
 */
package com.mivorio.dev137436.app222557;

import android.widget.Toast;

final class Radio87357_TrackInfoFailure implements Runnable {
   Radio87357_TrackInfoFailure(Radio87357 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      // Dialog 3 is removed first.
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   final Radio87357 radio;
}

/*
 * Runnable returned by createTrackInfoErrorRunnable. It closes dialog 3 and shows a long toast,
 * using the player as the Toast context.
 */
package com.bririvia.zouhairbahaoui;

import android.widget.Toast;

final class Audioplayer_1581867051_767bd3501f_TrackInfoErrorRunnable implements Runnable {
   final Audioplayer_1581867051_767bd3501f activity;

   Audioplayer_1581867051_767bd3501f_TrackInfoErrorRunnable(Audioplayer_1581867051_767bd3501f activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

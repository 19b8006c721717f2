package com.bririvia.zouhairbahaoui;

import android.widget.Toast;

final class Audioplayer_1581867051_767bd3501f_TrackInfoErrorRunnable implements Runnable {
   final Audioplayer_1581867051_767bd3501f this$0;

   Audioplayer_1581867051_767bd3501f_TrackInfoErrorRunnable(Audioplayer_1581867051_767bd3501f activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast toast = Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1);
      toast.show();
   }
}

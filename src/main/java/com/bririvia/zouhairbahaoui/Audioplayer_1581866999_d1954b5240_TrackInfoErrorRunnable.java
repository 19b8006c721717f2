/*
 * Failure runnable for Audioplayer_1581866999_d1954b5240, handed out by
 * createTrackInfoErrorRunnable. Its only state is the player, which serves both for removeDialog
 * and as the Toast context.
 */
package com.bririvia.zouhairbahaoui;

import android.widget.Toast;

final class Audioplayer_1581866999_d1954b5240_TrackInfoErrorRunnable implements Runnable {
  final Audioplayer_1581866999_d1954b5240 outer;

  Audioplayer_1581866999_d1954b5240_TrackInfoErrorRunnable(Audioplayer_1581866999_d1954b5240 audioplayer) {
    this.outer = audioplayer;
  }

  /**
   * Closes dialog 3 and shows a long toast saying track info could not be fetched.
   */
  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

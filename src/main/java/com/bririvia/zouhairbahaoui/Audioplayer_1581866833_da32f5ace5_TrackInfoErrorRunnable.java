/*
 * Runnable returned by createTrackInfoErrorRunnable. It closes dialog 3 and shows a long toast,
 * and it uses the player both for the dialog call and as the Toast context.
 */
package com.bririvia.zouhairbahaoui;

import android.widget.Toast;

final class Audioplayer_1581866833_da32f5ace5_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1581866833_da32f5ace5 outer;

	Audioplayer_1581866833_da32f5ace5_TrackInfoErrorRunnable(
			Audioplayer_1581866833_da32f5ace5 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed and a toast is shown in place of dialog 2.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

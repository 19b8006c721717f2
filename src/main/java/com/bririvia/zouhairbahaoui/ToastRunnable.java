/*
 * Closes dialog 3, then shows a long toast with the unable_to_get_track_info message.
 */
package com.bririvia.zouhairbahaoui;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
	final Audioplayer_1581867202_cd5fa2189b activity;

	ToastRunnable(Audioplayer_1581867202_cd5fa2189b activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * When run, closes dialog 3 and shows a long toast with the unable-to-get-track-info string, using
 * the owner as the toast's context.
 */
package com.bririvia.zouhairbahaoui;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audioplayer_1581866772_036cb93be4 owner;
	
	TrackInfoErrorRunnable(Audioplayer_1581866772_036cb93be4 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3); // progress dialog
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

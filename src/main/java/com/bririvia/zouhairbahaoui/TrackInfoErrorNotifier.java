/*
 * Runnable that removes dialog 3 from the player and shows the unable_to_get_track_info string as
 * a long Toast.
 */
package com.bririvia.zouhairbahaoui;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
	final Audioplayer mediaPlayer;
	
	TrackInfoErrorNotifier(Audioplayer mediaPlayer){
		this.mediaPlayer = mediaPlayer;
	}

	
	@Override
	public final void run(){
		mediaPlayer.removeDialog(3);
		Toast.makeText(mediaPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

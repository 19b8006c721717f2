/*
 * Hands TrackInfoLoader results back to the player for the AudioItem it was built with: success
 * goes to onTrackInfoReceived, while an error may record the failing URI in the player's failedUri
 * field.
 */
package com.bririvia.zouhairbahaoui;

final class AudioTrackInfoCallback implements TrackInfoLoader.TrackInfoCallback {
	final AudioItem item;
	final Audioplayer mediaPlayer;

	AudioTrackInfoCallback(Audioplayer mediaPlayer, AudioItem item){
		this.mediaPlayer = mediaPlayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo){
		mediaPlayer.onTrackInfoReceived(item, trackInfo);
	}

	
	@Override
	public final void onError(String uri, int reason){
		// Only the failure codes -3 and -1 remember the URI
		if((reason == -3) ||
				(reason == -1)){
			mediaPlayer.failedUri = uri;
		}
	}
}

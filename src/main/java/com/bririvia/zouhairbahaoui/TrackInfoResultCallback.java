/*
 * Passes a loader's result for one AudioItem to the activity: track info goes to applyTrackInfo,
 * and certain error codes store the failing URL in errorMessage.
 */
package com.bririvia.zouhairbahaoui;

final class TrackInfoResultCallback implements TrackInfoLoader.TrackInfoCallback {
	final Audioplayer_1581867202_cd5fa2189b activity;
	final AudioItem item;

	TrackInfoResultCallback(Audioplayer_1581867202_cd5fa2189b activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.applyTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only error codes -3 and -1 record the URL; other codes are ignored.
		if (code == -3 || code == -1) {
			activity.errorMessage = url;
		}
	}
}

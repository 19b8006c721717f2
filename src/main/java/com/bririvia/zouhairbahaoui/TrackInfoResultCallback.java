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
	public final void onError(String string, int n) {
		// Only error codes -3 and -1 record the message; other codes are ignored.
		if (n == -3 || n == -1) {
			activity.errorMessage = string;
		}
	}
}

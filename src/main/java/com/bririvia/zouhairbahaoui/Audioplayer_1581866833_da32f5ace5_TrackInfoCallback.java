/*
 * Per-item callback built by createTrackInfoCallback. A result goes to applyTrackInfo with the
 * captured item. An accepted error leaves the path in unreachableTrackPath, where
 * takeTrackInfoError reads it and clears it.
 */
package com.bririvia.zouhairbahaoui;

final class Audioplayer_1581866833_da32f5ace5_TrackInfoCallback implements
		TrackInfoLoader.TrackInfoCallback {

	final Audioplayer_1581866833_da32f5ace5 outer;
	final AudioItem item;

	Audioplayer_1581866833_da32f5ace5_TrackInfoCallback(
			Audioplayer_1581866833_da32f5ace5 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		Audioplayer_1581866833_da32f5ace5.applyTrackInfo(outer, item, trackInfo);
	}

	@Override
	public final void onError(String path, int rc) {
		// Only codes -1 and -3 record the path as unreachable. Other codes are ignored.
		if (rc == -3 || rc == -1) {
			outer.unreachableTrackPath = path;
		}
	}

}

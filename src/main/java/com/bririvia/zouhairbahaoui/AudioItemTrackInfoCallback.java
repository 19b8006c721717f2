package com.bririvia.zouhairbahaoui;

final class AudioItemTrackInfoCallback implements TrackInfoLoader.TrackInfoCallback {

	final Audioplayer_1581866772_036cb93be4 owner; final AudioItem item;
	
	AudioItemTrackInfoCallback(Audioplayer_1581866772_036cb93be4 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public void onError(String url, int code) {
		// Only codes -3 and -1 record the URL on the owner; other codes are ignored.
		if (code == -3 || code == -1) {
			owner.trackInfoErrorUrl = url;
		}
	}

}

package com.bririvia.zouhairbahaoui;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Audioplayer_1581867202_cd5fa2189b activity;
	final AudioItem item;

	TrackInfoReadyListener(Audioplayer_1581867202_cd5fa2189b activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfoBundle) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.mediaTitle = item.title;
		// A null bundle clears the fields so values from the previous item are not shown.
		if (trackInfoBundle != null) {
			activity.trackName = trackInfoBundle.title;
			activity.trackArtist = trackInfoBundle.artist;
			activity.trackAlbum = trackInfoBundle.album;
		} else {
			activity.trackName = "";
			activity.trackArtist = "";
			activity.trackAlbum = "";
		}
		activity.trackExtra = "";
		activity.mediaUri = item.url;
		activity.updateDisplayFields();
		// Display fields are filled and detailsReady is set before the old dialog 2 is dropped and
		// the new one is shown.
		activity.detailsReady = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}

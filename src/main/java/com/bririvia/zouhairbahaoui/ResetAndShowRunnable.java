package com.bririvia.zouhairbahaoui;

/**
 * Same as TrackInfoReadyListener with no track info, except that the old dialog 2 is dropped
 * before the fields are refilled and detailsReady is set.
 */
final class ResetAndShowRunnable implements Runnable {
	final Audioplayer_1581867202_cd5fa2189b activity;
	final AudioItem item;

	ResetAndShowRunnable(Audioplayer_1581867202_cd5fa2189b activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.mediaTitle = item.title;
		activity.trackName = "";
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackExtra = "";
		activity.mediaUri = item.url;
		activity.updateDisplayFields();
		activity.detailsReady = true;
		activity.showDialog(2);
	}
}

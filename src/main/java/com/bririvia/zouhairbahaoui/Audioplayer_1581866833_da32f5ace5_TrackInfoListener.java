/*
 * Listener that applyTrackInfo passes to runTrackInfo. It copies the item's title and url, plus
 * the TrackInfo's artist, album and comment, into the player's fields. updateTrackInfo then pushes
 * them, and dialog 2 is rebuilt.
 */
package com.bririvia.zouhairbahaoui;

final class Audioplayer_1581866833_da32f5ace5_TrackInfoListener implements TrackInfoListener {

	final Audioplayer_1581866833_da32f5ace5 outer;
	final AudioItem item;

	Audioplayer_1581866833_da32f5ace5_TrackInfoListener(
			Audioplayer_1581866833_da32f5ace5 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo bundle) {
		// Dialog 3 is removed first. Dialog 2 is shown only after every field is set.
		outer.removeDialog(3);
		Audioplayer_1581866833_da32f5ace5.clearTrackInfo(outer);
		outer.trackTitle = item.title;
		// A null bundle gives empty strings, so the fields are never null.
		if (bundle != null) {
			outer.trackArtist = bundle.artist;
			outer.trackAlbum = bundle.album;
			outer.trackComment = bundle.comment;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackComment = "";
		}
		// trackDetails is always blanked here, because no TrackInfo value feeds it.
		outer.trackDetails = "";
		outer.trackLocation = item.url;
		Audioplayer_1581866833_da32f5ace5.updateTrackInfo(outer);
		// Set before prepareTrackInfoDialog and showDialog(2) run.
		outer.trackInfoReady = true;
		// Removing dialog 2 just before showDialog(2) forces the dialog to be built from the
		// values written above.
		Audioplayer_1581866833_da32f5ace5.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
	}

}

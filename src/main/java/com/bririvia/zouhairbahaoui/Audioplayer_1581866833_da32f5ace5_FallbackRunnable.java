/*
 * Fallback that applyTrackInfo passes to runTrackInfo. It fills the player's track fields from the
 * item alone, pushes them with updateTrackInfo and opens dialog 2.
 */
package com.bririvia.zouhairbahaoui;

final class Audioplayer_1581866833_da32f5ace5_FallbackRunnable implements Runnable {
	final Audioplayer_1581866833_da32f5ace5 outer;
	final AudioItem item;

	Audioplayer_1581866833_da32f5ace5_FallbackRunnable(
			Audioplayer_1581866833_da32f5ace5 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only title and location. The other fields are blanked so the
		// previous track's values do not remain.
		outer.removeDialog(3);
		Audioplayer_1581866833_da32f5ace5.clearTrackInfo(outer);
		// In this path, dialog 2 is removed before the fields are written. That is still in time,
		// because it is shown again only at the last step.
		Audioplayer_1581866833_da32f5ace5.prepareTrackInfoDialog(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackComment = "";
		outer.trackDetails = "";
		outer.trackLocation = item.url;
		Audioplayer_1581866833_da32f5ace5.updateTrackInfo(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}

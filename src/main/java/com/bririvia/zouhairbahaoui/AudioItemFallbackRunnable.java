/*
 * When run, closes dialog 3, resets the owner's track fields, fills only title and description
 * from the item with the rest empty, marks track info loaded and shows dialog 2.
 */
package com.bririvia.zouhairbahaoui;

final class AudioItemFallbackRunnable implements Runnable {

	final Audioplayer_1581866772_036cb93be4 owner; final AudioItem item;
	
	AudioItemFallbackRunnable(Audioplayer_1581866772_036cb93be4 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3); // progress dialog
		owner.resetTrackInfo();
		// Prepared before the fields are set, unlike the listener, which prepares after updating.
		owner.prepareTrackInfoDialog();
		owner.trackTitle = item.title;
		owner.trackCd = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackArtist = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfo();
		owner.trackInfoLoaded = true;
		owner.showDialog(2); // track info dialog
	}

}

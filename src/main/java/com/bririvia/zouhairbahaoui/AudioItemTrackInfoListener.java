/*
 * Handles loaded track info by closing dialog 3 and rebuilding the owner's track fields. Title and
 * description come from the item, and CD, album and year come from the info when it is present;
 * the artist is left empty. It then marks track info loaded and shows dialog 2.
 */
package com.bririvia.zouhairbahaoui;

final class AudioItemTrackInfoListener implements TrackInfoListener {

	final Audioplayer_1581866772_036cb93be4 owner; final AudioItem item;
	
	AudioItemTrackInfoListener(Audioplayer_1581866772_036cb93be4 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3); // progress dialog
		owner.resetTrackInfo();
		owner.trackTitle = item.title;
		// A null info still shows the dialog, with CD, album and year set empty.
		if (trackInfo != null) {
			owner.trackCd = trackInfo.cd;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		else {
			owner.trackCd = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackArtist = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfo();
		owner.trackInfoLoaded = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2); // track info dialog
	}

}

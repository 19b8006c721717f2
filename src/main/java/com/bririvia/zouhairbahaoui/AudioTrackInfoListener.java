/*
 * Listener that turns loaded track info into the player's info dialog: it removes dialog 3, clears
 * the fields, then takes title and URL from the AudioItem and artist, album and genre from the
 * loaded TrackInfo, before refreshing and showing dialog 2.
 */
package com.bririvia.zouhairbahaoui;

final class AudioTrackInfoListener implements TrackInfoListener {
	final AudioItem item;
	final Audioplayer mediaPlayer;
	
	AudioTrackInfoListener(Audioplayer mediaPlayer, AudioItem item){
		this.mediaPlayer = mediaPlayer;
		this.item = item;
	}

	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfoBundle){
		mediaPlayer.removeDialog(3);
		mediaPlayer.clearTrackInfo();
		mediaPlayer.infoTitle = item.title;
		
		// A null bundle still opens the dialog, with empty artist, album and genre, so only title
		// and URL carry values.
		if(trackInfoBundle != null){
			mediaPlayer.infoArtist = trackInfoBundle.artist;
			mediaPlayer.infoAlbum = trackInfoBundle.album;
			mediaPlayer.infoGenre = trackInfoBundle.genre;
		}else{
			mediaPlayer.infoArtist = "";
			mediaPlayer.infoAlbum = "";
			mediaPlayer.infoGenre = "";
		}
		
		mediaPlayer.infoDetails = "";
		mediaPlayer.infoUrl = item.url;
		
		mediaPlayer.updateTrackInfo();
		// Set before prepareTrackInfoDialog, so the info counts as showing when it runs.
		mediaPlayer.showingTrackInfo = true;
		mediaPlayer.prepareTrackInfoDialog();
		mediaPlayer.showDialog(2);
	}
}

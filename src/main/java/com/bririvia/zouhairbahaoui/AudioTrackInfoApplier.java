/*
 * Runnable that rebuilds the player's track info from the AudioItem alone: it removes dialog 3,
 * resets and prepares the info, sets title and URL, blanks artist, album, genre and details, then
 * refreshes and shows dialog 2.
 */
package com.bririvia.zouhairbahaoui;

final class AudioTrackInfoApplier implements Runnable {
	final AudioItem item;
	final Audioplayer mediaPlayer;
	
	AudioTrackInfoApplier(Audioplayer mediaPlayer, AudioItem item){
		this.mediaPlayer = mediaPlayer;
		this.item = item;
	}

	
	@Override
	public final void run(){
		mediaPlayer.removeDialog(3);
		mediaPlayer.clearTrackInfo();
		mediaPlayer.prepareTrackInfoDialog();
		mediaPlayer.infoTitle = item.title;
		mediaPlayer.infoArtist = "";
		mediaPlayer.infoAlbum = "";
		mediaPlayer.infoGenre = "";
		mediaPlayer.infoDetails = "";
		mediaPlayer.infoUrl = item.url;
		
		mediaPlayer.updateTrackInfo();
		// The flag is raised only after updateTrackInfo has run and just before dialog 2 is
		// requested.
		mediaPlayer.showingTrackInfo = true;
		mediaPlayer.showDialog(2);
	}
}

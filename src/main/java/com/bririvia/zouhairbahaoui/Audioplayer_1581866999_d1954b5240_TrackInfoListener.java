/*
 * Listener that applyTrackInfo passes to runTrackInfo. It writes the item's title and description
 * and the TrackInfo's artist, album and genre into the player's info* fields. updateTrackInfo then
 * pushes them, and dialog 2 is rebuilt.
 */
package com.bririvia.zouhairbahaoui;

final class Audioplayer_1581866999_d1954b5240_TrackInfoListener implements TrackInfoListener {
  final Audioplayer_1581866999_d1954b5240 outer;
  final AudioItem item;

  Audioplayer_1581866999_d1954b5240_TrackInfoListener(Audioplayer_1581866999_d1954b5240 audioplayer, AudioItem item) {
    this.outer = audioplayer;
    this.item = item;
  }

  /**
   * Closes dialog 3 before showing dialog 2. A null bundle clears artist, album and genre so
   * values from an earlier track are not shown. The comment field is always cleared.
   */
  @Override
  public final void onTrackInfoLoaded(TrackInfo bundle) {
    outer.removeDialog(3);
    Audioplayer_1581866999_d1954b5240.clearTrackInfo(outer);
    outer.infoTitle = item.title;
    if (bundle != null) {
      outer.infoArtist = bundle.artist;
      outer.infoAlbum = bundle.album;
      outer.infoGenre = bundle.genre;
    }
    else {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
    }
    outer.infoComment = "";
    // The sixth field comes from item.description here, not from item.url.
    outer.infoDescription = item.description;
    Audioplayer_1581866999_d1954b5240.updateTrackInfo(outer);
    outer.showingTrackInfo = true;
    // prepareTrackInfoDialog removes dialog 2, so showDialog(2) builds it from the fields just
    // written.
    Audioplayer_1581866999_d1954b5240.prepareTrackInfoDialog(outer);
    outer.showDialog(2);
  }
}

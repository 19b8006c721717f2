/*
 * Handles a tap on an AudioItem by clearing and preparing the player's track-info fields, filling
 * only the item's title and description and blanking artist, album, genre and comment, then
 * flagging track info as showing and opening dialog 2.
 */
package com.bririvia.zouhairbahaoui;

final class AudioItemTrackInfoRunnable implements Runnable {
  final Audioplayer_1581866999_d1954b5240 outer;
  final AudioItem item;

  AudioItemTrackInfoRunnable(Audioplayer_1581866999_d1954b5240 audioplayer, AudioItem item) {
    this.outer = audioplayer;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Audioplayer_1581866999_d1954b5240.clearTrackInfo(outer);
    Audioplayer_1581866999_d1954b5240.prepareTrackInfoDialog(outer);
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    outer.infoDescription = item.description;
    Audioplayer_1581866999_d1954b5240.updateTrackInfo(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}

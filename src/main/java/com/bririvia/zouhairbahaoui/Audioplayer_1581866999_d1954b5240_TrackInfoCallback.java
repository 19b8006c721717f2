/*
 * Per-item callback built by createTrackInfoCallback. A loaded TrackInfo goes to applyTrackInfo
 * with the captured item. An accepted error leaves the URL in trackInfoError, where
 * takeTrackInfoError reads it and clears it.
 */
package com.bririvia.zouhairbahaoui;

final class Audioplayer_1581866999_d1954b5240_TrackInfoCallback implements TrackInfoLoader.TrackInfoCallback {
  final Audioplayer_1581866999_d1954b5240 outer;
  final AudioItem item;

  Audioplayer_1581866999_d1954b5240_TrackInfoCallback(Audioplayer_1581866999_d1954b5240 audioplayer, AudioItem item) {
    this.outer = audioplayer;
    this.item = item;
  }

  @Override
  final public void onTrackInfo(TrackInfo trackInfo) {
    Audioplayer_1581866999_d1954b5240.applyTrackInfo(outer, item, trackInfo);
  }

  @Override
  public final void onError(String url, int code) {
    // Only codes -3 and -1 store the URL on the player. Other codes are dropped.
    if ((code == -3) || (code == -1)) {
      outer.trackInfoError = url;
    }
  }
}

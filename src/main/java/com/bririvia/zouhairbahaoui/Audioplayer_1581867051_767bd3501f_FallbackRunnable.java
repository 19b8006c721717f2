/*
 * Fallback that handleTrackInfo passes to runTrackInfo. It fills the player's info* fields from
 * the item alone, pushes them with updateTrackInfo and opens dialog 2.
 */
package com.bririvia.zouhairbahaoui;

final class Audioplayer_1581867051_767bd3501f_FallbackRunnable implements Runnable {
   final Audioplayer_1581867051_767bd3501f activity;
   final AudioItem item;

   Audioplayer_1581867051_767bd3501f_FallbackRunnable(Audioplayer_1581867051_767bd3501f activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.clearTrackInfo();
      this.activity.prepareTrackInfoDialog();
      this.activity.infoTrackNumber = this.item.trackNumber;
      // The title is blanked along with artist, album and comment, so only the item's track number
      // and duration carry values.
      this.activity.infoTitle = "";
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoComment = "";
      this.activity.infoDuration = this.item.duration;
      this.activity.updateTrackInfo();
      this.activity.trackInfoLoaded = true;
      this.activity.showDialog(2);
   }
}

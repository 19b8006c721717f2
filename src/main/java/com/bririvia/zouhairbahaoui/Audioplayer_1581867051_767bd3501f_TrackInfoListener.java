/*
 * Listener that handleTrackInfo passes to runTrackInfo. It writes the item's track number and
 * duration and the TrackInfo's title, artist and album into the player's fields. updateTrackInfo
 * then pushes them, and dialog 2 is rebuilt.
 */
package com.bririvia.zouhairbahaoui;

final class Audioplayer_1581867051_767bd3501f_TrackInfoListener implements TrackInfoListener {
   final Audioplayer_1581867051_767bd3501f activity;
   final AudioItem item;

   Audioplayer_1581867051_767bd3501f_TrackInfoListener(Audioplayer_1581867051_767bd3501f activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo bundle) {
      this.activity.removeDialog(3);
      this.activity.clearTrackInfo();
      this.activity.infoTrackNumber = this.item.trackNumber;
      if (bundle != null) {
         // Here the title comes from the TrackInfo, not the item. With a null bundle, it becomes
         // an empty string.
         this.activity.infoTitle = bundle.title;
         this.activity.infoArtist = bundle.artist;
         this.activity.infoAlbum = bundle.album;
      } else {
         this.activity.infoTitle = "";
         this.activity.infoArtist = "";
         this.activity.infoAlbum = "";
      }

      // The comment is always cleared, even when the bundle is present.
      this.activity.infoComment = "";
      this.activity.infoDuration = this.item.duration;
      this.activity.updateTrackInfo();
      // Set before prepareTrackInfoDialog and showDialog(2), so both see the loaded state.
      this.activity.trackInfoLoaded = true;
      // Removing dialog 2 right before showDialog(2) forces the dialog to be built from these
      // values.
      this.activity.prepareTrackInfoDialog();
      this.activity.showDialog(2);
   }
}

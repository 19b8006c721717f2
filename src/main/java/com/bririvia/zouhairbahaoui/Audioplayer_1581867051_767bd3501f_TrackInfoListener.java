package com.bririvia.zouhairbahaoui;

final class Audioplayer_1581867051_767bd3501f_TrackInfoListener implements TrackInfoListener {
   final Audioplayer_1581867051_767bd3501f this$0;
   final AudioItem val$audioItem;

   Audioplayer_1581867051_767bd3501f_TrackInfoListener(Audioplayer_1581867051_767bd3501f activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.val$audioItem = audioItem;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo bundle) {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      Audioplayer_1581867051_767bd3501f activity = this.this$0;
      AudioItem item = this.val$audioItem;
      int value = item.trackNumber;
      activity.infoTrackNumber = value;
      if (bundle != null) {
         String text = bundle.title;
         this.this$0.infoTitle = text;
         text = bundle.artist;
         this.this$0.infoArtist = text;
         text = bundle.album;
         this.this$0.infoAlbum = text;
      } else {
         this.this$0.infoTitle = "";
         this.this$0.infoArtist = "";
         this.this$0.infoAlbum = "";
      }

      // The comment is always cleared, even when the bundle is present.
      this.this$0.infoComment = "";
      item = this.val$audioItem;
      value = item.duration;
      this.this$0.infoDuration = value;
      this.this$0.updateTrackInfo();
      // Set before prepareTrackInfoDialog and showDialog(2), so both see the loaded state.
      this.this$0.trackInfoLoaded = true;
      this.this$0.prepareTrackInfoDialog();
      this.this$0.showDialog(2);
   }
}

package com.bririvia.zouhairbahaoui;

final class Audioplayer_1581867051_767bd3501f_FallbackRunnable implements Runnable {
   final Audioplayer_1581867051_767bd3501f this$0;
   final AudioItem val$audioItem;

   Audioplayer_1581867051_767bd3501f_FallbackRunnable(Audioplayer_1581867051_767bd3501f activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.val$audioItem = audioItem;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      this.this$0.prepareTrackInfoDialog();
      Audioplayer_1581867051_767bd3501f activity = this.this$0;
      AudioItem item = this.val$audioItem;
      int value = item.trackNumber;
      activity.infoTrackNumber = value;
      this.this$0.infoTitle = "";
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoComment = "";
      item = this.val$audioItem;
      value = item.duration;
      this.this$0.infoDuration = value;
      this.this$0.updateTrackInfo();
      this.this$0.trackInfoLoaded = true;
      this.this$0.showDialog(2);
   }
}

package com.bririvia.zouhairbahaoui;

/**
 * Holds the activity and the item so the asynchronous result is applied to the item it was
 * requested for.
 */
final class Audioplayer_1581867051_767bd3501f_TrackInfoCallback implements TrackInfoLoader.TrackInfoCallback {
   final Audioplayer_1581867051_767bd3501f this$0;
   final AudioItem val$audioItem;

   Audioplayer_1581867051_767bd3501f_TrackInfoCallback(Audioplayer_1581867051_767bd3501f activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.val$audioItem = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.handleTrackInfo(this.val$audioItem, trackInfo);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 record the message; any other error code is ignored.
      if(code != -3 && code != -1) {
         return;
      }

      this.this$0.trackInfoError = message;
   }
}

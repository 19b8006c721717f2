/*
 * Routes a loaded TrackInfo to the player's handleTrackInfo together with the item this callback
 * was built for. An accepted error code leaves the URL on the player instead.
 */
package com.bririvia.zouhairbahaoui;

/**
 * Holds the activity and the item so the asynchronous result is applied to the item it was
 * requested for.
 */
final class Audioplayer_1581867051_767bd3501f_TrackInfoCallback implements TrackInfoLoader.TrackInfoCallback {
   final Audioplayer_1581867051_767bd3501f activity;
   final AudioItem item;

   Audioplayer_1581867051_767bd3501f_TrackInfoCallback(Audioplayer_1581867051_767bd3501f activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.handleTrackInfo(this.item, trackInfo);
   }

   @Override
   public final void onError(String url, int code) {
      // Only codes -3 and -1 record the URL; any other error code is ignored.
      if(code != -3 && code != -1) {
         return;
      }

      // takeTrackInfoError later returns this URL once and resets the field to null.
      this.activity.trackInfoError = url;
   }
}

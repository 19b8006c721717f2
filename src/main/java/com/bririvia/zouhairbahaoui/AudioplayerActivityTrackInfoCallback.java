/*
 * Relays the loader's result for one item to AudioplayerActivity. Info goes to applyTrackInfo,
 * which posts the work to the UI thread, and chosen error codes record their URL for a later
 * toast.
 */
package com.bririvia.zouhairbahaoui;

final class AudioplayerActivityTrackInfoCallback implements TrackInfoLoader.TrackInfoCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivityTrackInfoCallback(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // This uses the item captured when the callback was created, not whatever the activity
        // shows now.
        AudioplayerActivity.applyTrackInfo(this.activity, this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // only error codes -3 and -1 keep their URL
        if (code == -3 || code == -1) {
            // Other codes leave any earlier trackInfoError in place.
            this.activity.trackInfoError = url;
        }
    }
}

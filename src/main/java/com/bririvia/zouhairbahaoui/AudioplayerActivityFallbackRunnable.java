/*
 * Fills the track-info fields from the playlist item alone when no TrackInfo was delivered, then
 * shows dialog 2; it runs on the UI thread.
 */
package com.bririvia.zouhairbahaoui;

final class AudioplayerActivityFallbackRunnable implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivityFallbackRunnable(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the fallback with no track details. It fills the same fields as the null-bundle
        // path, but drops the old dialog 2 before setting them rather than after.
        this.activity.removeDialog(3);
        AudioplayerActivity.clearTrackInfo(this.activity);
        AudioplayerActivity.prepareTrackInfoDialog(this.activity);
        // Title and URL come from the item captured at construction; the other four fields are
        // blanked so values from an earlier track do not show.
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoDescription = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.url;
        AudioplayerActivity.updateDisplayFields(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

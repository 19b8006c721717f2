/*
 * Runs on the UI thread with the loaded info for one item, replaces every info field of
 * AudioplayerActivity and shows the result in dialog 2.
 */
package com.bririvia.zouhairbahaoui;

final class AudioplayerActivityTrackInfoListener implements TrackInfoListener {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivityTrackInfoListener(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo bundle) {
        // Dialog 3 closes and the old info text is cleared before dialog 2 shows the info.
        this.activity.removeDialog(3);
        AudioplayerActivity.clearTrackInfo(this.activity);
        // Title and path come from the captured item, never from the bundle.
        this.activity.infoTitle = this.item.title;
        // A null bundle blanks artist, album and description, so values from an earlier track do
        // not remain.
        if (bundle != null) {
            this.activity.infoArtist = bundle.artist;
            this.activity.infoAlbum = bundle.album;
            this.activity.infoDescription = bundle.description;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoDescription = "";
        }
        // The comment is always cleared, whether or not a bundle arrived.
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.url;
        AudioplayerActivity.updateDisplayFields(this.activity);
        this.activity.showingTrackInfo = true;
        // Dropping dialog 2 after the text is set still works, because the dialog is rebuilt at
        // showDialog(2); it only has to come before that call.
        AudioplayerActivity.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}

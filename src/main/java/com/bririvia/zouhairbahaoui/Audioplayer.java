/*
 * A player screen that connects AudioplayerBase's grid, cache toggle and track-info flow to
 * Audioplayer_1581865545_777ff4f829_PlaylistManager and the AudioTrackInfo* classes.
 * updateTrackInfo renders the six info fields into dialog 2's text.
 */
package com.bririvia.zouhairbahaoui;

import android.content.Intent;

/**
 * Audio player screen on Audioplayer_1581865545_777ff4f829_PlaylistManager, with the
 * AudioTrackInfo* helpers.
 */
public class Audioplayer extends AudioplayerBase {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoDetails;
    String infoUrl;
    boolean showingTrackInfo;
    String failedUri;

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1581865545_777ff4f829_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1581865545_777ff4f829_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1581865545_777ff4f829_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new AudioTrackInfoCallback(this, item);
    }

    @Override
    String takeTrackInfoError() {
        // Reads and clears in one step, so a recorded failure produces exactly one toast and the
        // next lookup starts clean.
        String error = failedUri;
        failedUri = null;
        return error;
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new TrackInfoErrorNotifier(this);
    }

    void onTrackInfoReceived(AudioItem item, TrackInfo info) {
        // With info, AudioTrackInfoListener runs; without it, AudioTrackInfoApplier runs as the
        // fallback, both on the UI thread.
        runTrackInfo(info, new AudioTrackInfoListener(this, item),
                new AudioTrackInfoApplier(this, item));
    }

    void clearTrackInfo() {
        setTrackInfoText();
    }

    void updateTrackInfo() {
        setTrackInfoText(infoTitle, infoArtist, infoAlbum, infoGenre, infoDetails, infoUrl);
    }

    void prepareTrackInfoDialog() {
        // Dialog 2 is a managed dialog whose message is fixed when it is built, so it is removed
        // to be rebuilt with the new text at the next showDialog(2).
        removeDialog(2);
    }
}

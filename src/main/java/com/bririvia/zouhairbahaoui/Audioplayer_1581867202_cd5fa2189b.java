/*
 * A player screen that takes its playlist and load intents from AudioplayerPlaylistManager and
 * keeps the track-info display text in its fields. Loaded track info comes back through a
 * TrackInfoResultCallback. applyTrackInfo passes it to runTrackInfo with a TrackInfoReadyListener
 * and a ResetAndShowRunnable for the item. updateDisplayFields pushes the six fields to
 * setTrackInfoText in a fixed order.
 */
package com.bririvia.zouhairbahaoui;

import android.content.Intent;

/**
 * Audio player screen on AudioplayerPlaylistManager, with the TrackInfoResultCallback,
 * TrackInfoReadyListener, ResetAndShowRunnable and ToastRunnable helpers.
 */
public class Audioplayer_1581867202_cd5fa2189b extends AudioplayerBase {
    String mediaTitle;
    String trackName;
    String trackArtist;
    String trackAlbum;
    String trackExtra;
    String mediaUri;
    boolean detailsReady;
    String errorMessage;

    @Override
    Intent createLoadIntent(String filename) {
        return AudioplayerPlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return AudioplayerPlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoResultCallback(this, item);
    }

    @Override
    String takeTrackInfoError() {
        // The error is read and cleared in one step, so each error is handed out once and a second
        // call returns null.
        String error = errorMessage;
        errorMessage = null;
        return error;
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new ToastRunnable(this);
    }

    void applyTrackInfo(AudioItem item, TrackInfo info) {
        runTrackInfo(info, new TrackInfoReadyListener(this, item),
                new ResetAndShowRunnable(this, item));
    }

    void clearTrackInfo() {
        setTrackInfoText();
    }

    void updateDisplayFields() {
        setTrackInfoText(mediaTitle, trackName, trackArtist, trackAlbum, trackExtra, mediaUri);
    }

    void prepareTrackInfoDialog() {
        // removeDialog discards the dialog kept under this id, so the next showDialog for it
        // builds it anew rather than reusing old text.
        removeDialog(2);
    }
}

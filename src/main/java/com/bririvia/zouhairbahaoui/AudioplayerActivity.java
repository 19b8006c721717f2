/*
 * A player screen that connects AudioplayerBase's grid, cache toggle and track-info flow to
 * Audioplayer_1581866949_ab4f3190eb_PlaylistManager. Its helper classes set the info fields and
 * then call the static methods here, which pass through to the base class. Either the listener or
 * the fallback sets all six fields, updateDisplayFields renders them into dialog 2's text, and the
 * old dialog 2 is dropped before showDialog(2).
 */
package com.bririvia.zouhairbahaoui;

import android.content.Intent;

/**
 * Audio player screen on Audioplayer_1581866949_ab4f3190eb_PlaylistManager, with the
 * AudioplayerActivityTrackInfoCallback, AudioplayerActivityTrackInfoListener,
 * AudioplayerActivityFallbackRunnable and AudioplayerActivityTrackInfoErrorRunnable helpers.
 */
public class AudioplayerActivity extends AudioplayerBase {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoDescription;
    String infoComment;
    String infoPath;
    boolean showingTrackInfo;
    /**
     * Set by AudioplayerActivityTrackInfoCallback.onError, then read and cleared by
     * takeTrackInfoError after each lookup.
     */
    String trackInfoError;

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1581866949_ab4f3190eb_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1581866949_ab4f3190eb_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1581866949_ab4f3190eb_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new AudioplayerActivityTrackInfoCallback(this, item);
    }

    @Override
    String takeTrackInfoError() {
        // Reads and clears in one step, so each recorded URL produces one toast and does not carry
        // over to the next lookup.
        String error = trackInfoError;
        trackInfoError = null;
        return error;
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new AudioplayerActivityTrackInfoErrorRunnable(this);
    }

    static void applyTrackInfo(AudioplayerActivity activity, AudioItem item, TrackInfo info) {
        // The fallback runs when the loader delivered null info.
        activity.runTrackInfo(info, new AudioplayerActivityTrackInfoListener(activity, item),
                new AudioplayerActivityFallbackRunnable(activity, item));
    }

    static void clearTrackInfo(AudioplayerActivity activity) {
        activity.setTrackInfoText();
    }

    static void updateDisplayFields(AudioplayerActivity a) {
        // This order is the line order in dialog 2 and empty fields drop out; for example, title
        // "T" and path "u" with the rest "" give "T\nu".
        a.setTrackInfoText(a.infoTitle, a.infoArtist, a.infoAlbum, a.infoDescription, a.infoComment,
                a.infoPath);
    }

    static void prepareTrackInfoDialog(AudioplayerActivity activity) {
        // Removing the managed dialog makes onCreateDialog rebuild it with the new text.
        activity.removeDialog(2);
    }
}

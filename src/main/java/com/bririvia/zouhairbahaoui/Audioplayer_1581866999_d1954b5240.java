/*
 * Player screen that supplies its own playlist manager and per-item track-info helpers to
 * AudioplayerBase. The callback calls the static applyTrackInfo. The listener calls
 * clearTrackInfo, updateTrackInfo and prepareTrackInfoDialog with this player as a. The info*
 * fields are shared state written by the listener and passed to setTrackInfoText. trackInfoError
 * carries a failed URL from the callback to takeTrackInfoError.
 */
package com.bririvia.zouhairbahaoui;

import android.content.Intent;

/**
 * Audio player screen on Audioplayer_1581866999_d1954b5240_PlaylistManager, with the
 * Audioplayer_1581866999_d1954b5240_TrackInfoCallback, _TrackInfoListener, _TrackInfoErrorRunnable
 * and AudioItemTrackInfoRunnable helpers.
 */
public class Audioplayer_1581866999_d1954b5240 extends AudioplayerBase {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean showingTrackInfo;
    String trackInfoError;

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1581866999_d1954b5240_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1581866999_d1954b5240_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1581866999_d1954b5240_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1581866999_d1954b5240_TrackInfoCallback(this, item);
    }

    @Override
    String takeTrackInfoError() {
        // The URL is handed out once and the field is reset to null, so a repeated call with no
        // new error returns null.
        String error = trackInfoError;
        trackInfoError = null;
        return error;
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1581866999_d1954b5240_TrackInfoErrorRunnable(this);
    }

    static void applyTrackInfo(Audioplayer_1581866999_d1954b5240 a, AudioItem item, TrackInfo info) {
        // The fallback here is AudioItemTrackInfoRunnable, built from this player and the same
        // item as the listener.
        a.runTrackInfo(info, new Audioplayer_1581866999_d1954b5240_TrackInfoListener(a, item),
                new AudioItemTrackInfoRunnable(a, item));
    }

    static void clearTrackInfo(Audioplayer_1581866999_d1954b5240 a) {
        a.setTrackInfoText();
    }

    static void updateTrackInfo(Audioplayer_1581866999_d1954b5240 a) {
        // setTrackInfoText takes its values by position: title, artist, album, genre, comment,
        // description.
        a.setTrackInfoText(a.infoTitle, a.infoArtist, a.infoAlbum, a.infoGenre, a.infoComment,
                a.infoDescription);
    }

    static void prepareTrackInfoDialog(Audioplayer_1581866999_d1954b5240 a) {
        // Removing dialog 2 lets the next showDialog(2) build it again from the info* fields.
        a.removeDialog(2);
    }
}

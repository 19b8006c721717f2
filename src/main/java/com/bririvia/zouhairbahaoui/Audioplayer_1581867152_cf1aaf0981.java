/*
 * Player screen that supplies its own playlist manager and per-item track-info helpers to
 * AudioplayerBase. The callback calls the static applyTrackInfo. The listener and fallback call
 * clearTrackInfo, updateTrackInfo and prepareTrackInfoDialog with this player as a. The trackInfo*
 * fields are shared state written by those helpers, and trackInfoShown is set just before dialog 2
 * opens. failedTrackUrl carries a failed URL from the callback to takeTrackInfoError.
 */
package com.bririvia.zouhairbahaoui;

import android.content.Intent;

/**
 * Audio player screen on Audioplayer_1581867152_cf1aaf0981_PlaylistManager, with the
 * Audioplayer_1581867152_cf1aaf0981_TrackInfoCallback, _TrackInfoListener, _FallbackRunnable and
 * _TrackInfoErrorRunnable helpers.
 */
public class Audioplayer_1581867152_cf1aaf0981 extends AudioplayerBase {
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoDetails;
    String trackInfoLocation;
    boolean trackInfoShown;
    String failedTrackUrl;

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1581867152_cf1aaf0981_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1581867152_cf1aaf0981_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1581867152_cf1aaf0981_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1581867152_cf1aaf0981_TrackInfoCallback(this, item);
    }

    @Override
    String takeTrackInfoError() {
        // The URL is returned once and the field is reset to null. Two calls after one recorded
        // failure yield the URL and then null.
        String error = failedTrackUrl;
        failedTrackUrl = null;
        return error;
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1581867152_cf1aaf0981_TrackInfoErrorRunnable(this);
    }

    static void applyTrackInfo(Audioplayer_1581867152_cf1aaf0981 a, AudioItem item, TrackInfo info) {
        // The listener and the fallback receive the same item, so whichever runs fills the fields
        // for that item.
        a.runTrackInfo(info, new Audioplayer_1581867152_cf1aaf0981_TrackInfoListener(a, item),
                new Audioplayer_1581867152_cf1aaf0981_FallbackRunnable(a, item));
    }

    static void clearTrackInfo(Audioplayer_1581867152_cf1aaf0981 a) {
        a.setTrackInfoText();
    }

    static void updateTrackInfo(Audioplayer_1581867152_cf1aaf0981 a) {
        // setTrackInfoText takes its values by position: title, artist, album, genre, details,
        // location.
        a.setTrackInfoText(a.trackInfoTitle, a.trackInfoArtist, a.trackInfoAlbum, a.trackInfoGenre,
                a.trackInfoDetails, a.trackInfoLocation);
    }

    static void prepareTrackInfoDialog(Audioplayer_1581867152_cf1aaf0981 a) {
        // Removing dialog 2 makes the next showDialog(2) create it again instead of reusing a
        // dialog holding an earlier track.
        a.removeDialog(2);
    }
}

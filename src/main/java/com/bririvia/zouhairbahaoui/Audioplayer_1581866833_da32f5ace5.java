/*
 * Player screen that supplies its own playlist manager and per-item track-info helpers to
 * AudioplayerBase. The helpers reach back through static methods that take the player as a: the
 * callback calls applyTrackInfo, and the listener and fallback call clearTrackInfo,
 * updateTrackInfo and prepareTrackInfoDialog. The track* fields are shared state written by those
 * helpers and read by updateTrackInfo. unreachableTrackPath carries a failed path from the
 * callback to takeTrackInfoError.
 */
package com.bririvia.zouhairbahaoui;

import android.content.Intent;

/**
 * Audio player screen on Audioplayer_1581866833_da32f5ace5_PlaylistManager, with the
 * Audioplayer_1581866833_da32f5ace5_TrackInfoCallback, _TrackInfoListener, _FallbackRunnable and
 * _TrackInfoErrorRunnable helpers.
 */
public class Audioplayer_1581866833_da32f5ace5 extends AudioplayerBase {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackComment;
    String trackDetails;
    String trackLocation;
    boolean trackInfoReady;
    String unreachableTrackPath;

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1581866833_da32f5ace5_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1581866833_da32f5ace5_PlaylistManager.getPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1581866833_da32f5ace5_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1581866833_da32f5ace5_TrackInfoCallback(this, item);
    }

    @Override
    String takeTrackInfoError() {
        // The path is returned once and then reset to null. A later call returns null until the
        // callback records another path.
        String error = unreachableTrackPath;
        unreachableTrackPath = null;
        return error;
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1581866833_da32f5ace5_TrackInfoErrorRunnable(this);
    }

    static void applyTrackInfo(Audioplayer_1581866833_da32f5ace5 a, AudioItem item, TrackInfo info) {
        // Both the listener and the fallback are built for the same item, so the fields end up
        // tied to that item whichever one runs.
        a.runTrackInfo(info, new Audioplayer_1581866833_da32f5ace5_TrackInfoListener(a, item),
                new Audioplayer_1581866833_da32f5ace5_FallbackRunnable(a, item));
    }

    static void clearTrackInfo(Audioplayer_1581866833_da32f5ace5 a) {
        a.setTrackInfoText();
    }

    static void updateTrackInfo(Audioplayer_1581866833_da32f5ace5 a) {
        // setTrackInfoText takes its values by position: title, artist, album, comment, details,
        // location.
        a.setTrackInfoText(a.trackTitle, a.trackArtist, a.trackAlbum, a.trackComment, a.trackDetails,
                a.trackLocation);
    }

    static void prepareTrackInfoDialog(Audioplayer_1581866833_da32f5ace5 a) {
        // Removing dialog 2 makes the following showDialog(2) create it again rather than reuse a
        // dialog built for an earlier track.
        a.removeDialog(2);
    }
}

/*
 * Player screen that supplies its own playlist manager and per-item track-info helpers to
 * AudioplayerBase. The callback calls handleTrackInfo, which hands runTrackInfo a listener and a
 * fallback for the same item. The info* fields mix ints (track number and duration) and strings,
 * and updateTrackInfo passes them to a setTrackInfoText overload that takes both kinds.
 * trackInfoError carries a failed URL from the callback to takeTrackInfoError.
 */
package com.bririvia.zouhairbahaoui;

import android.content.Intent;

/**
 * Audio player screen on Audioplayer_1581867051_767bd3501f_PlaylistManager, with the
 * Audioplayer_1581867051_767bd3501f_TrackInfoCallback, _TrackInfoListener, _FallbackRunnable and
 * _TrackInfoErrorRunnable helpers.
 */
public class Audioplayer_1581867051_767bd3501f extends AudioplayerBase {
    int infoTrackNumber;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    int infoDuration;
    boolean trackInfoLoaded;
    String trackInfoError;

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1581867051_767bd3501f_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1581867051_767bd3501f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1581867051_767bd3501f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1581867051_767bd3501f_TrackInfoCallback(this, item);
    }

    @Override
    String takeTrackInfoError() {
        // Read and clear: the URL is returned once and the field is reset to null.
        String error = trackInfoError;
        trackInfoError = null;
        return error;
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1581867051_767bd3501f_TrackInfoErrorRunnable(this);
    }

    void handleTrackInfo(AudioItem item, TrackInfo info) {
        // The listener and the fallback are built for the same item, so either one fills the
        // fields for the item that was requested.
        runTrackInfo(info, new Audioplayer_1581867051_767bd3501f_TrackInfoListener(this, item),
                new Audioplayer_1581867051_767bd3501f_FallbackRunnable(this, item));
    }

    void clearTrackInfo() {
        setTrackInfoText();
    }

    void updateTrackInfo() {
        // Values are passed by position: track number, title, artist, album, comment, duration.
        setTrackInfoText(infoTrackNumber, infoTitle, infoArtist, infoAlbum, infoComment, infoDuration);
    }

    void prepareTrackInfoDialog() {
        // Removing dialog 2 makes the next showDialog(2) create it again from the current info*
        // fields.
        removeDialog(2);
    }
}

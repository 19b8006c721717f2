/*
 * Player screen that plugs its own playlist manager and track-info helpers into AudioplayerBase.
 * createTrackInfoCallback builds one AudioItemTrackInfoCallback per item. showTrackInfo gives
 * runTrackInfo a listener and a fallback runnable, each tied to that item. The track* fields hold
 * what updateTrackInfo passes to setTrackInfoText, and trackInfoErrorUrl holds a failed URL until
 * takeTrackInfoError collects it.
 */
package com.bririvia.zouhairbahaoui;

import android.content.Intent;

/**
 * Audio player screen on Audioplayer_1581866772_036cb93be4_PlaylistManager, with the
 * AudioItemTrackInfoCallback, AudioItemTrackInfoListener, AudioItemFallbackRunnable and
 * TrackInfoErrorRunnable helpers.
 */
public class Audioplayer_1581866772_036cb93be4 extends AudioplayerBase {
    String trackTitle;
    String trackCd;
    String trackAlbum;
    String trackYear;
    String trackArtist;
    String trackDescription;
    boolean trackInfoLoaded;
    String trackInfoErrorUrl;

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1581866772_036cb93be4_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1581866772_036cb93be4_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1581866772_036cb93be4_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new AudioItemTrackInfoCallback(this, item);
    }

    @Override
    String takeTrackInfoError() {
        // Read and clear: a stored URL is returned once and the field is reset to null. A second
        // call with no new error in between returns null.
        String error = trackInfoErrorUrl;
        trackInfoErrorUrl = null;
        return error;
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    void showTrackInfo(AudioItem item, TrackInfo info) {
        runTrackInfo(info, new AudioItemTrackInfoListener(this, item),
                new AudioItemFallbackRunnable(this, item));
    }

    void resetTrackInfo() {
        setTrackInfoText();
    }

    void updateTrackInfo() {
        // Argument order matters, because setTrackInfoText receives title, artist, album, cd, year
        // and description by position.
        setTrackInfoText(trackTitle, trackArtist, trackAlbum, trackCd, trackYear, trackDescription);
    }

    /**
     * Removing dialog 2 makes the next showDialog(2) build it again from the current field values.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }
}

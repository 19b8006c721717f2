/*
 * Player screen that supplies PlaylistManager and its own track-info helpers to AudioplayerBase.
 * The helpers call back into instance methods: AudioplayerTrackDataCallback calls
 * onTrackDataLoaded, and the listener and runnable call clearTrackInfo, updateTrackDetails and
 * prepareTrackDetails. The detail* fields are shared state written by the helpers and read by
 * updateTrackDetails. lastErrorMessage carries a failed URL from the callback to
 * takeTrackInfoError.
 */
package com.bririvia.zouhairbahaoui;

import android.content.Intent;

/**
 * Audio player screen on PlaylistManager, with the AudioplayerTrackDataCallback,
 * AudioplayerTrackInfoListener, AudioplayerTrackInfoRunnable and AudioplayerTrackInfoFailedRunnable
 * helpers.
 */
public class Audioplayer_1581866892_4fab6bcf10 extends AudioplayerBase {
    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailGenre;
    String detailComment;
    String detailPath;
    boolean showTrackDetails;
    String lastErrorMessage;

    @Override
    Intent createLoadIntent(String filename) {
        return PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new AudioplayerTrackDataCallback(this, item);
    }

    @Override
    String takeTrackInfoError() {
        // Read and clear: the stored URL is returned once and the field is reset to null. For
        // example, one recorded error followed by two calls yields the URL and then null.
        String error = lastErrorMessage;
        lastErrorMessage = null;
        return error;
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new AudioplayerTrackInfoFailedRunnable(this);
    }

    void onTrackDataLoaded(AudioItem item, TrackInfo info) {
        // The listener and the fallback runnable are both built for the same item, so either one
        // fills the details for that item.
        runTrackInfo(info, new AudioplayerTrackInfoListener(this, item),
                new AudioplayerTrackInfoRunnable(this, item));
    }

    void clearTrackInfo() {
        setTrackInfoText();
    }

    void updateTrackDetails() {
        // setTrackInfoText takes its values by position: title, artist, album, genre, comment,
        // path.
        setTrackInfoText(detailTitle, detailArtist, detailAlbum, detailGenre, detailComment,
                detailPath);
    }

    void prepareTrackDetails() {
        // Removing dialog 2 makes the next showDialog(2) create it again from the current detail
        // fields.
        removeDialog(2);
    }
}

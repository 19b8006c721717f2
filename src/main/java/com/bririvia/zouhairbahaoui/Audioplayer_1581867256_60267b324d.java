/*
 * Only the three playlist hooks are overridden, so loading, reading and replacing the current
 * playlist all go through Audioplayer_1581867256_60267b324d_PlaylistManager. The three must stay
 * together, or the screen would load into one manager and read from another.
 */
package com.bririvia.zouhairbahaoui;

import android.content.Intent;

/**
 * Audio player screen on Audioplayer_1581867256_60267b324d_PlaylistManager; everything else,
 * track-info helpers included, is Audioplayer's.
 */
public class Audioplayer_1581867256_60267b324d extends Audioplayer {
    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1581867256_60267b324d_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1581867256_60267b324d_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1581867256_60267b324d_PlaylistManager.setCurrentPlaylist(playlist);
    }
}

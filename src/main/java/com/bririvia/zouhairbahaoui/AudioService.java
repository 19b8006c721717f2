/*
 * Holds the most recent playlist reported by a load or an expansion; volatile makes a write from
 * any thread visible to the others.
 */
package com.bririvia.zouhairbahaoui;

/**
 * What the playlist services tell of each playlist they load or expand: it keeps the one it was
 * last told of.
 */
public class AudioService {
    private static volatile Playlist playlist;

    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}

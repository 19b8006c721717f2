/*
 * A single-method hook that is handed a loaded TrackInfo to display.
 */
package com.bririvia.zouhairbahaoui;

/**
 * Shows the track info of one item; run on the UI thread.
 */
interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}

/*
 * Per-item callback built by createTrackInfoCallback, holding the player and the item it was made
 * for.
 */
package com.bririvia.zouhairbahaoui;

/**
 * Track-info callback for one item. Success passes the result to the activity; failures only
 * record the URL.
 */
final class Audioplayer_1581867152_cf1aaf0981_TrackInfoCallback implements TrackInfoLoader.TrackInfoCallback {

    Audioplayer_1581867152_cf1aaf0981_TrackInfoCallback(Audioplayer_1581867152_cf1aaf0981 activity,AudioItem item) {
        outer = activity;
        this.item=item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The captured item travels with the result, so applyTrackInfo fills the fields for the
        // item that was requested.
        Audioplayer_1581867152_cf1aaf0981.applyTrackInfo(outer,item,
                trackInfo);
    }

    @Override
    public final void onError(String url, int error) {
        // Only error codes -3 and -1 record the URL; other codes are ignored.
        if (error == -3 || error == -1) {
            // takeTrackInfoError later returns this URL once and resets the field to null.
            outer.failedTrackUrl = url;
        }
    }
    
    private final Audioplayer_1581867152_cf1aaf0981 outer;
    private final AudioItem item;
}

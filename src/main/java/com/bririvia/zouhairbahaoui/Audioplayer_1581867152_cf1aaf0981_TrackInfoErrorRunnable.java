/*
 * Runnable returned by createTrackInfoErrorRunnable. It uses the player both to remove dialog 3
 * and as the Toast context, so it needs a thread that has a Looper.
 */
package com.bririvia.zouhairbahaoui;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be obtained.
 */
final class Audioplayer_1581867152_cf1aaf0981_TrackInfoErrorRunnable implements Runnable {

    Audioplayer_1581867152_cf1aaf0981_TrackInfoErrorRunnable(Audioplayer_1581867152_cf1aaf0981 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    private final Audioplayer_1581867152_cf1aaf0981 outer;
}

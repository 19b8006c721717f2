/*
 * Posted to the UI thread after a failed lookup: it closes the progress dialog 3 and shows a long
 * toast.
 */
package com.bririvia.zouhairbahaoui;

import android.widget.Toast;

final class AudioplayerActivityTrackInfoErrorRunnable implements Runnable {
    final AudioplayerActivity activity;

    AudioplayerActivityTrackInfoErrorRunnable(AudioplayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

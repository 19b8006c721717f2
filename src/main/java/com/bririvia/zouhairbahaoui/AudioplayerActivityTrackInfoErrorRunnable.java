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
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}

/*
 * Runnable that the owner hands out from createTrackInfoErrorRunnable for the failure path. It
 * closes dialog 3, reports the failure with a long toast, and keeps no state besides the owner it
 * acts on.
 */
package com.bririvia.zouhairbahaoui;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a toast that the track info could not be fetched.
 */
final class AudioplayerTrackInfoFailedRunnable implements Runnable
{
    final Audioplayer_1581866892_4fab6bcf10 owner;

    AudioplayerTrackInfoFailedRunnable(Audioplayer_1581866892_4fab6bcf10 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        // Must run on a thread with a Looper, such as the main thread, because Toast needs one.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

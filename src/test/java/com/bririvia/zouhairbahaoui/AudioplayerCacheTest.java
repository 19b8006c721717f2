/*
 * Drives one screen through its offline-copy toggle. A long-press on an uncached row downloads the
 * track until the row's cached marker shows and the service reports the URL as cached. A second
 * long-press removes the copy. A long-press on a row whose item is DOWNLOADING instead starts a
 * cancel intent for that URL. The screen comes from AudioplayerScreensTest.launch, and
 * AudioplayerScreensTest.close shuts it down with the cache service after each test.
 */
package com.bririvia.zouhairbahaoui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Long-pressing a track of a screen toggles its offline copy in AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerCacheTest {
    private final ServiceHost host = new ServiceHost();
    /**
     * Built from the same host that launches the screen, so the assertions read and change the
     * service the screen uses.
     */
    private final AudioCacheService cache = host.bindable(AudioCacheService.class);

    @After
    public void tearDown() {
        AudioplayerScreensTest.close(cache);
    }

    private static boolean markedCached(AudioplayerBase activity, int row) {
        // Drains queued main-looper tasks first, so adapter updates posted after a cache change
        // are applied before the marker is read. runUntil calls this repeatedly as its condition.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        View marker = AudioplayerScreensTest.cell(activity, row, R.id.track_cached);
        return marker.getVisibility() == View.VISIBLE;
    }

    @Test
    public void longPressDownloadsDeletesAndCancels() throws Exception {
        AudioplayerBase activity = AudioplayerScreensTest.launch(host, Audioplayer.class).get();
        RecyclerView list = activity.findViewById(R.id.track_list);
        String url = activity.getPlaylist().tracks.get(0).url;

        list.getChildAt(0).performLongClick();
        host.runUntil(() -> markedCached(activity, 0), 10000);
        assertTrue(cache.isCached(url));

        list.getChildAt(0).performLongClick();
        // Waits for both the service and the row to drop the cached state, since the row can lag
        // the service.
        host.runUntil(() -> !cache.isCached(url) && !markedCached(activity, 0), 10000);

        // a track being downloaded: long-press cancels it
        String second = activity.getPlaylist().tracks.get(1).url;
        // Settles pending work before the second item is forced to DOWNLOADING, so the long-press
        // sees that state rather than one set by work still running.
        host.runUntilIdle(10000);
        cache.setItemState(second, CacheItem.State.DOWNLOADING);
        list.getChildAt(1).performLongClick();
        // The long-press on a DOWNLOADING row starts a service instead of changing the cache. The
        // next started service is that cancel request, checked for its action and its URL extra.
        Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.example.audioapp.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(second, cancel.getStringExtra("com.example.audioapp.extra.FROM_URI"));
    }
}

/*
 * Runs every screen class, one per parameter row, along the same user path. It launches the screen
 * from a launcher intent and waits for four track rows in a two-column grid. It taps tracks to get
 * the progress dialog 3 and then the info dialog 2, and relaunches to load the saved playlist.
 * launch, close and cell are shared with AudioplayerCacheTest. launch records each controller in
 * the static launched list, and close must run after every test to destroy what is still open and
 * the cache service.
 */
package com.bririvia.zouhairbahaoui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import trackhost.TrackHost;

/** Every screen, launched as a user launches it: its playlist and the three track-info outcomes. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioplayerScreensTest {
    /**
     * Expected dialog 2 text for the untagged track on screens that show title and URL.
     * UNTAGGED_DESCRIBED is the text for screens that show title and description.
     */
    private static final String UNTAGGED = "Untitled Sketch\nhttp://127.0.0.1:8642/untagged.mp3";
    private static final String UNTAGGED_DESCRIBED = "Untitled Sketch\nA track with no tag";

    /**
     * The {0} name pattern labels each run with its screen class, so a failure names the screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // screen, a field of track1's tag that the screen shows, its dialog 2 for untagged.mp3
        return Arrays.asList(new Object[][] {
                {Audioplayer.class, "Ambient", UNTAGGED},
                {AudioplayerActivity.class, "A slow opener", UNTAGGED},
                {Audioplayer_1581866772_036cb93be4.class, "1/2", UNTAGGED_DESCRIBED},
                {Audioplayer_1581866833_da32f5ace5.class, "First stand-in track", UNTAGGED},
                {Audioplayer_1581866892_4fab6bcf10.class, "Ambient", UNTAGGED},
                {Audioplayer_1581866999_d1954b5240.class, "Ambient", UNTAGGED_DESCRIBED},
                {Audioplayer_1581867051_767bd3501f.class, "The Stand-ins", "4\n0"},
                {Audioplayer_1581867152_cf1aaf0981.class, "Ambient", UNTAGGED},
                {Audioplayer_1581867202_cd5fa2189b.class, "The Stand-ins", UNTAGGED},
                {Audioplayer_1581867256_60267b324d.class, "Ambient", UNTAGGED},
        });
    }

    /** Screens launched in this test, closed after it, as LocalBroadcastManager outlives a test. */
    private static final List<ActivityController<? extends AudioplayerBase>> launched =
            new ArrayList<>();
    private final ServiceHost host = new ServiceHost();
    private final AudioCacheService cache = host.bindable(AudioCacheService.class);
    private final Class<? extends AudioplayerBase> screen;
    private final String tagField;
    private final String untaggedText;

    public AudioplayerScreensTest(Class<? extends AudioplayerBase> screen, String tagField,
            String untaggedText) {
        this.screen = screen;
        this.tagField = tagField;
        this.untaggedText = untaggedText;
    }

    /** Launches the screen from its launcher entry and waits for its four rows. */
    static ActivityController<? extends AudioplayerBase> launch(ServiceHost host,
            Class<? extends AudioplayerBase> screen) throws Exception {
        // Called on every launch, including the relaunch within showsPlaylistAndTrackInfo, so
        // repeated calls must be harmless.
        TrackHost.start();
        // Built as the launcher builds it, with ACTION_MAIN and CATEGORY_LAUNCHER, so the screen
        // starts the way a user starts it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), screen.getName());
        ActivityController<? extends AudioplayerBase> controller =
                Robolectric.buildActivity(screen, launcher).setup();
        // Recorded before the wait, so a launch that times out is still closed in tearDown.
        launched.add(controller);
        RecyclerView list = controller.get().findViewById(R.id.track_list);
        // Each check drains the main looper first, so adapter work posted by the screen is applied
        // before the child count is read.
        host.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            return list.getChildCount() == 4;
        }, 10000);
        return controller;
    }

    /** Closes the screens still open, and the cache service that a screen would unbind. */
    static void close(AudioCacheService cache) {
        for (ActivityController<? extends AudioplayerBase> controller : launched) {
            // Skips controllers the test already destroyed, such as the first screen in
            // showsPlaylistAndTrackInfo, so each activity goes through pause, stop and destroy
            // once.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        // Cleared because the list is static and would otherwise carry this test's controllers
        // into the next test.
        launched.clear();
        // Runs after the screens are destroyed, so no open screen still uses the service when it
        // is torn down.
        cache.onDestroy();
    }

    @After
    public void tearDown() {
        close(cache);
    }

    /**
     * row is a RecyclerView child index among attached item views. It matches the playlist
     * position here because all four rows are laid out.
     */
    static TextView cell(AudioplayerBase activity, int row, int id) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        return list.getChildAt(row).findViewById(id);
    }

    /**
     * Returns dialog 2's message, or null while the dialog is absent or hidden, so runUntil can
     * poll it. Dialog 2 is cast to AlertDialog to read its message.
     */
    private static String dialog2Text(AudioplayerBase activity) {
        Dialog dialog = shadowOf(activity).getDialogById(2);
        return ((dialog == null) || !dialog.isShowing()) ? null
                : String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }

    @Test
    public void showsPlaylistAndTrackInfo() throws Exception {
        ActivityController<? extends AudioplayerBase> controller = launch(host, screen);
        AudioplayerBase activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.track_list);
        // Portrait gives two columns. ColumnGridLayoutManagerTest covers landscape.
        assertTrue(list.getLayoutManager() instanceof ColumnGridLayoutManager);
        assertEquals(2, ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount());
        String[] titles = activity.getResources().getStringArray(R.array.playlist_titles);
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], cell(activity, i, R.id.track_title).getText().toString());
        }
        host.runUntilIdle(10000); // the expanded playlist is saved

        // track1: dialog 3, then dialog 2 with the tag's fields as this screen has them
        list.getChildAt(0).performClick();
        // Dialog 3 must show right after the click, before the info arrives. Once dialog 2 shows,
        // getDialogById(3) returns null.
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        host.runUntil(() -> dialog2Text(activity) != null, 5000);
        // The dialog text is the failure message, so a mismatch shows what the screen displayed.
        assertTrue(dialog2Text(activity), dialog2Text(activity).contains(tagField));
        assertNull(shadowOf(activity).getDialogById(3));

        // untagged.mp3: the fallback, with no trace of track1
        list.getChildAt(3).performClick();
        // Waits for exact equality, so any leftover text from track1's tag makes the wait time
        // out.
        host.runUntil(() -> untaggedText.equals(dialog2Text(activity)), 5000);

        // an address that can't be read: dialog 3 closes, and a toast
        activity.getPlaylist().tracks.get(1).url = "http://127.0.0.1:8642/missing.mp3";
        list.getChildAt(1).performClick();
        host.runUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()),
                5000);
        assertNull(shadowOf(activity).getDialogById(3));
        // Destroys the first screen so the relaunch below builds a new activity. close later skips
        // it as already destroyed.
        controller.pause().stop().destroy();

        // a second launch loads the saved file
        AtomicInteger loaded = new AtomicInteger();
        // Derives the loaded-broadcast action from the screen's own load action, so the filter
        // fits each screen's prefix. A load action ending in action.LOAD becomes one ending in
        // broadcast.PLAYLIST_LOADED.
        IntentFilter filter = new IntentFilter(activity.createLoadIntent("x").getAction()
                .replace("action.LOAD", "broadcast.PLAYLIST_LOADED"));
        // A filter matches only intents whose categories it all contains, so DEFAULT is added for
        // broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver counter = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded.incrementAndGet();
            }
        };
        // Registered just before the relaunch and removed right after it, so the count covers only
        // the second launch.
        LocalBroadcastManager.getInstance(activity).registerReceiver(counter, filter);
        AudioplayerBase again = launch(host, screen).get();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(counter);
        // Exactly one loaded broadcast shows that the relaunch read the saved file once.
        assertEquals(1, loaded.get());
        // The last row's title shows that all four rows came back from the saved playlist.
        assertEquals(titles[3], cell(again, 3, R.id.track_title).getText().toString());
    }
}

/*
 * Runs the same load, expand, save and cancel scenarios against each of the ten playlist
 * IntentService classes. Each class is described by a Row holding its action and extra prefixes
 * and the static setter and getter of the playlist it holds. A scenario starts intents, runs the
 * host until the services stop, and compares the ordered broadcast names and STATUS extras that
 * listen records. Rows run in turn within one test, and each row sets its static playlist first
 * because those statics persist between rows and intents.
 */
package com.bririvia.zouhairbahaoui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The ten playlist services, started by intents as their screens start them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistServicesTest {

    /** One service: its class, action and extra prefixes, and the statics its screen calls. */
    private static final class Row {
        final Class<? extends IntentService> cls;
        final String actions;
        final String extras;
        /**
         * Builds the row's LOAD intent for a file name, using the service's own static factory.
         */
        final BiFunction<Context, String, Intent> load;
        /**
         * set and get reach the static playlist the service reads and writes. set(null) leaves the
         * service with no playlist to work on.
         */
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;

        Row(Class<? extends IntentService> cls, String actions, String extras,
                BiFunction<Context, String, Intent> load, Consumer<Playlist> set, Supplier<Playlist> get) {
            this.cls = cls;
            // Kept with the trailing dot, so builders append only "action.X" and listen strips
            // only "broadcast.X". For example, LOAD becomes the prefix plus "action.LOAD".
            this.actions = actions + ".PlaylistManager.";
            // Extras take the same shape, with names such as FILENAME or STATUS appended after
            // "extra.".
            this.extras = extras + ".PlaylistManager.extra.";
            this.load = load;
            this.set = set;
            this.get = get;
        }
    }

    /**
     * Every row's action prefix is distinct, even where rows share a package, so one row's
     * broadcasts never match another row's filter.
     */
    private static final Row[] ROWS = {
        new Row(PlaylistManager.class, "com.example.audioplayer.Audioplayer_1581866892_4fab6bcf10",
                "com.example.audioplayer", PlaylistManager::createLoadIntent,
                PlaylistManager::setLoadedPlaylist, PlaylistManager::getLoadedPlaylist),
        new Row(AudioplayerPlaylistManager.class, "com.example.audioapp.Audioplayer_1581867202_cd5fa2189b",
                "com.example.audioapp", AudioplayerPlaylistManager::createLoadIntent,
                AudioplayerPlaylistManager::setCurrentPlaylist, AudioplayerPlaylistManager::getCurrentPlaylist),
        new Row(Audioplayer_1581865545_777ff4f829_PlaylistManager.class,
                "com.example.audioapp.Audioplayer_1581865545_777ff4f829", "com.example.audioapp",
                Audioplayer_1581865545_777ff4f829_PlaylistManager::createLoadIntent,
                Audioplayer_1581865545_777ff4f829_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1581865545_777ff4f829_PlaylistManager::getCurrentPlaylist),
        new Row(Audioplayer_1581866772_036cb93be4_PlaylistManager.class,
                "com.example.audioapp.Audioplayer_1581866772_036cb93be4", "com.example.audioapp",
                Audioplayer_1581866772_036cb93be4_PlaylistManager::createLoadIntent,
                Audioplayer_1581866772_036cb93be4_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1581866772_036cb93be4_PlaylistManager::getCurrentPlaylist),
        new Row(Audioplayer_1581866833_da32f5ace5_PlaylistManager.class,
                "com.example.audioapp.Audioplayer_1581866833_da32f5ace5", "com.example.audioapp",
                Audioplayer_1581866833_da32f5ace5_PlaylistManager::createLoadIntent,
                Audioplayer_1581866833_da32f5ace5_PlaylistManager::setPlaylist,
                Audioplayer_1581866833_da32f5ace5_PlaylistManager::getPlaylist),
        new Row(Audioplayer_1581866949_ab4f3190eb_PlaylistManager.class,
                "com.example.player.Audioplayer_1581866949_ab4f3190eb", "com.example.player",
                Audioplayer_1581866949_ab4f3190eb_PlaylistManager::createLoadIntent,
                Audioplayer_1581866949_ab4f3190eb_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1581866949_ab4f3190eb_PlaylistManager::getCurrentPlaylist),
        new Row(Audioplayer_1581866999_d1954b5240_PlaylistManager.class,
                "com.example.audioplayer.Audioplayer_1581866999_d1954b5240", "com.example.audioplayer",
                Audioplayer_1581866999_d1954b5240_PlaylistManager::createLoadIntent,
                Audioplayer_1581866999_d1954b5240_PlaylistManager::setLoadedPlaylist,
                Audioplayer_1581866999_d1954b5240_PlaylistManager::getLoadedPlaylist),
        new Row(Audioplayer_1581867051_767bd3501f_PlaylistManager.class,
                "com.example.player.Audioplayer_1581867051_767bd3501f", "com.example.player",
                Audioplayer_1581867051_767bd3501f_PlaylistManager::createLoadIntent,
                Audioplayer_1581867051_767bd3501f_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1581867051_767bd3501f_PlaylistManager::getCurrentPlaylist),
        new Row(Audioplayer_1581867152_cf1aaf0981_PlaylistManager.class,
                "com.example.audioplayer.Audioplayer_1581867152_cf1aaf0981", "com.example.audioplayer",
                Audioplayer_1581867152_cf1aaf0981_PlaylistManager::createLoadIntent,
                Audioplayer_1581867152_cf1aaf0981_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1581867152_cf1aaf0981_PlaylistManager::getCurrentPlaylist),
        new Row(Audioplayer_1581867256_60267b324d_PlaylistManager.class,
                "com.example.playerapp.Audioplayer_1581867256_60267b324d", "com.example.playerapp",
                Audioplayer_1581867256_60267b324d_PlaylistManager::createLoadIntent,
                Audioplayer_1581867256_60267b324d_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1581867256_60267b324d_PlaylistManager::getCurrentPlaylist),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();

    /** Records the row's broadcasts as "NAME" or "NAME:STATUS", in order. */
    private List<String> listen(final Row row) {
        final List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            // One filter covers the five broadcast names under this row's prefix only.
            filter.addAction(row.actions + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(row.extras + "STATUS");
                // Strips the prefix and "broadcast.", so an ERROR broadcast with STATUS
                // ERROR_SAVING is recorded as "ERROR:ERROR_SAVING" and a status-less one as just
                // its name.
                seen.add(intent.getAction().substring(row.actions.length() + "broadcast.".length())
                        + ((status == null) ? "" : ":" + status));
            }
        }, filter);
        return seen;
    }

    private Intent intent(Row row, String action, String file) {
        // Explicit intent: the component is the row's class, so startService reaches that service,
        // and the action selects the operation.
        return new Intent(row.actions + "action." + action, null, app, row.cls)
                .putExtra(row.extras + "FILENAME", file);
    }

    /**
     * Points EXPAND at the resource arrays the screens use and asks for a save afterwards, which
     * is why PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
     */
    private Intent expand(Row row, String file) {
        return intent(row, "EXPAND", file)
                .putExtra(row.extras + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(row.extras + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(row.extras + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(row.extras + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(row.extras + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts each intent as a screen does and runs until the services have stopped. */
    private void run(Intent... intents) throws Exception {
        for (Intent intent : intents) {
            // All intents are started before the host runs, so they queue in order and their
            // broadcasts come out in start order.
            app.startService(intent);
        }
        host.runUntilIdle(10000);
        // LocalBroadcastManager delivers on the main looper, so idling it lets listen's receiver
        // record everything before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> rows = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            // One string per track as "number title description url", the same shape as the
            // expected list.
            rows.add(item.trackNumber + " " + item.title + " " + item.description + " " + item.url);
        }
        return rows;
    }

    @Test
    public void loadExpandSaveAndReloadThroughEveryService() throws Exception {
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.playlist_descriptions);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            // Track numbers start at 1, so the first file is expected as "1 title description
            // file".
            expected.add((i + 1) + " " + titles[i] + " " + descriptions[i] + " " + files[i]);
        }
        for (Row row : ROWS) {
            // One file per service class, so rows don't read each other's saved playlist.
            String file = row.cls.getSimpleName() + ".playlist";
            List<String> seen = listen(row);
            // The file doesn't exist yet, so with no playlist in memory the first load reports
            // NOT_FOUND.
            row.set.accept(null);

            run(row.load.apply(app, file));
            assertEquals(row.cls.getSimpleName(), Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), seen);

            // EXPAND needs a playlist to expand into, and its id "base" must survive the save and
            // reload below.
            row.set.accept(new Playlist("base", "Base playlist"));
            run(expand(row, file));
            assertEquals(row.cls.getSimpleName(),
                    Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
            assertEquals(row.cls.getSimpleName(), expected, tracks(row.get.get()));
            // Expansion must also leave the same tracks in AudioService's static playlist field,
            // read here by reflection.
            assertEquals(row.cls.getSimpleName(), expected,
                    tracks(ReflectionHelpers.getStaticField(AudioService.class, "playlist")));

            // Cleared again, so the checks below prove the reload came from the file and not from
            // memory.
            row.set.accept(null);
            run(row.load.apply(app, file));
            // Index 3, because seen still holds this row's three earlier broadcasts.
            assertEquals(row.cls.getSimpleName(), "PLAYLIST_LOADED", seen.get(3));
            assertEquals(row.cls.getSimpleName(), "base", row.get.get().id);
            assertEquals(row.cls.getSimpleName(), expected, tracks(row.get.get()));
        }
    }

    @Test
    public void loadReportsStaleFilesAndEmptyNames() throws Exception {
        for (Row row : ROWS) {
            String file = row.cls.getSimpleName() + ".playlist";
            List<String> seen = listen(row);
            row.set.accept(new Playlist("base", "Base playlist"));
            run(intent(row, "SAVE", file));
            // Sleeps past the 10-millisecond MAX_AGE_MILLISECS passed below, so the saved file
            // counts as too old.
            Thread.sleep(20);
            // Two loads in one run: the aged file gives NOT_LOADED with STALE, and the empty file
            // name gives ERROR with ERROR_LOADING.
            run(row.load.apply(app, file).putExtra(row.extras + "MAX_AGE_MILLISECS", 10L),
                    row.load.apply(app, ""));
            assertEquals(row.cls.getSimpleName(),
                    Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED:STALE", "ERROR:ERROR_LOADING"), seen);
        }
        // Each class keeps its own stored status, so PlaylistManager still holds ERROR_LOADING
        // from its row's empty-name load.
        assertEquals(PlaylistStatus.ERROR_LOADING, PlaylistManager.getStatus(app));
    }

    @Test
    public void expandAndSaveFailWithNoPlaylist() throws Exception {
        for (Row row : ROWS) {
            List<String> seen = listen(row);
            row.set.accept(null);
            // With no playlist, EXPAND and SAVE each fail with their own status, and the first
            // failure doesn't stop the second intent.
            run(expand(row, "x.playlist"), intent(row, "SAVE", "x.playlist"));
            assertEquals(row.cls.getSimpleName(),
                    Arrays.asList("ERROR:ERROR_EXPANDING", "ERROR:ERROR_SAVING"), seen);
        }
    }

    @Test
    public void cancelStopsLoadAndExpansion() throws Exception {
        for (Row row : ROWS) {
            final List<String> seen = listen(row);
            row.set.accept(new Playlist("base", "Base playlist"));
            // Built and created directly instead of through startService, so the test holds the
            // controller and can reach its worker looper.
            ServiceController<? extends IntentService> service = Robolectric.buildService(row.cls).create();
            // mServiceLooper is IntentService's private worker looper, read by reflection.
            Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
            // Holds the worker so CANCEL reaches onStartCommand while LOAD and EXPAND wait for it.
            shadowOf(worker).pause();
            // Start ids 1 to 3 are delivered in order to onStartCommand, which queues each intent
            // for the worker.
            service.withIntent(row.load.apply(app, "x.playlist")).startCommand(0, 1);
            service.withIntent(expand(row, "x.playlist")).startCommand(0, 2);
            service.withIntent(intent(row, "CANCEL", null)).startCommand(0, 3);
            // Releasing the worker runs LOAD and then EXPAND after CANCEL was already received, so
            // both report a cancelled status.
            shadowOf(worker).unPause();
            shadowOf(worker).idle();
            // Delivers the broadcasts the worker posted through LocalBroadcastManager.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(row.cls.getSimpleName(),
                    Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), seen);
        }
    }

    @Test
    public void staticChecksReportTheStoredStatus() {
        // Writes STATUS straight into the preferences file named after the service's prefix, so
        // the static checks read it without running the service.
        app.getSharedPreferences("com.example.audioplayer.Audioplayer_1581866892_4fab6bcf10.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING satisfies every combined check that includes expanding.
        assertEquals(PlaylistStatus.EXPANDING, PlaylistManager.getStatus(app));
        assertTrue(PlaylistManager.isExpanding(app));
        assertTrue(PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(PlaylistManager.isSavingOrExpanding(app));
        app.getSharedPreferences("com.example.audioplayer.Audioplayer_1581867152_cf1aaf0981.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
        // A second class reads its own preferences file, so the EXPANDING written above doesn't
        // affect it.
        assertEquals(PlaylistStatus.LOADING, Audioplayer_1581867152_cf1aaf0981_PlaylistManager.getStatus(app));
        assertTrue(Audioplayer_1581867152_cf1aaf0981_PlaylistManager.isLoading(app));
        // For this class, LOADING does not count as busy.
        assertFalse(Audioplayer_1581867152_cf1aaf0981_PlaylistManager.isBusy(app));
        assertFalse(Audioplayer_1581867152_cf1aaf0981_PlaylistManager.isExpanding(app));
    }
}

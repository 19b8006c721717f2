/*
 * Drives AudioCacheService end to end. Each test binds a service through ServiceHost and calls it
 * as a screen would. It steps the host until an expected broadcast is recorded, then checks item
 * states, recorded status sequences and files on disk. One receiver flattens every broadcast to a
 * string; it is registered with the first bind and removed in tearDown. Tracks come from
 * TrackHost, and a slow local HttpServer keeps a download running as long as a test needs. Each
 * test uses its own query strings and index file names, so no test sees another test's tracks.
 */
package com.bririvia.zouhairbahaoui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import trackhost.TrackHost;

/**
 * The offline track cache through AudioCacheService, bound and started as the screens and Android
 * do, with its helper services run by ServiceHost against the stand-in track host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String BROADCAST = "com.example.audioapp.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.audioapp.extra.";
    /** Serves audio/mpeg in 1 KB pieces every 10 ms until `release` is counted down. */
    private static HttpServer slowHost;
    private static volatile CountDownLatch release;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<AudioCacheService> services = new ArrayList<>();
    /** AudioCache broadcasts, as "ACTION:subject" or "STATUS_CHANGE:STATE:uri". */
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The common prefix is stripped, so only the stage name is left.
            String action = intent.getAction().substring(BROADCAST.length());
            String status = intent.getStringExtra(EXTRA + "STATUS");
            String subject = intent.getStringExtra(EXTRA + "FROM_URI");
            // Download events name a URI and index-file events a file name. The first of the three
            // extras present becomes the subject, so STATUS_CHANGE with STATUS QUEUED is recorded
            // as "STATUS_CHANGE:QUEUED:" plus the URI.
            if (subject == null) subject = intent.getStringExtra(EXTRA + "FILENAME");
            if (subject == null) subject = intent.getStringExtra(EXTRA + "FILE");
            events.add(action + ":" + ((status != null) ? status + ":" : "") + subject);
        }
    };

    private AudioCacheService bind(ServiceHost serviceHost) throws Exception {
        TrackHost.start();
        // The recorder is registered only with the first bind, so a second service in the same
        // test reports to the same list.
        if (services.isEmpty()) {
            IntentFilter filter = new IntentFilter();
            for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "DELETED", "LOADED", "SAVED",
                    "ALREADY_IN_CACHE", "ERROR"}) filter.addAction(BROADCAST + action);
            // The category is needed because filter matching fails unless the filter lists every
            // category the intent carries.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        }
        AudioCacheService service = serviceHost.bindable(AudioCacheService.class);
        services.add(service);
        return service;
    }

    /**
     * LocalBroadcastManager is one per process: a service left registered would answer the next
     * test's broadcasts, so each is destroyed as Android would when its clients are gone.
     */
    @After
    public void tearDown() {
        for (AudioCacheService service : services) service.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (String event : events) {
            if (event.startsWith("STATUS_CHANGE:") && event.endsWith(":" + uri))
                statuses.add(event.split(":")[1]);
        }
        return statuses;
    }

    private void waitFor(String event) throws Exception {
        // This waits for an exact recorded string, so the subject must be written the way the
        // receiver builds it.
        host.runUntil(() -> events.contains(event), 10000);
    }

    private static synchronized String slowUrl(String name) throws Exception {
        // The server is created once and shared by all tests; port 0 lets the system pick a free
        // port.
        if (slowHost == null) {
            slowHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A thread per request keeps one slow response from holding up other requests to the
            // server.
            slowHost.setExecutor(Executors.newCachedThreadPool());
            slowHost.createContext("/", exchange -> {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // Length 0 makes the body chunked, so a client reading it gets no content length.
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    // The body is up to 2000 pieces at 10 ms each, about 2 MB over 20 s or more,
                    // and it ends early once release is counted down.
                    for (int i = 0; (i < 2000) && (release.getCount() > 0); i++) {
                        out.write(new byte[1024]);
                        out.flush();
                        Thread.sleep(10);
                    }
                } catch (Exception e) {
                    // the client hung up (a cancelled download)
                }
            });
            slowHost.start();
        }
        // Every call arms a fresh latch, so the new slow download runs until this test releases
        // it.
        release = new CountDownLatch(1);
        return "http://127.0.0.1:" + slowHost.getAddress().getPort() + "/" + name;
    }

    @Test
    public void downloadedTrackIsSavedAndKnownAfterReload() throws Exception {
        AudioCacheService cache = bind(host);
        String uri = TrackHost.BASE_URL + "track1.mp3?reload";
        cache.setCurrentFile("reload.idx");
        host.runUntilIdle(5000);
        assertTrue(cache.download(uri));
        waitFor("SAVED:reload.idx");
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertTrue(events.contains("DOWNLOADED:" + uri));
        File file = new File(cache.getFilePath(uri));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertEquals(new File("stubs/tracks/track1.mp3").length(), file.length());

        // A fresh service finds the track in the saved index file, not in memory.
        cache.onDestroy();
        // Passing null clears the map kept under reload.idx, which would otherwise outlive the
        // destroyed service.
        AudioCacheService.putCacheMap("reload.idx", null);
        ServiceHost freshHost = new ServiceHost();
        AudioCacheService fresh = bind(freshHost);
        fresh.setCurrentFile("reload.idx");
        freshHost.runUntil(() -> events.contains("LOADED:reload.idx"), 5000);
        assertTrue(fresh.isCached(uri));
        assertEquals(file.getPath(), fresh.getFilePath(uri));
    }

    @Test
    public void downloadEndsCachedErrorOrCancelled() throws Exception {
        AudioCacheService cache = bind(host);
        cache.setCurrentFile("rules.idx");
        host.runUntilIdle(5000);
        String uri = TrackHost.BASE_URL + "track2.mp3?rules";
        cache.download(uri);
        // Waiting for the save makes sure the track is cached and on disk before the checks below.
        waitFor("SAVED:rules.idx");

        // Already cached: answered at once, no new download (READY, not QUEUED), and it stays
        // cached, with no download notification left behind.
        events.clear();
        assertTrue(cache.download(uri));
        // A single step must already give both events, as a cached track is answered without a
        // download.
        host.step();
        assertEquals(Arrays.asList("STATUS_CHANGE:READY:" + uri, "ALREADY_IN_CACHE:" + uri), events);
        assertTrue(cache.isCached(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A track the host lacks (404) and an HTML page both end in ERROR, with no file kept.
        for (String bad : new String[]{TrackHost.BASE_URL + "missing.mp3", TrackHost.BASE_URL}) {
            assertTrue(cache.download(bad));
            host.runUntil(() -> cache.getItem(bad).state == CacheItem.State.ERROR, 10000);
            assertEquals(Arrays.asList("QUEUED", "ERROR"), statuses(bad));
            assertFalse(cache.isCached(bad));
            // getFilePath still gives a path for a failed item, and no file may exist there.
            assertFalse(new File(cache.getFilePath(bad)).exists());
        }

        // Cancelling a running download.
        String slow = slowUrl("cancelled.mp3");
        cache.download(slow);
        // Waiting for DOWNLOADING first makes the cancel meet a running download, not one still in
        // the queue.
        host.runUntil(() -> cache.getItem(slow).state == CacheItem.State.DOWNLOADING, 10000);
        cache.cancelDownload(slow);
        host.runUntil(() -> cache.getItem(slow).state == CacheItem.State.CANCELLED, 10000);
        // release is never counted down in this test, so the slow response keeps going until the
        // client stops reading.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(slow));
        assertFalse(new File(cache.getFilePath(slow)).exists());
    }

    @Test
    public void firstFileKeepsWhatWasCachedBeforeIt() throws Exception {
        AudioCacheService cache = bind(host);
        String uri = TrackHost.BASE_URL + "track1.mp3?unnamed";
        cache.download(uri);
        // The test waits for DOWNLOADED, since no index file is named until after the download.
        waitFor("DOWNLOADED:" + uri);
        cache.setCurrentFile("unnamed.idx");
        host.runUntilIdle(5000);
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void mergeDeleteAndSaveOnlyIfChanged() throws Exception {
        AudioCacheService cache = bind(host);
        String uri = TrackHost.BASE_URL + "track3.mp3?merge";
        cache.setCurrentFile("other.idx");
        host.runUntilIdle(5000);
        cache.download(uri);
        waitFor("SAVED:other.idx");
        // Switching to main.idx leaves the track behind in other.idx, hence it is not cached here.
        cache.setCurrentFile("main.idx");
        host.runUntilIdle(5000);
        assertFalse(cache.isCached(uri));

        // The other index's tracks come into the current one and its file goes.
        File otherFile = app.getFileStreamPath("other.idx");
        assertTrue(otherFile.exists());
        cache.mergeCacheFile("other.idx");
        waitFor("LOADED:other.idx");
        assertTrue(cache.isCached(uri));
        // The other file may still exist when LOADED arrives, so the test steps until it is gone.
        host.runUntil(() -> !otherFile.exists(), 5000);
        assertNull(AudioCacheService.getCacheMap("other.idx"));

        // SAVE_CACHE with ONLY_IF_CHANGED saves the merge, then nothing until the next change.
        Intent saveIfChanged = new Intent(app, AudioCacheService.class)
                .setAction("com.example.audioapp.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        app.startService(saveIfChanged);
        waitFor("SAVED:main.idx");
        events.clear();
        app.startService(saveIfChanged);
        // runUntilIdle is used rather than waitFor, because the point is that no SAVED event
        // arrives.
        host.runUntilIdle(5000);
        assertFalse(events.contains("SAVED:main.idx"));

        // Deleting the cached track is that change. (Change and save times are wall-clock millis.)
        Thread.sleep(2);
        // The path is read before the delete, so the file can be checked afterwards.
        String path = cache.getFilePath(uri);
        assertTrue(cache.deleteCachedFile(uri));
        waitFor("DELETED:" + uri);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        app.startService(saveIfChanged);
        waitFor("SAVED:main.idx");
    }

    @Test
    public void downloadEndingAfterFileChangeUpdatesItsOwnIndex() throws Exception {
        AudioCacheService cache = bind(host);
        cache.setCurrentFile("first.idx");
        host.runUntilIdle(5000);
        String slow = slowUrl("late.mp3");
        cache.download(slow);
        host.runUntil(() -> cache.getItem(slow).state == CacheItem.State.DOWNLOADING, 10000);
        // Switching files while the download runs saves first.idx before the track has finished.
        cache.setCurrentFile("second.idx");
        waitFor("SAVED:first.idx");
        // Only now does the slow response finish, after the index it belongs to has stopped being
        // current.
        release.countDown();
        waitFor("DOWNLOADED:" + slow);
        // The finished download lands in first.idx's map, not in the current second.idx.
        assertFalse(cache.containsItem(slow));
        assertTrue(new File(AudioCacheService.getCacheMap("first.idx").getFilePath(slow)).exists());

        // The first index file itself now holds the finished download.
        AudioCacheService.putCacheMap("first.idx", null);
        cache.setCurrentFile("first.idx");
        waitFor("LOADED:first.idx");
        assertTrue(cache.isCached(slow));
        new File(cache.getFilePath(slow)).delete(); // its name changes with the slow host's port
    }
}

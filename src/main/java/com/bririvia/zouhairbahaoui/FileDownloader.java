/*
 * An IntentService that downloads each request in turn on its worker thread, streams the HTTP body
 * into TO_PATH and announces each stage by a local broadcast that copies all the request's extras.
 * Cancellation is shared state. onStartCommand, on the main thread, adds the URI to cancelled at
 * once. The copy loop checks it between reads. The CANCEL intent itself removes the mark when its
 * turn in the queue comes. A request rejected by status code or MIME type gets ERROR and never
 * gets DOWNLOADING.
 */
package com.bririvia.zouhairbahaoui;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to the file TO_PATH, one request at a time, and reports by local
 * broadcast: DOWNLOADING, PROGRESS, then one of DOWNLOADED, CANCELLED or ERROR, each carrying the
 * request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT). A CANCEL
 * request is seen in onStartCommand, so it reaches the download that is running.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.example.audioapp.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.audioapp.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.audioapp.extra.";
    /**
     * Progress broadcasts are at least this far apart; since lastProgress starts at 0, the first
     * chunk always sends one.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * URIs to cancel. A CANCEL request is also queued behind the downloads it may concern; when
     * it comes up, those are over and the mark is dropped.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The mark is set here because the worker thread is busy with the running download, which
        // would otherwise only learn of the cancel after it ended.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A queued CANCEL comes up only after every request queued before it has finished, so its
        // mark is no longer needed; a later request for the URI downloads normally.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }
        if (cancelled.contains(fromUri)) {
            send("CANCELLED", intent);
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // Any status other than 200, even another 2xx, is an error; it is reported before the
            // output file is opened, so no file is created.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code + ": " + fromUri);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptables = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (unacceptables != null)) {
                // Parameters and letter case are dropped before the lookup, so "Audio/MPEG;
                // charset=x" is compared as "audio/mpeg"; entries in the list must be lower case
                // to match.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptables.contains(mimeType)) {
                    sendError(intent, "Unacceptable type " + mimeType + ": " + fromUri);
                    return;
                }
            }
            // This is -1 when the server sends no length, as with a chunked body; it is passed on
            // unchanged in TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            send("DOWNLOADING", intent);
            boolean cancel = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long byteCount = 0;
                long lastProgress = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // The check comes after a read and before the write, so the chunk just read is
                    // thrown away, and a cancel is only noticed once more data arrives.
                    if (cancelled.contains(fromUri)) {
                        cancel = true;
                        break;
                    }
                    out.write(buffer, 0, read);
                    byteCount += read;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = result("PROGRESS", intent);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", byteCount);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // The try-with-resources has closed both streams by now, so the partial file can be
            // deleted.
            if (cancel) {
                file.delete();
                send("CANCELLED", intent);
            } else {
                send("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            // A MalformedURLException and any failure while reading or writing end here too;
            // whatever was written so far is removed.
            file.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private Intent result(String action, Intent request) {
        // The action is BROADCAST plus the stage name, e.g. BROADCAST + "PROGRESS"; putExtras
        // copies every request extra, so receivers can tell which download it concerns.
        Intent broadcast = new Intent(BROADCAST + action);
        // A receiver's filter must list CATEGORY_DEFAULT to get these, because every category an
        // intent carries has to appear in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }

    private void send(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(action, request));
    }

    private void sendError(Intent request, String message) {
        Intent broadcast = result("ERROR", request);
        broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

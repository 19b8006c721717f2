/*
 * Runs as a started and bound Android service that keeps a current AudioCacheMap of audio URIs and
 * their cached files, and drives helper services by intent: FileDownloader fetches files,
 * AudioCacheLoader and AudioCacheSaver read and write cache files, and AudioCacheUpdater records
 * downloads that finish for a cache file that is no longer current. Callers use the AudioCacheApi
 * methods or onStartCommand actions. Helper results come back as local broadcasts to four inner
 * receivers registered in onCreate, which update the current map, the pending-download set and
 * counter, and rebroadcast AudioCache events. The static cacheMaps registry passes maps by
 * filename, and change and save timestamps decide when a save is needed.
 */
package com.bririvia.zouhairbahaoui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onCreate must run before any broadcast helper or receiver is used, because it sets
 * localBroadcastManager, attaches statusCallback to the initial map and registers the receivers
 * that every helper service reports back to.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Forms SharedPreferences keys in the "AudioCacheService" file as prefix plus cache filename,
     * so marking "a.cache" stores true under "notfound_a.cache"; markFileNotFound writes the flag
     * and mergeCacheFile reads it to skip that file.
     */
    private static final String CURRENT_FILE_NOT_FOUND_PREFIX = "notfound_";
    /**
     * Static, so it outlives any single service instance; it stays null until the first
     * putCacheMap with a usable name, and getCacheMap treats null as "no map".
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Null until onCreate runs, so every broadcast method would throw a NullPointerException if
     * called earlier.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * An empty name means the current map has no file yet; setCurrentFile checks this to decide
     * whether to save the old map or merge it into the new one.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight, or empty; startSaver refuses a second save of the same name, and
     * the saver receiver accepts results only for this name and then clears it.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty; startLoader refuses a repeat of the same name, and
     * loader results are matched against it before they are acted on.
     */
    private String loadingFilename;
    /**
     * A file to load once the running save ends: each saver result starts a loader for it and then
     * clears it, and startLoader clears it when it loads that name directly.
     */
    private String pendingFilename = "";
    private StatusListener statusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs whose downloads count toward activeDownloads; it is set back to null whenever the last
     * entry is removed, so null and empty both mean nothing pending, and isPending guards against
     * both.
     */
    private Set<String> pendingDownloads;
    /**
     * Incremented once per download started in downloadFile and decremented by the end events of
     * pending or current-file downloads; it is clamped at 0, and reaching 0 triggers saveIfChanged
     * and drops the foreground notification.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change the text and bar of one shared
     * notification instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * All are wall-clock millis. Changes count as unsaved while lastChangeTime is newer.
     * lastSaveTime is the start of the save that the last SAVED confirmed, so changes made while
     * it was in flight stay unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Every map this service creates uses it.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Every download shares the notification id, so repeated calls replace the same notification
     * while the counter records how many downloads are open.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    public static void putCacheMap(String filename, AudioCacheMap map) {
        // A null or empty filename is ignored; a null map removes the entry instead of storing it.
        if ((filename != null) && (filename.length() > 0)) {
            // ConcurrentHashMap rejects null keys and values, which the checks around this line
            // keep out of it.
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null when the name is null or empty, when no map has ever been registered, or
        // when nothing is stored under that name.
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
            return cacheMaps.get(filename);
        else
            return null;
    }

    /**
     * Static with an explicit Context so the inner loader receiver can call it through
     * AudioCacheService.this; apply() writes the flag asynchronously and does not report failure.
     */
    private static void markFileNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean((CURRENT_FILE_NOT_FOUND_PREFIX + filename), true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // The same-name check drops a second save of a file already being saved, but a different
        // name replaces the one in flight: with "a" saving, a save of "b" sets savingFilename to
        // "b", so a later SAVED for "a" no longer matches and is ignored.
        if ((filename != null) && (filename.length() > 0) && (cache != null) &&
                (!filename.equals(savingFilename))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the filename, so the map is put into the static registry
            // under that name before the saver is started.
            putCacheMap(filename, cache);
            intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
            savingFilename = filename;
            // Taken before the saver starts; if it starts at 100 and a status change lands at 150,
            // SAVED later sets lastSaveTime to 100 and hasUnsavedChanges still sees 150 > 100.
            saveStartTime = System.currentTimeMillis();
            // Started as a foreground service, which on Android O and later obliges the saver
            // service to call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If no map is registered under the name, a placeholder becomes current at once and a load is
     * started. If a map is registered, it gets this service's callbacks. With merge on, the new
     * current map also absorbs the entries of the previous one; a map is never merged into itself.
     */
    private void switchCurrentFile(String filename, boolean merge) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            AudioCacheMap previous = currentCache;
            // The placeholder gets both callbacks before the load finishes, so API calls made in
            // the meantime work on it and still raise status broadcasts.
            currentCache = new AudioCacheMap(getDefaultCacheSize(), removalCallback);
            currentCache.statusListener = statusCallback;
            if (merge) currentCache.merge(previous);
            // Registering the placeholder lets the later LOADED handler find a map under this
            // name: if the registry entry has been replaced by then, the placeholder's entries are
            // merged into the new map, otherwise the placeholder itself stays current.
            putCacheMap(filename, currentCache);
            startLoader(filename);
        } else {
            cache.removalCallback = removalCallback;
            cache.statusListener = statusCallback;
            if (merge && (currentCache != null) && (cache != currentCache))
                cache.merge(currentCache);
            currentCache = cache;
        }
        currentFilename = filename;
    }

    /**
     * If no current filename is set, startSaver ignores the empty name and nothing is saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, currentCache);
        }
    }

    final void startLoader(String filename) {
        // Like startSaver, an empty name or a repeat of the load in flight is ignored; a load for
        // a different name replaces loadingFilename.
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
            loadingFilename = filename;
            // Started with plain startService, unlike the saver and the updater, which are started
            // as foreground services.
            startService(intent);
            // Loading the pending file directly means the saver receiver has no reason to load it
            // again after the save ends.
            if (filename.equals(pendingFilename)) pendingFilename = "";
        }
    }

    /**
     * Tells listeners the requested URI already has a file on disk, so no download was started.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioapp.extra.FROM_URI", uri);
        broadcast.putExtra("com.example.audioapp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater, so equal timestamps count as saved; both start at 0, so a fresh
        // service has no unsaved changes.
        return (lastChangeTime > lastSaveTime);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The "audio_cache" channel id matches the channel created in onCreate on Android O
            // and later; ongoing, alert-once and no timestamp keep frequent progress updates from
            // re-alerting the user.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Prefers the last forward slash and falls back to a backslash only when there is none:
     * "/x/y/song.mp3" gives "song.mp3", "C:\a\b.mp3" gives "b.mp3", a bare "song.mp3" is returned
     * unchanged and null gives "".
     */
    private static String getFileNameFromPath(String path) {
        if (path == null) return "";
        int separator = path.lastIndexOf('/');
        if (separator < 0) separator = path.lastIndexOf('\\');
        if (separator >= 0) path = path.substring(separator + 1);
        return path;
    }

    /**
     * This and the other broadcast helpers below send through LocalBroadcastManager, so only
     * receivers in this app process get them, all with CATEGORY_DEFAULT and the FROM_URI and
     * TO_PATH extras where a file is involved.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioapp.extra.FROM_URI", uri);
        broadcast.putExtra("com.example.audioapp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioapp.extra.FROM_URI", uri);
        broadcast.putExtra("com.example.audioapp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.example.audioapp.extra.FILE", file);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Generic error with an empty FILE extra and no message, sent when a loader, saver or
     * downloader gives no detail.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioapp.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Always writes currentCache, even when the given name differs from currentFilename, so
     * SAVE_CACHE with another name saves the current map under that name.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * ArraySet keeps one entry per URI, so reporting the same download twice does not add it
     * twice.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe on both sides: a null set or a null URI both answer false.
     */
    final boolean isPending(String fromUri) {
        return ((pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri));
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Shared by load and save cancellations, so listeners tell them apart only by the filename
     * extra.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // loads another cache file to merge it into the current cache, unless it is marked as not found
    public final void mergeCacheFile(String filename) {
        // The filename must not be null, because its length is read first; an empty name does
        // nothing.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null)
                    notFound = preferences.getBoolean((CURRENT_FILE_NOT_FOUND_PREFIX + filename), false);
            }
            // Merging the current file into itself is skipped; the MERGE_AND_DELETE extra sends
            // the loader's result to the merge branch of AudioCacheLoaderReceiver instead of
            // replacing the current map.
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
                intent.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * The filename must not be null; an empty name does nothing, and a request for the file
     * already current returns at once.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) return; // nothing to change
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    // save data for previous file before changing to the new one
                    putCacheMap(currentFilename, currentCache);
                    // Saved before switchCurrentFile changes currentFilename, so the data goes to
                    // the old file's name.
                    saveCache(currentFilename);
                    switchCurrentFile(filename, false);
                } else {
                    // switch to new file then merge data from current cache into new cache
                    switchCurrentFile(filename, true);
                }
            } else {
                // currentCache is null only after onDestroy, so there is nothing to save or merge
                // here.
                switchCurrentFile(filename, false);
            }
        }
    }

    /**
     * Declared above currentCache on purpose: field initializers run in text order, so the initial
     * map at the next field receives this callback instead of null.
     */
    private AudioCacheMap.RemovalCallback removalCallback = new AudioCacheMap.RemovalCallback() {
        // Reports each file removal the map performs: success becomes a DELETED broadcast, failure
        // an ERROR broadcast whose message names the path.
        @Override
        public final void onRemoved(String uri, String path, boolean success) {
            if (success)
                broadcastDeleted(uri, path);
            else
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * statusCallback is declared after this field and is still null when it runs, so onCreate
     * attaches the status listener to this map.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), removalCallback);

    /**
     * Each status change stamps lastChangeTime, which makes hasUnsavedChanges true until a save
     * that started later is confirmed, then rebroadcasts the state name for the URI and passes the
     * change on to statusListener if one is set.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.example.audioapp.extra.STATUS", state.name());
            broadcast.putExtra("com.example.audioapp.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(broadcast);
            if (statusListener != null) statusListener.onStatusChanged(uri, state);
        }
    };

    /**
     * These setters and the getters below go to currentCache and fall back to doing nothing,
     * false, "" or CacheItem.empty() once onDestroy has cleared it.
     */
    public final void setItemPriority(String uri, int priority) {
        if (currentCache != null) currentCache.setPriority(uri, priority);
    }

    public final void setItemPriorityAndState(String uri, int priority, CacheItem.State state) {
        if (currentCache != null) currentCache.setPriorityAndState(uri, priority, state);
    }

    public final void setItemPinned(String uri, boolean pinned) {
        if (currentCache != null) currentCache.setPinned(uri, pinned);
    }

    public final void setItemState(String uri, CacheItem.State state) {
        if (currentCache != null) currentCache.setState(uri, state);
    }

    /**
     * Downloads without overwrite or autoplay.
     */
    public final boolean download(String uri) {
        return downloadFile(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or a
     * download was started; returns false for a null or empty URI, after onDestroy, or when the
     * network check fails.
     */
    public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before anything else, even with overwrite set, so a repeat request starts no
        // second download and leaves activeDownloads unchanged.
        if (isPending(uri)) return true;
        if ((currentCache != null) && (uri != null) && (uri.length() > 0)) {
            // A cached entry is used only if its file still exists; otherwise the code falls
            // through and downloads it again.
            if (!overwrite && currentCache.isCached(uri)) {
                String filePath = currentCache.getFilePath(uri);
                if (new File(filePath).exists()) {
                    currentCache.setState(uri, CacheItem.State.READY);
                    broadcastAlreadyInCache(uri, filePath);
                    return true;
                }
            }
            if (NetworkUtils.isAvailable()) {
                // Setting QUEUED goes through statusCallback, so the map counts as changed and a
                // STATUS_CHANGE broadcast goes out before the downloader starts.
                currentCache.setState(uri, CacheItem.State.QUEUED);
                File directory = new File(currentCache.getDirectory());
                // mkdirs does nothing when the directory already exists.
                directory.mkdirs();
                String path = currentCache.generatePath(uri);
                // The destination sent to the downloader is read back through getFilePath after
                // setPath, so it is whatever full path the map resolves for the stored path.
                currentCache.setPath(uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
                intent.putExtra("com.example.audioapp.extra.TO_PATH", currentCache.getFilePath(uri));
                intent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file current at start; the downloader receiver
                // compares it with currentFilename to decide whether the result updates the
                // current map or goes to AudioCacheUpdater.
                intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.example.audioapp.extra.OVERWRITE", overwrite);
                // The downloader is told that text/html responses are not acceptable for this
                // file.
                ArrayList<String> unacceptables = new ArrayList<>();
                unacceptables.add("text/html");
                intent.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                // Counts the download and enters the foreground before the downloader runs; the
                // text stays empty until a PROGRESS broadcast fills in the file name.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // Recorded as pending so later end events for this URI decrement activeDownloads.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    public final boolean containsItem(String uri) {
        return (currentCache != null) && currentCache.containsItem(uri);
    }

    public final String getCacheDirectory() {
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }

    public final boolean isCached(String uri) {
        return (currentCache != null) && currentCache.isCached(uri);
    }

    public final String getFilePath(String uri) {
        return (currentCache != null) ? currentCache.getFilePath(uri) : "";
    }

    public final String getFileName(String uri) {
        return (currentCache != null) ? currentCache.getFileName(uri) : "";
    }

    public final CacheItem getItem(String uri) {
        return (currentCache != null) ? currentCache.getItem(uri) : CacheItem.empty();
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the downloader reports back with a CANCELLED
     * broadcast, which updates the state and releases the pending count.
     */
    public final void cancelDownload(String uri) {
        if ((currentCache != null) && (uri != null) && (uri.length() > 0)) {
            CacheItem.State state = currentCache.getState(uri);
            if ((state == CacheItem.State.QUEUED) || (state == CacheItem.State.DOWNLOADING)) {
                Intent cancelIntent = new Intent("com.example.audioapp.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once the URI is cached and the network check passes, even when the path is
     * empty or the deletion later fails; the outcome arrives asynchronously as a DELETED or ERROR
     * broadcast.
     */
    public final boolean deleteCachedFile(final String uri) {
        if ((currentCache != null) && (uri != null) && (uri.length() > 0)) {
            if (NetworkUtils.isAvailable()) {
                if (currentCache.isCached(uri)) {
                    final String path = currentCache.getFilePath(uri);
                    if ((path != null) && (path.length() > 0)) {
                        File file = new File(path);
                        // An existing file is deleted on FileDeleteTask; a file already missing is
                        // only unpinned and reset to READY, with no broadcast.
                        if (file.exists()) {
                            FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean success) {
                                    if (success) {
                                        currentCache.setPinned(uri, false);
                                        currentCache.setState(uri, CacheItem.State.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            fileDeleteTask.execute(path);
                        } else {
                            currentCache.setPinned(uri, false);
                            currentCache.setState(uri, CacheItem.State.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the channel is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel =
                    new NotificationChannel("audio_cache", name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // Replaces the initial map if it is null or the shared EMPTY instance, so callbacks are
        // never attached to that instance.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY))
            currentCache = new AudioCacheMap(getDefaultCacheSize(), removalCallback);
        // Attached here because statusCallback is still null when the currentCache field
        // initializer runs.
        currentCache.statusListener = statusCallback;
        // Each receiver is created and registered once; the null checks skip registration if
        // onCreate runs again on the same instance.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first save of any name is accepted.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, so the first load of any name is accepted.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Detaching the callbacks stops the map, which may still sit in the static registry, from
        // calling back into this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.removalCallback = null;
        }
        // With currentCache null, the API methods fall back to their defaults.
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.audioapp.AudioCache.action.START")) {
            // do nothing
        } else if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the current file; if that is empty
            // too, saveCache gets an empty name and startSaver does nothing.
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFilename != null) && (currentFilename.length() > 0))
                filename = currentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a status change is newer than the
            // last confirmed save.
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(filename);
        } else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFilename != null) && (currentFilename.length() > 0))
                filename = currentFilename;
            // Same fallback as SAVE_CACHE; startLoader ignores an empty name or the name already
            // loading.
            startLoader(filename);
        } else if (action.equals("com.example.audioapp.AudioCache.action.SET_ITEM")) {
            // do nothing
        } else if (action.equals("com.example.audioapp.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; failures here show up only through later broadcasts
            // or their absence.
            downloadFile(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.audioapp.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Applies downloader broadcasts to the current map when the download was tagged with the
     * current filename or the URI is already in the current map; downloads finished for another
     * cache file are also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
            boolean currentFileDownloading =
                    (filename != null) && filename.equals(currentFilename);
            // This check stands alone, so a DOWNLOADING action also runs through the following
            // if/else chain, where it matches nothing.
            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) &&
                        (currentFileDownloading || currentCache.containsItem(uri))) {
                    String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                    currentCache.setState(uri, CacheItem.State.DOWNLOADING);
                    // Registering the URI here makes isPending true for its later DOWNLOADED,
                    // CANCELLED or ERROR event, so that event decrements activeDownloads.
                    addPendingDownload(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.example.audioapp.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (currentFileDownloading || currentCache.containsItem(uri)) {
                        String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        currentCache.setPinned(uri, true);
                        // Marked pinned and DOWNLOADED, which also stamps lastChangeTime through
                        // statusCallback.
                        currentCache.setState(uri, CacheItem.State.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A PendingIntent already cancelled by its creator is skipped
                                    // silently.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Computed before the URI leaves pendingDownloads, because afterwards
                        // isPending would answer false.
                        boolean belongsToActiveFile =
                                currentFileDownloading || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, path);
                        // Only downloads tied to the current file or still pending change the
                        // counter; when the last one ends the map is saved if changed and the
                        // foreground notification is removed.
                        if (belongsToActiveFile) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the URI was also found in the current map, so a download
                    // tagged with another cache file always asks AudioCacheUpdater to record it in
                    // that file.
                    if (!currentFileDownloading) {
                        // schedule update of cached file
                        String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        // All three of cache filename, URI and path are needed by the updater; if
                        // any is missing the update is skipped.
                        if ((filename == null) || filename.isEmpty() ||
                                (uri == null) || uri.isEmpty() || (path == null) || path.isEmpty())
                            return;
                        Intent updateIntent = new Intent("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        // Copies every downloader extra, such as AUTOPLAY and AUTOPLAY_INTENT,
                        // then sets the cache filename, KEY and PATH extras the updater reads.
                        if (intent != null) updateIntent.putExtras(intent.getExtras());
                        updateIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("com.example.audioapp.extra.KEY", uri);
                        updateIntent.putExtra("com.example.audioapp.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            } else if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) &&
                        (currentFileDownloading || currentCache.containsItem(uri))) {
                    long byteCount = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                    String fileName = "";
                    if (path != null) fileName = getFileNameFromPath(path);
                    // Notifying with the same id as the foreground notification updates it in
                    // place; the builder is shared, so this file name and progress carry into
                    // later builds until changed.
                    Notification notification =
                            getNotificationBuilder().setContentText(fileName).setProgress(
                                    (int) totalBytes, (int) byteCount,
                                    false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) &&
                        (currentFileDownloading || currentCache.containsItem(uri))) {
                    // Sets CANCELLED, which stamps lastChangeTime, then releases the pending entry
                    // and count like a finished download but without a DOWNLOADED broadcast.
                    currentCache.setState(uri, CacheItem.State.CANCELLED);
                    boolean belongsToActiveFile = currentFileDownloading || isPending(uri);
                    if (belongsToActiveFile) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) &&
                        (currentFileDownloading || currentCache.containsItem(uri))) {
                    // Sets ERROR, then forwards the downloader's message if it has one, or sends
                    // the generic error broadcast otherwise.
                    currentCache.setState(uri, CacheItem.State.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.audioapp.extra.FILE", uri);
                        errorIntent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                    boolean belongsToActiveFile =
                            currentFileDownloading || isPending(uri);
                    if (belongsToActiveFile) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater runs, keyed by the KEY extra that holds the URI; these
     * never touch currentCache, only the pending set, the counter and the rebroadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    String path = intent.getStringExtra("com.example.audioapp.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
                    // Autoplay travels in the extras copied from the downloader broadcast, so it
                    // can fire here after the other cache file has been updated.
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way; the pending check decides only whether
                    // the counter and foreground state change.
                    boolean belongsToActiveFile = isPending(uri);
                    if (belongsToActiveFile) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.example.audioapp.extra.KEY");
                // Cancelled and failed updates are not rebroadcast; they only release the pending
                // entry and the count.
                if ((uri != null) && (uri.length() > 0) && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if ((uri != null) && (uri.length() > 0) && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles loader results; with MERGE_AND_DELETE a loaded file is merged into the current one
     * and removed, otherwise the loaded map becomes current if its name is still the current
     * filename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete =
                            intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean deleted = false;
                        if ((filename != null) && (filename.length() > 0) &&
                                !filename.equals(currentFilename)) {
                            // Looks up the map the loader made available under the merged file's
                            // name; if none is found, nothing is merged and no LOADED is
                            // broadcast.
                            final AudioCacheMap cache = getCacheMap(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.removalCallback = removalCallback;
                                    cache.statusListener = statusCallback;
                                    // The loaded map absorbs the current entries and takes its
                                    // place; for example with current "main" and merged "old", the
                                    // "old" map gains the "main" entries and is stored again under
                                    // "main".
                                    if ((cache != currentCache) && (currentCache != null)) {
                                        cache.merge(currentCache);
                                    }
                                    currentCache = cache;
                                    // Registered under the current name so later lookups and saves
                                    // by that name get the merged map; with an empty current name
                                    // putCacheMap ignores it.
                                    putCacheMap(currentFilename, currentCache);
                                }
                                // Resolves the merged file's name in the app's private files
                                // directory, where it is deleted in the background if present.
                                File cacheFile = getFileStreamPath(filename);
                                final String filePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask fileDeleteTask =
                                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onDeleted(boolean success) {
                                                    // the result of removing the merged file is not used
                                                }
                                            });
                                    fileDeleteTask.execute(filePath);
                                }
                                // The not-found flag and the registry removal stop mergeCacheFile
                                // from loading the same file again.
                                markFileNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
                                    cacheMaps.remove(filename);
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Stamping lastChangeTime makes the merged result count as unsaved, so
                            // the next saveIfChanged writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A finished load is applied only if its name is still current; a load for
                        // a file switched away from is not applied.
                        if (filename.equals(currentFilename)) {
                            // Merge is on, so any entries gathered in the placeholder while
                            // loading are merged into the loaded map if it replaced the
                            // placeholder in the registry.
                            switchCurrentFile(filename, true);
                            if (filename.equals(pendingFilename)) pendingFilename = "";
                            // Marked as changed so the merged content is saved by the next
                            // saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // Results that do not match the load in flight are ignored.
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A merge source that does not exist is flagged so mergeCacheFile will not try
                    // it again; no error is broadcast.
                    markFileNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source produce no broadcast and leave
                // loadingFilename as it is.
                if (!mergeAndDelete && (filename != null) && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Accepts saver results only for the name in savingFilename, so a result of a save that was
     * replaced by a save of another name is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Only a confirmed save advances lastSaveTime, and to the save's start rather
                    // than now.
                    lastSaveTime = saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.audioapp.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";
                    // After the save ends, a file waiting in pendingFilename is loaded.
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // A cancelled save leaves lastSaveTime untouched, so its changes stay unsaved and
                // the next saveIfChanged tries again.
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // A failed save also keeps the changes unsaved; listeners get the generic error
                // with an empty FILE extra.
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
}

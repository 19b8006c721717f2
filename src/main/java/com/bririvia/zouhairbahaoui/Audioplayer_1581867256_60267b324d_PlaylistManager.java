/*
 * Runs playlist work one intent at a time on an IntentService worker thread: it loads a playlist
 * file, expands the current playlist from string-array resources, and saves a playlist. Each step
 * records a PlaylistStatus both in the volatile field and in shared preferences under
 * PREFS_STATUS, so the static checks can tell other components whether loading, expanding or
 * saving is under way. Results go out as local broadcasts that carry the filename, the playlist id
 * or the status name. A loaded or expanded playlist is kept in a static field that
 * getCurrentPlaylist reads. Cancellation comes through onStartCommand, which sets a flag and
 * cancels whichever loader or expander is live.
 */
package com.bririvia.zouhairbahaoui;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.bririvia.zouhairbahaoui.Playlist.PlaylistExpander;
import com.bririvia.zouhairbahaoui.Playlist.PlaylistLoader;
import com.bririvia.zouhairbahaoui.Playlist.PlaylistLoader.PlaylistFileState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581867256_60267b324d_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.example.playerapp";

    /**
     * The preferences file name is also the base of every action and broadcast string, so those
     * strings all begin with getPrefix().
     */
    private static final String PREFS_NAME = PACKAGE_NAME + ".Audioplayer_1581867256_60267b324d.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    private static final String ACTION_BASE = PREFS_NAME + ".action.";
    private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    private static final String BROADCAST_BASE = PREFS_NAME + ".broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    /**
     * Extras use a different base, so extra keys do not begin with getPrefix().
     */
    private static final String EXTRA_BASE = PACKAGE_NAME + ".PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    @NonNull
    static Intent createLoadIntent(@NonNull Context context, @NonNull String filename) {
        // An explicit intent aimed at this service. Without the max-age extra below,
        // onHandleIntent would fall back to one day (AlarmManager.INTERVAL_DAY).
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581867256_60267b324d_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    }

    @NonNull
    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    @Nullable
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * It is only ever set to true, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value written by setStatus. broadcastError reads it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives any one service instance. It is written after a successful load or
     * expand, or through setCurrentPlaylist.
     */
    @Nullable
    private static Playlist currentPlaylist;

    @Nullable
    private volatile PlaylistLoader loader;

    @Nullable
    private volatile PlaylistExpander expander;

    @Nullable
    private LocalBroadcastManager broadcastManager;
    @NonNull
    private static PlaylistStatus getStatus(@NonNull ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reports LOADING or EXPANDING as busy. After a crash mid-load, the stored value stays LOADING
     * until a later setStatus changes it.
     */
    static boolean isLoadingOrExpanding(@NonNull ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(@NonNull ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(@NonNull ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(@Nullable Playlist playlist){
        currentPlaylist = playlist;
    }

    public Audioplayer_1581867256_60267b324d_PlaylistManager() {
        super(Audioplayer_1581867256_60267b324d_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader's state is left alone, so only a read in progress is marked
        // cancelled. The expander is cancelled whether or not a save is running.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = PlaylistFileState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void putStatus(@NonNull String key, @NonNull PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is on disk before the broadcast that
                // usually follows. Receivers that call getStatus then see the new value.
                editor.commit();
            }
        }
    }

    private void setStatus(@NonNull PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_STATUS, status);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The load path: read the file, then report cancelled, not loaded, or loaded.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is tested before the null check because a cancelled read also
                    // returns null from loadPlaylist. Checked the other way round, it would be
                    // reported as NOT_LOADED with status still LOADING. A cancelled expander from
                    // an earlier intent on this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        // Broadcast playlist was not loaded because it was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // Broadcast playlist was not loaded because either it doesn't exist, there was an error loading it or it's stale
                        Intent intentNotLoaded = new Intent();
                        intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name lets receivers tell apart the causes set in
                        // loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
                        intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentNotLoaded);
                    }
                    else {
                        // Broadcast playlist was loaded
                        if (playlist != null) {
                            Intent playlistLoadedBroadcastIntent = new Intent();
                            playlistLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver that calls
                            // getCurrentPlaylist gets this playlist.
                            currentPlaylist = playlist;
                            playlistLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedBroadcastIntent);
                        }
                    }
                }
                else {
                    // A null or empty filename ends here. With a null filename, broadcastError
                    // leaves out the filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on currentPlaylist, so a load or setCurrentPlaylist must come
                // first. Otherwise the outer else reports ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    Playlist playlist = null;
                    // All four resource-id extras must be set. The default 0 is not a valid
                    // resource id, and getStringArray would then throw
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename passes this test: for example, a null filename with the
                    // flag true makes save true, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // An earlier cancel stops the work before any resources are read. The early
                    // return skips the later status branches.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the playlist id and name. The metadata fields are
                            // copied across before expand, so the expanded playlist carries them.
                            this.expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (this.expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = playlistToExpand.description;
                                this.expander.artist = playlistToExpand.artist;
                                this.expander.album = playlistToExpand.album;
                                this.expander.coverArt = playlistToExpand.coverArt;
                                playlist = this.expander.expand(filenames, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // Cancelled state check must be before null playlist one
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        // AudioService is told before the broadcast. If save is set, savePlaylist
                        // then moves the status on to SAVING, then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent playlistExpandedBroadcastIntent = new Intent();
                            playlistExpandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the one it was built from.
                            currentPlaylist = playlist;
                            playlistExpandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistExpandedBroadcastIntent);
                        }
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds. A null playlist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // There is a dedicated method to handle this
            }
        }
    }

    /**
     * Writes the playlist through a new PlaylistLoader. Success sets SAVED, broadcasts, and
     * returns early. Rejected input or an IOException falls through to the shared ERROR_SAVING
     * path. Storing the loader in the field lets a cancel in onStartCommand reach it, though
     * onDestroy leaves it alone while SAVING.
     */
    private void savePlaylist(@Nullable Playlist playlist, @Nullable String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(@NonNull String filename) {
        Intent playlistSavedBroadcastIntent = new Intent();
        playlistSavedBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedBroadcastIntent);
    }

    /**
     * Every failure and cancellation uses this one action. Receivers tell the cause apart by
     * EXTRA_STATUS, and the filename and id extras appear only when they are non-null.
     */
    private void broadcastError(@Nullable String filename, @Nullable String playlistId) {
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(BROADCAST_ERROR);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcastIntent);
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. This is why a cancel
        // can reach a load or expand already running on the worker thread. The cancel intent
        // itself is still passed to super and queued, where onHandleIntent does nothing with it.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the service right away
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    private Playlist loadPlaylist(@NonNull String filename, long maxAgeMillis) {
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                Playlist playlist = null;
                long timestamp = System.currentTimeMillis();
                loader.read(this, filename);
                // A cancelled read that did not fail leaves playlist null and the status at
                // LOADING. onHandleIntent then reports the cancellation.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long diff = timestamp - loader.lastModified;
                    if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent stores it in
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a LocalBroadcastManager broadcast to receivers in the same process.
 * Each step records a PlaylistStatus both in a field and in private shared preferences, so the
 * static helpers can read it through any ContextWrapper. A loaded or expanded playlist becomes the
 * static current playlist, which later expand and save requests take as their input, so those
 * requests need a prior load or setCurrentPlaylist. A cancel request is handled in onStartCommand
 * on the main thread, where it flags the loader and expander before the queue reaches it.
 */
package com.bririvia.zouhairbahaoui;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// IntentService that loads, expands and saves the current playlist on a background thread.
public class Audioplayer_1581867152_cf1aaf0981_PlaylistManager extends IntentService {

    // Also used as the name of the shared preferences holding the status.
    private static final String TAG = "com.example.audioplayer.Audioplayer_1581867152_cf1aaf0981.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * The four request actions that onHandleIntent dispatches on; any other action is ignored.
     */
    private static final String LOAD_ACTION = "com.example.audioplayer.Audioplayer_1581867152_cf1aaf0981.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.example.audioplayer.Audioplayer_1581867152_cf1aaf0981.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.example.audioplayer.Audioplayer_1581867152_cf1aaf0981.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.example.audioplayer.Audioplayer_1581867152_cf1aaf0981.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through broadcastManager, which means only receivers registered in
     * this process hear them.
     */
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.example.audioplayer.Audioplayer_1581867152_cf1aaf0981.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST_ACTION = "com.example.audioplayer.Audioplayer_1581867152_cf1aaf0981.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.example.audioplayer.Audioplayer_1581867152_cf1aaf0981.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.example.audioplayer.Audioplayer_1581867152_cf1aaf0981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.example.audioplayer.Audioplayer_1581867152_cf1aaf0981.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * FILENAME_KEY is read from requests and also written into broadcasts, while STATUS_KEY and
     * PLAYLIST_ID_KEY appear only in outgoing broadcasts.
     */
    private static final String FILENAME_KEY = "com.example.audioplayer.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_KEY = "com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_KEY = "com.example.audioplayer.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_KEY = "com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of four string arrays that the expand branch reads, each defaulting to 0 when
     * the extra is missing.
     */
    private static final String FILES_RES_ID_KEY = "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_KEY = "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_KEY = "com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_KEY = "com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_KEY = "com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audioplayer_1581867152_cf1aaf0981_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1581867152_cf1aaf0981_PlaylistManager.class.getSimpleName());
    }

    /**
     * The last status set by this instance; broadcastError and onDestroy read it, while other
     * components read the copy kept in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and checked by the load and expand branches; nothing in this class
     * clears it, so it holds for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                LOAD_ACTION,
                null,
                context,
                Audioplayer_1581867152_cf1aaf0981_PlaylistManager.class);
        intent.putExtra(FILENAME_KEY, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so intents built here
        // accept a playlist file of any age.
        intent.putExtra(MAX_AGE_KEY, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing or unreadable, or when the open was
     * cancelled or failed; a cancelled open leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loaded = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before the read and lastModified is subtracted
                // afterwards, which gives the file's age in milliseconds.
                long playlistAge = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    playlistAge = playlistAge - loader.lastModified;
                    // Worked example with maxAgeMillis 86400000: a file last modified two days ago
                    // gives an age of 172800000, which is larger, so the status becomes STALE and
                    // null is returned; a lastModified later than now gives a negative age, which
                    // is also STALE.
                    if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loaded = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the fresh playlist before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(loaded);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * Reads the persisted status, so it reflects the latest setStatus from any instance, and it
     * returns UNKNOWN before the first one.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The prefix shared by all four request actions and all five broadcast actions; the extra keys
     * use a different, shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.example.audioplayer.Audioplayer_1581867152_cf1aaf0981.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1581867152_cf1aaf0981_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A missing playlist or a null or empty filename is reported as ERROR_SAVING before any write;
     * otherwise SAVING is recorded, the playlist is written through a new loader, and SAVED or
     * ERROR_SAVING follows.
     */
    private void savePlaylist(Playlist playlistToBeSaved, String filename) {
        if (playlistToBeSaved == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Assigning the field lets onDestroy see this writer, which it skips because the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlistToBeSaved);
        if (loader != null) {
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every change is persisted with commit, which writes synchronously on the calling thread, so
     * getStatus in another component sees the change once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILENAME_KEY, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Set in onCreate, which runs before any onHandleIntent call, so every broadcast method can
     * rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only reads are marked cancelled here; a loader that is writing a file while the status
        // is SAVING is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ERROR_BROADCAST_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status field, so each caller sets the failing status before calling
        // this.
        i.putExtra(STATUS_KEY, status.name());
        if (filename != null) {
            i.putExtra(FILENAME_KEY, filename);
        }
        if (playlistId != null) {
            i.putExtra(PLAYLIST_ID_KEY, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order, so a save queued after
        // a load sees the playlist that load stored.
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // LOADING is stored first so that isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_KEY);
                final long maxAgeMillis =
                        intent.getLongExtra(
                                MAX_AGE_KEY,
                                86400000L);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel from onStartCommand, a loader marked cancelled, or an expander left
                    // cancelled by an earlier expand all count as a cancelled load.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedBroadcast = new Intent();
                            loadedBroadcast.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                            loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            loadedBroadcast.putExtra(FILENAME_KEY, filename);
                            loadedBroadcast.putExtra(PLAYLIST_ID_KEY, playlist.id);
                            broadcastManager.sendBroadcast(loadedBroadcast);
                        }
                        return;
                    } else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING; the status name in the
                        // extra tells receivers which one.
                        Intent notLoadedBroadcast = new Intent();
                        notLoadedBroadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                        notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedBroadcast.putExtra(STATUS_KEY, status.name());
                        notLoadedBroadcast.putExtra(FILENAME_KEY, filename);
                        broadcastManager.sendBroadcast(notLoadedBroadcast);
                        return;
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works on the static current playlist rather than on anything in the
                // intent; a null playlist leads to ERROR_EXPANDING with no id.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String id = playlistToExpand.id;
                    // getStringArray throws Resources.NotFoundException for an id that names no
                    // string array, so requests must carry all four ids.
                    int filesId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
                    int titlesId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
                    int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
                    int trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
                    String filename = intent.getStringExtra(FILENAME_KEY);
                    // Saving needs the flag and a filename that is not the empty string; a null
                    // filename still passes this test, and savePlaylist then records ERROR_SAVING.
                    boolean saveAfterExpansion = !"".equals(filename)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                // Copies the header fields not passed to the constructor into the
                                // expander before expand runs.
                                expander.creator = playlistToExpand.creator;
                                expander.coverArt = playlistToExpand.coverArt;
                                expander.description = playlistToExpand.description;
                                expander.copyright = playlistToExpand.copyright;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // Checked after expansion because onStartCommand can cancel the expander while
                    // expand is running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    } else if (playlist != null) {
                        // Order here: status, then AudioService, then currentPlaylist and the
                        // broadcast, and only then the optional save, which moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                            expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedBroadcast.putExtra(PLAYLIST_ID_KEY, playlist.id);
                            broadcastManager.sendBroadcast(expandedBroadcast);
                        }
                        if (saveAfterExpansion) {
                            savePlaylist(playlist, filename);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (SAVE_ACTION.equals(action)) {
                // SAVING is stored before savePlaylist runs, so a rejected save records SAVING and
                // then ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME_KEY);
                savePlaylist(currentPlaylist, filename);
                return;
            } else if (CANCEL_ACTION.equals(action)) {
                // The cancel work already happened in onStartCommand; this branch only consumes
                // the queued intent.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (CANCEL_ACTION.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy; the cancel intent is still
                // handed to super below.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading as well, so this is true during either step.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts SAVING and EXPANDING, but not LOADING, as busy.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports
 * outcomes through local broadcasts. Callers build an intent, with createLoadIntent for loads, and
 * start the service. onHandleIntent dispatches on the action, calls loadPlaylist or savePlaylist,
 * then sets a status and broadcasts the result. Status lives both in a volatile field, which the
 * broadcasts read, and in private shared preferences, which the static getStatus and is... helpers
 * read from other components. The static currentPlaylist links the steps: a load or expansion
 * stores its result there, and a later expand or save reads it.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists on a background
 * thread and reports the results through local broadcasts.
 */
public class AudioplayerPlaylistManager extends IntentService {

    /**
     * Intent extra holding the age limit for a load. A value of zero or less accepts a playlist
     * file of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Preference key written by saveStatus and read by getStatus, so both must use this same
     * constant.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus. The broadcast helpers put its name
     * into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so callers can read and set it without a service instance. It is shared by every
     * request that runs.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader for the read or write in progress. onStartCommand and onDestroy mark it
     * cancelled through this reference.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
     * helpers can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates the IntentService with a named worker thread.
     */
    public AudioplayerPlaylistManager() {
        // IntentService uses this string only to name its worker thread.
        super("Audioplayer_1581867202_cd5fa2189b_PlaylistManager");
    }

    /**
     * Create an intent to use for loading a playlist.
     *
     * @param context     Context to create the intent with
     * @param filename    The playlist file name
     *
     * @return An intent to use in a call to {@link Context#startService(android.content.Intent)}
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(
                "com.example.audioapp.Audioplayer_1581867202_cd5fa2189b.PlaylistManager.action.LOAD",
                null,
                context,
                AudioplayerPlaylistManager.class);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
        // Zero disables the age check in loadPlaylist. Without this extra the handler would fall
        // back to a 24-hour limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Get the status of the playlist.
     *
     * @param context The caller's context
     *
     * @return The playlist status as saved in the shared preferences. If it doesn't exist, returns
     * PlaylistStatus.UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(
                "com.example.audioapp.Audioplayer_1581867202_cd5fa2189b.PlaylistManager",
                Context.MODE_PRIVATE);
        // The stored string must exactly match a PlaylistStatus name, as saveStatus writes it, for
        // valueOf to succeed.
        if ((prefs != null) && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * @return The PlaylistManager name prefix, ending with a dot.
     */
    static public String getPrefsName() {
        // Same preferences name as getStatus and saveStatus use, plus a trailing dot.
        return "com.example.audioapp.Audioplayer_1581867202_cd5fa2189b.PlaylistManager.";
    }

    /**
     * Tell the PlaylistManager what the "current" playlist is, so it can be used by the next
     * save request.
     *
     * @param playlist latest playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @return The last loaded, expanded or set playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param context Caller's context
     *
     * @return True if playlist is expanding, false otherwise
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context Caller's context
     *
     * @return True if playlist is loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status, so it reflects the worker thread's latest setStatus call even
     * from another component.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Handles one load, expand or save request on the worker thread. Only one Intent is
     * processed at a time.
     *
     * @param intent The intent that triggered the request
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.audioapp.Audioplayer_1581867202_cd5fa2189b.PlaylistManager.action.LOAD".equals(
                    action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.example.audioapp.PlaylistManager.extra.FILENAME");
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms. It applies only when the
                // intent has no age extra; createLoadIntent always sets one.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24l * 60 * 60 * 1000);

                Playlist playlist = null;
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // This check runs after loadPlaylist returns. A cancel that arrives once
                // loadPlaylist has already passed the playlist to AudioService still ends in
                // CANCELLED_LOADING, and currentPlaylist is left unchanged.
                if (cancelled || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // A null result broadcasts whichever status loadPlaylist left: STALE, NOT_FOUND
                // or ERROR_LOADING.
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (
                    "com.example.audioapp.Audioplayer_1581867202_cd5fa2189b.PlaylistManager.action.EXPAND".equals(
                            action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static field once, so a setCurrentPlaylist call made during expansion
                // does not change the source.
                final Playlist original = currentPlaylist;
                String playlistId = null;
                Playlist playlist = null;

                if (original != null) {
                    playlistId = original.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                // Every resource ID defaults to 0, which is not a valid resource ID.
                // getStringArray throws Resources.NotFoundException for it, so callers must supply
                // all four arrays.
                int filesResId = intent.getIntExtra(
                        "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(
                        "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                        "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                        "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(
                        "com.example.audioapp.PlaylistManager.extra.FILENAME");
                // A null filename passes this test. With the flag set, savePlaylist then rejects
                // the null name and reports ERROR_SAVING after the expanded broadcast.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(
                                "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);

                    return;
                } else if (original != null) {
                    final Resources res = getResources();

                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(original.id,
                                original.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Carries the shuffle, repeat, track index and track position over, so
                            // playback state survives the expansion.
                            expander.shuffleMode = original.shuffleMode;
                            expander.trackIndex = original.trackIndex;
                            expander.repeatMode = original.repeatMode;
                            expander.trackPosition = original.trackPosition;

                            playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    } else {
                        playlist = null;
                    }
                }

                // Checked even when expansion returned a playlist, so a late cancel discards the
                // result instead of broadcasting it.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the expanded playlist. currentPlaylist only becomes
                    // the expanded one inside the broadcast that follows.
                    AudioService.onPlaylistExpanded(playlist);

                    broadcastPlaylistExpanded(playlist);

                    if (saveAfterExpanding) {
                        // savePlaylist moves the status from EXPANDED to SAVING and then to SAVED
                        // or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.example.audioapp.Audioplayer_1581867202_cd5fa2189b.PlaylistManager.action.SAVE".equals(
                    action)) {
                // Saves whatever currentPlaylist holds at this moment, whether it came from
                // setCurrentPlaylist or from the last load or expansion broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME"));
            } else if ("com.example.audioapp.Audioplayer_1581867202_cd5fa2189b.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the service's main thread before the intent is queued, so a cancel request takes
     * effect while a load or expansion is still running on the worker thread.
     *
     * @param intent  The Intent supplied to Context.startService(Intent), may be null
     * @param flags   Additional data about this start request
     * @param startId A unique integer representing this specific request to start
     *
     * @return The value returned by {@link IntentService#onStartCommand(Intent, int, int)}
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.example.audioapp.Audioplayer_1581867202_cd5fa2189b.PlaylistManager.action.CANCEL".equals(
                    intent.getAction())) {
                // The worker thread reads this flag only at its cancellation checks, so work
                // already inside read or expand stops only if the loader or expander honours its
                // own cancel state.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // don't wait, just die!
                stopSelf();
            }
        }

        // The CANCEL intent is still queued. onHandleIntent ignores it if it ever gets there.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so read time does not count toward the
                // playlist's age.
                final long dateTime = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long diff = dateTime - loader.lastModified;

                    // a playlist older than maxAgeMilliseconds is stale; a non-positive maximum accepts any age
                    if ((maxAgeMilliseconds <= 0) || ((diff >= 0) && (diff <= maxAgeMilliseconds))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Repeated here because the save-after-expand path arrives with status EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader. onDestroy leaves it running while the status is SAVING,
            // so a stop does not cut a write short.
            loader = new Playlist.PlaylistLoader(playlist);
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
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write is not cancelled on shutdown. Only a pending or running read is marked
        // cancelled.
        if ((status != PlaylistStatus.SAVING) && ((loader != null) &&
                (loader.isPending() || loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        // The field feeds this service's broadcasts, while the persisted copy feeds the static
        // status queries.
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.example.audioapp.Audioplayer_1581867202_cd5fa2189b.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());

                // commit() writes synchronously, so the new status is stored before the broadcast
                // that usually follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(
                "com.example.audioapp.Audioplayer_1581867202_cd5fa2189b.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so setStatus must be called before this method for
        // the extra to be correct.
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        // tell the world we loaded the playlist
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(
                    "com.example.audioapp.Audioplayer_1581867202_cd5fa2189b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Updated before sending, so receivers that call getCurrentPlaylist see the newly
            // loaded playlist.
            currentPlaylist = playlist;
            intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        // tell the world we failed to load any playlist
        final Intent intent = new Intent();
        intent.setAction(
                "com.example.audioapp.Audioplayer_1581867202_cd5fa2189b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers distinguish STALE, NOT_FOUND and ERROR_LOADING through this extra.
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        // tell the world we saved the playlist
        final Intent intent = new Intent();
        intent.setAction(
                "com.example.audioapp.Audioplayer_1581867202_cd5fa2189b.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries only the file name, with no status or playlist ID.
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        // tell the world we created the expanded playlist
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(
                    "com.example.audioapp.Audioplayer_1581867202_cd5fa2189b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the unexpanded playlist, so a later SAVE request writes the expanded one.
            currentPlaylist = playlist;
            intent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}

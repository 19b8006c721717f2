/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions and extras are built from fixed
 * prefixes. Each request moves a status value through setStatus, which keeps it in a field and
 * also commits it to private shared preferences, so static helpers such as isLoadingOrExpanding
 * can read it through any ContextWrapper. A successful load or expand stores its result in the
 * static currentPlaylist, which later expand and save requests read as their source. Cancel
 * requests are handled in onStartCommand rather than in the queue: they set a flag and cancel the
 * live loader or expander, and the worker checks for this once its current step returns.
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

public class Audioplayer_1581867051_767bd3501f_PlaylistManager extends IntentService {

    /**
     * Besides the action strings, this prefix plus "PlaylistManager" names the shared-preferences
     * file, so changing it hides any status stored under the old name from getStatus.
     */
    private static final String ACTION_PREFIX = "com.example.player.Audioplayer_1581867051_767bd3501f.";
    private static final String EXTRA_PREFIX = "com.example.player.";

    /**
     * ACTION_PREFIX is a compile-time constant, so it is already set when the static fields below
     * call this during class initialization; the load action, for example, becomes ACTION_PREFIX +
     * "PlaylistManager.action.LOAD".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + "PlaylistManager.";
    }

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives each service instance; it is written by broadcastLoadedPlaylist and
     * broadcastExpandedPlaylist and read as the source by expand and save requests.
     */
    private static Playlist currentPlaylist = null;

    /**
     * onStartCommand runs on the main thread while onHandleIntent runs on the worker thread, so
     * volatile lets the cancel path see the loader or expander the worker has just created.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Set to true only by a cancel request and never reset in this class, so it stays set for the
     * rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Starts as UNKNOWN in each new instance, even if the persisted copy holds a later value from
     * an earlier instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1581867051_767bd3501f_PlaylistManager() {
        super("Audioplayer_1581867051_767bd3501f_PlaylistManager");
    }

    /**
     * Receivers can tell error kinds apart by the status name; filename and id are added only when
     * known, and broadcastManager must already have been set by onCreate.
     */
    private void broadcastError(String playlistFilename, String id) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null)
            localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        if (id != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(EXTRA_FILENAME, playlistFilename);

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The field is updated before the preferences are written, because the broadcasts read the
     * field, not the stored copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * Reads the same preferences file that putStatus writes and returns UNKNOWN when no status has
     * been stored yet; values round-trip because putStatus stores name().
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX +
                "PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * commit() writes synchronously on the calling worker thread, so a getStatus call made after
     * it returns sees the new value.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX +
                "PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Like its neighbours, this reads the persisted status, so callers such as an activity can
     * query it without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While saving, the loader is the one writing the file, so it is not marked cancelled; an
     * expander in progress is cancelled in every state.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService delivers one intent at a time on a single worker thread, so the status changes
     * of two requests never interleave.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Audioplayer_1581867051_767bd3501f_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so listeners see it even for a
                // request that is then rejected.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum playlist age: one day
                final long maxTrackAge = intent.getLongExtra(
                		EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets the status itself and returns null for cancelled, failed,
                // stale or missing files.
                Playlist playlist = loadPlaylist(filename, maxTrackAge);

                // Checked after loading, so a cancel that arrives during the read overrides
                // whatever status loadPlaylist set.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                		(expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                        	broadcastLoadedPlaylist(filename, playlist);
                        }
                    } else {
                        // Reached for stale, missing or failed loads. The broadcast carries
                        // whatever status loadPlaylist left.
                        broadcastLoadedNoPlaylist(filename);
                    }
                }
            } else if (Audioplayer_1581867051_767bd3501f_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static playlist is read once, so a later change to currentPlaylist does not
                // affect this request.
                Playlist srcPlaylist = currentPlaylist;
                Playlist ePlaylist = null;
                String playlistId = null;

                if (srcPlaylist != null) {
                    playlistId = srcPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each resource id defaults to 0 when the extra is absent; the caller supplies all
                // four arrays for expand().
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test when the extra is true, and then
                // savePlaylist ends in ERROR_SAVING.
                final boolean saveAfterExpanding = (
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                
                // Checked before any resources are read, so a cancel that is already pending skips
                // the expansion work entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylist.id);
                    return;
                } else if (srcPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);

                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Metadata is copied before expand() so the expanded playlist keeps the
                            // source's description, genre, creator and language.
                            expander.description = srcPlaylist.description;
                            expander.genre = srcPlaylist.genre;
                            expander.creator = srcPlaylist.creator;
                            expander.language = srcPlaylist.language;

                            ePlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }

                // Catches a cancel from onStartCommand that arrived while expand() was running,
                // and reports it instead of the result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (ePlaylist != null) {
                        // The order is status, then AudioService, then the broadcast that also
                        // replaces currentPlaylist, and only then the optional save, which moves
                        // the status on to SAVING and SAVED or to ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(ePlaylist);
                        broadcastExpandedPlaylist(ePlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(ePlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (Audioplayer_1581867051_767bd3501f_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves the static current playlist; a null playlist, or a null or empty filename,
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (Audioplayer_1581867051_767bd3501f_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, so it can cancel a request
        // the worker is already handling; the intent is still passed to super, and onHandleIntent
        // has no work for it.
        if (intent != null) {
            if (Audioplayer_1581867051_767bd3501f_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds an explicit intent aimed at this service; a max age of 0 means the file is accepted
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent loadIntent = new Intent(ACTION_LOAD, null,
    			context, Audioplayer_1581867051_767bd3501f_PlaylistManager.class);
    	loadIntent.putExtra(EXTRA_FILENAME, filename);
        // a maximum age of 0 disables the staleness check
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return loadIntent;
   }

    /**
     * A new loader replaces the field on each call, so a cancel always reaches the read in
     * progress. Example: with a max age of 86400000, a start time of 100000000 and lastModified of
     * 20000000, the age is 80000000 and the file is FRESH; a lastModified in the future gives a
     * negative age and STALE.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxPlaylistAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The start time is taken before read(), so the time spent reading does not count
                // toward the playlist's age.
                final long loadStartTimeMillis = System.currentTimeMillis();
                loader.read(this, playlistFilename);

                // A cancelled read leaves the status at LOADING, and onHandleIntent then sets
                // CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    // a cancelled fetch leaves the status as it is
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long playlistAgeMillis = loadStartTimeMillis -
                    		loader.lastModified;
                    if (maxPlaylistAgeMillis > 0 && (playlistAgeMillis  < 0 ||
                            playlistAgeMillis  > maxPlaylistAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * error starts true, so a null playlist or a null or empty filename skips the write and falls
     * through to ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        boolean error = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            error = false;
            setStatus(PlaylistStatus.SAVING);
            // The loader is replaced by one that wraps the playlist to write, which onDestroy does
            // not cancel while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
    
            if (loader != null) {
                try {
                    error = false;
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (final IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * currentPlaylist is set before the broadcast goes out, so a receiver calling
     * getCurrentPlaylist sees the new playlist.
     */
    private void broadcastLoadedPlaylist(String playlistFilename, Playlist playlist) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        setCurrentPlaylist(playlist);

        localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The status extra tells why there is no playlist, for example STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private void broadcastLoadedNoPlaylist(String playlistFilename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, playlistFilename);

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Carries only the playlist id and no filename; currentPlaylist is set first for the same
     * reason as in broadcastLoadedPlaylist.
     */
    private void broadcastExpandedPlaylist(Playlist playlist) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        setCurrentPlaylist(playlist);

        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(localIntent);
    }
}

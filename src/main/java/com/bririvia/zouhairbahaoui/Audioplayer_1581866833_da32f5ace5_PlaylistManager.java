/*
 * Runs playlist work off the main thread as an IntentService: it loads a playlist file, expands
 * the loaded playlist from string-array resources and saves it to a file, each chosen by the
 * Intent action. Results go out as local broadcasts carrying a filename, a playlist id or a status
 * name. Every status change is also written to private SharedPreferences, so static helpers can
 * read it from any ContextWrapper. The current playlist sits in a static field that expand and
 * save both read, so a load or setPlaylist must come first. A cancel request arrives through
 * onStartCommand on the main thread and is seen by the worker thread through volatile fields.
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

public class Audioplayer_1581866833_da32f5ace5_PlaylistManager extends IntentService
{
    /**
     * Extra keys use a different prefix from the action, broadcast and preference names, so
     * getPrefix does not cover them.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILENAME = "com.example.audioapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.example.audioapp.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Of the four actions, LOAD, EXPAND and SAVE do work in onHandleIntent, while CANCEL is acted
     * on in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.example.audioapp.Audioplayer_1581866833_da32f5ace5.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.audioapp.Audioplayer_1581866833_da32f5ace5.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.audioapp.Audioplayer_1581866833_da32f5ace5.PlaylistManager.action.SAVE";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in the same process get
     * these.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.audioapp.Audioplayer_1581866833_da32f5ace5.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.audioapp.Audioplayer_1581866833_da32f5ace5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.example.audioapp.Audioplayer_1581866833_da32f5ace5.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.audioapp.Audioplayer_1581866833_da32f5ace5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.audioapp.Audioplayer_1581866833_da32f5ace5.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_CANCEL = "com.example.audioapp.Audioplayer_1581866833_da32f5ace5.PlaylistManager.action.CANCEL";
    private static final String PREFS_NAME = "com.example.audioapp.Audioplayer_1581866833_da32f5ace5.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Set in onCreate; every broadcast goes through it, so no send may happen before onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, which is why it
     * is volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    /**
     * Static, so it outlives a service instance and is shared with callers through getPlaylist and
     * setPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Kept as fields so onStartCommand and onDestroy can reach the job running on the worker
     * thread and cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Writes the playlist through a PlaylistLoader, then sets SAVED and broadcasts the filename. A
     * null playlist, a null or empty name, or an IOException ends in ERROR_SAVING plus an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            // sendError reads the status, so setStatus must run first; a null filename is simply
            // left out of the broadcast.
            this.sendError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null)
        {
            return;
        }

        try
        {
            this.loader.write(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.sendPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.sendError(filename, null);
        }
    }

    private void sendPlaylistSaved(String playlistFileName)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, playlistFileName);

        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after setStatus returns
     * already sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString(key, value.name());
                ed.commit();
            }
        }
    }

    /**
     * The name passed to super names the IntentService worker thread. UNKNOWN is kept only in
     * memory here and is not written to preferences until the first setStatus.
     */
    public Audioplayer_1581866833_da32f5ace5_PlaylistManager()
    {
        super(Audioplayer_1581866833_da32f5ace5_PlaylistManager.class.getSimpleName());
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns UNKNOWN until a status has been stored. Only saveStatus writes this key, always with
     * an enum constant's name, so valueOf can map it back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS)))
        {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so a load started with this
     * intent accepts a file of any age.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1581866833_da32f5ace5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Shared by every action name, broadcast name and the preferences file name, though not by the
     * extra keys.
     */
    public static String getPrefix()
    {
        return "com.example.audioapp.Audioplayer_1581866833_da32f5ace5.PlaylistManager.";
    }

    static void setPlaylist(Playlist playlist)
    {
        Audioplayer_1581866833_da32f5ace5_PlaylistManager.loadedPlaylist = playlist;
    }

    static Playlist getPlaylist()
    {
        return Audioplayer_1581866833_da32f5ace5_PlaylistManager.loadedPlaylist;
    }

    /**
     * These three checks read the stored status, not the instance field, so they work from any
     * component without a handle on the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (Audioplayer_1581866833_da32f5ace5_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = Audioplayer_1581866833_da32f5ace5_PlaylistManager.getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = Audioplayer_1581866833_da32f5ace5_PlaylistManager.getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Keeps the in-memory field, used in broadcasts, and the stored copy in step.
     */
    private void setStatus(PlaylistStatus value)
    {
        this.status = value;
        this.saveStatus(PREF_STATUS, value);
    }

    /**
     * Always includes the current status name; the filename and playlist id are added only when
     * they are not null.
     */
    private void sendError(String playlistFileName, String playlistId)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, this.status.name());

        if (playlistFileName != null)
        {
            i.putExtra(EXTRA_FILENAME, playlistFileName);
        }

        if (playlistId != null)
        {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Reads the file, rejects it when it is too old, otherwise builds the playlist, sets FRESH and
     * tells AudioService. Any other outcome returns null with the reason left in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader == null)
        {
            return null;
        }

        Playlist pl = null;

        try
        {
            // The time is taken before the read, so the age is measured from the start of the
            // load.
            long now = System.currentTimeMillis();
            this.loader.read(this, filename);
            // A cancelled open returns without touching the status, so it stays LOADING.
            if (this.loader.isCancelled() || this.loader.isFailed())
            {
                if (this.loader.isFailed())
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return pl;
            }

            long fileAgeMilliSecs = now - this.loader.lastModified;
            // With a positive limit, a file is stale when it is too old or dated in the future.
            // For example, now 10000, lastModified 4000 and a limit of 5000 give an age of 6000,
            // so the status becomes STALE.
            if ((maxAgeMilliSecs > 0) && ((fileAgeMilliSecs < 0) || (fileAgeMilliSecs > maxAgeMilliSecs)))
            {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }

            pl = this.loader.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(pl);
        }
        catch (FileNotFoundException e)
        {
            // Caught before IOException because FileNotFoundException is its subclass, so a
            // missing file gets NOT_FOUND rather than ERROR_LOADING.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return pl;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left alone, so destroying the service does not mark a write
        // in progress as cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
        {
            this.loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
        }

        if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            this.setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An intent without this extra gets 86400000 ms, that is 24 hours, while
            // createLoadIntent sets it to 0, meaning no limit.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if ((filename == null) || ("".equals(filename)))
            {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.sendError(filename, null);
                return;
            }

            Playlist pl = this.loadPlaylist(filename, maxAge);
            // Runs after loadPlaylist, so cancellation overrides whatever status the load left. A
            // cancelled read that stayed LOADING becomes CANCELLED_LOADING here.
            if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
            {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.sendError(filename, null);
                return;
            }

            // The status in the broadcast tells why: STALE, NOT_FOUND or ERROR_LOADING.
            if (pl == null)
            {
                Intent doneIntent = new Intent();
                doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                doneIntent.putExtra(EXTRA_STATUS, this.status.name());
                doneIntent.putExtra(EXTRA_FILENAME, filename);

                this.broadcastManager.sendBroadcast(doneIntent);
                return;
            }

            if (pl != null)
            {
                Intent doneIntent = new Intent();
                doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // The playlist is stored before the broadcast goes out, so a receiver calling
                // getPlaylist gets the new one.
                Audioplayer_1581866833_da32f5ace5_PlaylistManager.loadedPlaylist = pl;

                doneIntent.putExtra(EXTRA_FILENAME, filename);
                doneIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

                this.broadcastManager.sendBroadcast(doneIntent);
            }
            return;
        }

        if (ACTION_EXPAND.equals(action))
        {
            this.setStatus(PlaylistStatus.EXPANDING);

            // Expansion starts from whatever was last loaded, expanded or set; with none, it fails
            // at once with ERROR_EXPANDING.
            Playlist pl = Audioplayer_1581866833_da32f5ace5_PlaylistManager.loadedPlaylist;
            if (pl == null)
            {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.sendError(null, null);
                return;
            }

            final String playlistId = pl.id;
            Playlist expandedPlaylist = null;
            String[] files = null;
            String[] titles = null;
            String[] descriptions = null;
            String[] types = null;
            final String filename;
            boolean saveAfterExpanding = false;

            // Each ID defaults to 0 when absent, and getStringArray throws NotFoundException for
            // an ID that names no resource, so callers must supply all four.
            final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving is requested only when the filename is not empty. A null filename still
            // reaches savePlaylist, which turns it into ERROR_SAVING.
            if (!("".equals(filename)))
            {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            // Catches a cancel that arrived before expansion began; the error broadcast carries
            // the playlist id, not a filename.
            if (this.cancelled)
            {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.sendError(null, pl.id);
                return;
            }
            else
            {
                final Resources resources = this.getResources();
                if ((pl != null) && (resources != null))
                {
                    this.expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                    if (this.expander != null)
                    {
                        files = resources.getStringArray(filesResID);
                        titles = resources.getStringArray(titlesResID);
                        descriptions = resources.getStringArray(descriptionsResID);
                        types = resources.getStringArray(trackTypesResID);

                        // The loaded playlist's description, creator, cover art and genre are
                        // copied onto the expander before expand runs.
                        this.expander.description = pl.description;
                        this.expander.creator = pl.creator;
                        this.expander.coverArt = pl.coverArt;
                        this.expander.genre = pl.genre;

                        expandedPlaylist = this.expander.expand(files, titles, descriptions, types).getPlaylist();
                    }
                }
            }

            // Checked before the null test, so a cancelled expansion reports CANCELLED_EXPANDING
            // rather than ERROR_EXPANDING.
            if ((this.expander != null) && (this.expander.isCancelled()))
            {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.sendError(null, playlistId);
                return;
            }

            if (expandedPlaylist == null)
            {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.sendError(null, playlistId);
                return;
            }

            // AudioService is told before the broadcast goes out, and the expanded playlist
            // replaces the loaded one for later expand and save requests.
            this.setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null)
            {
                Intent doneIntent = new Intent();
                doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

                Audioplayer_1581866833_da32f5ace5_PlaylistManager.loadedPlaylist = expandedPlaylist;

                doneIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                this.broadcastManager.sendBroadcast(doneIntent);
            }

            // Saving comes after the EXPANDED broadcast, so receivers hear of the expansion first
            // and of the save or save error afterwards.
            if (saveAfterExpanding)
            {
                this.savePlaylist(expandedPlaylist, filename);
            }
            return;
        }

        if (ACTION_SAVE.equals(action))
        {
            // savePlaylist sets this again or replaces it with ERROR_SAVING; saving uses the
            // static playlist, so it needs an earlier load, expand or setPlaylist.
            this.setStatus(PlaylistStatus.SAVING);

            this.savePlaylist(Audioplayer_1581866833_da32f5ace5_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }

        // The cancel itself was handled in onStartCommand; by the time this queued intent runs
        // there is nothing left to do.
        if (ACTION_CANCEL.equals(action))
        {
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;

                if (this.loader != null)
                {
                    // Marks the loader's state directly as CANCELLED, which loadPlaylist and the
                    // LOAD branch test through isCancelled.
                    this.loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                }

                if (this.expander != null)
                {
                    this.expander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy and its own cancel checks on
                // the loader and expander.
                this.stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}

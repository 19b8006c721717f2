/*
 * Runs playlist load, expand and save requests on the single worker thread of an IntentService,
 * one request at a time in arrival order. Each request moves a status through values such as
 * LOADING, EXPANDING and SAVING and then an outcome; setStatus keeps it both in a field and in
 * SharedPreferences, so static helpers can read it from other components. Results go out as local
 * broadcasts, and the resulting playlist is held in a static field that receivers read through
 * getCurrentPlaylist. Expand and save work on that stored playlist, so a load or
 * setCurrentPlaylist must come first. A cancel request is acted on in onStartCommand, which flags
 * the running loader or expander and stops the service.
 */
package com.bririvia.zouhairbahaoui;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581866772_036cb93be4_PlaylistManager extends IntentService {

	/**
	 * Name of the SharedPreferences file that holds the last status, under STATUS_KEY, as the enum
	 * constant's name.
	 */
	private static final String STATUS_PREFS = "com.example.audioapp.Audioplayer_1581866772_036cb93be4.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_PREFIX = "com.example.audioapp.Audioplayer_1581866772_036cb93be4.PlaylistManager.";
	/**
	 * Extras use a shorter prefix than actions and broadcasts, so extra keys do not start with
	 * ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.example.audioapp.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Public broadcast actions that receivers filter on; they are sent through
	 * LocalBroadcastManager, so they stay inside the app process.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Set in onCreate, which runs before any intent is handled, so every broadcast method can use
	 * it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read by broadcastError and onDestroy; volatile so other
	 * threads see the latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        /**
         * Reused for both reading and writing: loadPlaylist stores a reader here and savePlaylist
         * a writer, so cancelling it in onStartCommand affects whichever ran last.
         */
        private volatile Playlist.PlaylistLoader loader;
        private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives one service instance and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a cancel request in onStartCommand; onHandleIntent checks it after loading and
	 * before expanding.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1581866772_036cb93be4_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1581866772_036cb93be4_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581866772_036cb93be4_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, since that check runs only
		// when maxAgeMillis > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null if the file is cancelled, invalid, stale, missing or unreadable. The status is
	 * set to match, except for cancelled files, which keep the caller's LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the age is measured from the start of the
                // request, not from when the read ends.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.lastModified;
                    // A negative age means the file's timestamp is later than now, and that counts
                    // as stale too. Example: maxAgeMillis 86,400,000 and a file written 90,000,000
                    // ms ago gives age 90,000,000, which is over the limit, so the result is STALE
                    // and null.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent checks
                    // for cancellation.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch  (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch  (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Gets the current state of the playlist manager service. This checks the
     * last state it was in and thus may be out of date.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the value that saveStatus wrote with commit. A stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

	/**
	 * Exposes the prefix that all actions and broadcast names share.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Installs a playlist for later EXPAND and SAVE requests, which read only this field.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// The loader field is replaced by a writer for this playlist, which is why onDestroy
		// leaves the loader alone while the status is SAVING.
		setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// SAVED is stored before the broadcast goes out, so a receiver that calls getStatus
			// sees the final state.
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is written synchronously with commit, so static readers on other threads see
		// it once this returns.
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name, so receivers can tell which failure or cancellation
		// happened; filename and playlist id are added only when known.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Access here is not thread-safe and can produce whacky results if the
	 * background service is running.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand can end
		// with a save.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Loader and expander are only flagged as cancelled, not stopped; the running code has to
		// see the flag itself.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status is set before any work, so isLoading reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
				// expander is the one left by the latest expand request, if any, so its cancelled
				// state is checked here as well.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
                if(playlist != null) {
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent
                                .setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so a receiver can fetch the
                        // playlist through getCurrentPlaylist as soon as it gets the id.
                        Audioplayer_1581866772_036cb93be4_PlaylistManager.currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    return;
                }
				// EXTRA_STATUS tells why: STALE, NOT_FOUND or ERROR_LOADING.
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_STATUS, status.name());
				localIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(localIntent);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a current playlist from an earlier load or setCurrentPlaylist;
                // without one the request fails with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfter = false;
                String filenameEx = null;
                String playlistId = null;
                Playlist playlist = Audioplayer_1581866772_036cb93be4_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(filenameEx, playlistId);
                    return;
                }
                playlistId = playlist.id;
                // Each of these ids must name a string array resource, since all four are passed
                // to getStringArray below.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filenameEx = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off, but a null one passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                saveAfter = !"".equals(filenameEx)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist =  null;
                    return;
                } else {
                    if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Add the current metadata to the new playlist
                                expander.description = playlist.description;
                                expander.album = playlist.album;
                                expander.artist = playlist.artist;
                                expander.coverArt = playlist.coverArt;
                                // The expander builds a new playlist with the same id and name,
                                // replacing the local reference to the old one.
                                playlist  = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            } else {
                                playlist =  null;
                            }
                        } else {
                            playlist =  null;
                        }
                    } else {
                        playlist =  null;
                    }
                }
                // A cancel that comes during expand() flags the expander, so this check takes
                // priority over a non-null result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Allow client to get the playlist directly
                            Audioplayer_1581866772_036cb93be4_PlaylistManager.currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(playlist, filenameEx);
                        }
                    }
                }
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current, whether it came from a load, an expand or
				// setCurrentPlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audioplayer_1581866772_036cb93be4_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here: onStartCommand has already acted on the cancel before this
				// intent reached the worker.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread, while a request may still be running on the worker, so
            // the flags take effect during the current work, not after it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled =  true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
		// Every intent, including a cancel, is still passed on to be queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}

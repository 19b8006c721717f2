/*
 * Background service that loads, expands and saves one shared playlist and reports each outcome
 * through local broadcasts. Work intents run one at a time in onHandleIntent on the IntentService
 * worker thread. A CANCEL is acted on at once in onStartCommand on the main thread, by flagging
 * the service and cancelling the live loader or expander, which is why those fields are volatile.
 * The static currentPlaylist passes the playlist between steps: LOAD sets it, EXPAND reads and
 * replaces it, and SAVE writes it out. Every status change is also written to shared preferences,
 * so the static getters report progress without a service instance.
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

public class Audioplayer_1581865545_777ff4f829_PlaylistManager extends IntentService {
	
	/**
	 * Replaced by each load or save; onStartCommand and onDestroy read it from the main thread to
	 * cancel the running read or write.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL in onStartCommand, which also stops the service; checked after loading
	 * and before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirror of the status last persisted under STATUS; the error and not-loaded broadcasts send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;



	/**
	 * Static, so it outlives a single service instance within the process; it is the playlist
	 * EXPAND and SAVE act on.
	 */
	private static Playlist currentPlaylist;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.example.audioapp.Audioplayer_1581865545_777ff4f829.PlaylistManager.action.LOAD", null, context, Audioplayer_1581865545_777ff4f829_PlaylistManager.class);
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist, so any file that reads without
		// failing is used.
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null unless the file is fresh. Status ends as FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING. If the loader reports cancelled, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		PlaylistStatus newStatus;
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the read so the file age is measured from when loading began, not
				// when it ended.
				long loadStart = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// check file age
					boolean fresh = true;
					long fileAgeMillis = loadStart - playlistLoader.lastModified;
					// Example with the 24-hour default of 86,400,000 ms: a file last modified 25
					// hours before loadStart is 90,000,000 ms old and so STALE. A negative age,
					// meaning a modification time after loadStart, is also stale.
					if (maxAgeMillisecs > 0L && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillisecs)) {
						fresh = false;
					}
					if (fresh) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// When the read was cancelled this returns null with no status change, and
				// onHandleIntent then sets CANCELLED_LOADING.
				return playlist;
			}
			catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				newStatus = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}
			// Only the two exception paths reach this call.
			setStatus(newStatus);
		}
		return playlist;
	}

	public Audioplayer_1581865545_777ff4f829_PlaylistManager() {
		super("Audioplayer_1581865545_777ff4f829_PlaylistManager");
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// A missing key gives UNKNOWN. saveStatus stores name(), which valueOf maps back; a string
		// that is not a constant name would make valueOf throw IllegalArgumentException.
		SharedPreferences shared = context.getSharedPreferences("com.example.audioapp.Audioplayer_1581865545_777ff4f829.PlaylistManager", MODE_PRIVATE);
		if (shared != null) {
			if (shared.contains("STATUS")) {
				String statusString = shared.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}
	
	/**
	 * Shared start of the action and broadcast strings used here, for callers building intents or
	 * intent filters.
	 */
	public static String getActionPrefix() {
		return "com.example.audioapp.Audioplayer_1581865545_777ff4f829.PlaylistManager.";
	}

	/**
	 * Lets other code choose the playlist that the next EXPAND or SAVE intent works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1581865545_777ff4f829_PlaylistManager.currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before onHandleIntent runs,
		// which the service lifecycle ensures.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed, while a load is
		// cancelled; the expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED; // cancel the running read or write
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.example.audioapp.Audioplayer_1581865545_777ff4f829.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
				// Without the extra, the default is 24 hours, which is 86,400,000 ms.
				final long loadExistingPlaylistMaxAgeMillisecs = intent.getLongExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, loadExistingPlaylistMaxAgeMillisecs);
					// A cancel may show up in three ways: the flag from onStartCommand, the
					// loader's own state, or the expander's state. Any of them wins over a loaded
					// playlist.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.example.audioapp.Audioplayer_1581865545_777ff4f829.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers that call
							// getCurrentPlaylist get this playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.example.audioapp.Audioplayer_1581865545_777ff4f829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// A missing or empty filename is reported as ERROR_LOADING, not NOT_FOUND.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			}
			else if ("com.example.audioapp.Audioplayer_1581865545_777ff4f829.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Comes from a previous LOAD or setCurrentPlaylist. Without one, the expand fails
				// at once with ERROR_EXPANDING and an error broadcast carrying no filename or id.
				final Playlist playlistNeedingExpanding = currentPlaylist;
				Playlist playlist = null;
				if (playlistNeedingExpanding != null) {
					final String srcPlaylistId = playlistNeedingExpanding.id;
					// Each of these four extras must name a string-array resource: getStringArray
					// with the default 0 throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
					boolean shouldSaveAfterExpanding = false;
					// An empty filename turns saving off; a null one still reads the flag, and
					// savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						shouldSaveAfterExpanding = intent.getBooleanExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}


					// Catches a cancel that arrived before expanding starts; one that arrives
					// during expand shows up through isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistNeedingExpanding.id);
						return;
					}
					else {
						if (playlistNeedingExpanding != null) {
							final Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(playlistNeedingExpanding.id, playlistNeedingExpanding.name);
								if (playlistExpander != null) {

									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The expander is built from id and name only, so the other
									// playlist properties are copied across before expanding.
									playlistExpander.artist = playlistNeedingExpanding.artist;
									playlistExpander.coverArt = playlistNeedingExpanding.coverArt;
									playlistExpander.album = playlistNeedingExpanding.album;
									playlistExpander.genre = playlistNeedingExpanding.genre;
									playlist = playlistExpander.expand(files, titles, descriptions, trackTypes)
									.getPlaylist();
								}
							}
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, srcPlaylistId);
					}
					else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// The service, currentPlaylist and the broadcast get the expanded one.
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null) {

								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.example.audioapp.Audioplayer_1581865545_777ff4f829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);

							}

							// Saving runs after the EXPANDED broadcast and moves the status on to
							// SAVING, then to SAVED or ERROR_SAVING.
							if (shouldSaveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, srcPlaylistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if ("com.example.audioapp.Audioplayer_1581865545_777ff4f829.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
				// savePlaylist reports ERROR_SAVING if no playlist is current or the filename is
				// missing or empty.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.example.audioapp.Audioplayer_1581865545_777ff4f829.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing to do here, cancelling is handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filname) {
		if (playlist != null && filname != null && !"".equals(filname)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field so that a CANCEL targets this write; onDestroy also
			// targets it unless the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.write(this, filname);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSavedBroadcast(filname);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments and on IOException; the error broadcast carries the
		// filename only when it is not null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filname, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread as soon as the intent
			// arrives, while onHandleIntent would only see it after the current work finishes.
			if ("com.example.audioapp.Audioplayer_1581865545_777ff4f829.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				// stop running tasks
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED; // cancel the running read or write
				}
				if (playlistExpander != null) {
					playlistExpander.cancel(); // cancel running tasks
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences shared = getSharedPreferences("com.example.audioapp.Audioplayer_1581865545_777ff4f829.PlaylistManager", MODE_PRIVATE);
		if (shared != null) {
			SharedPreferences.Editor editor = shared.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the static getters see the new status once
				// setStatus returns.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These read the status from shared preferences, so any component can call them and gets the
	 * last status the service saved.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void sendPlaylistSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.audioapp.Audioplayer_1581865545_777ff4f829.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.audioapp.Audioplayer_1581865545_777ff4f829.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which step failed or was cancelled; filename and id are
		// added only when known.
		broadcastIntent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
}

/*
 * IntentService that loads, expands and saves one shared playlist on its worker thread and reports
 * each outcome through local broadcasts. onHandleIntent dispatches on ACTION_LOAD, ACTION_EXPAND
 * and ACTION_SAVE, and every step passes through setStatus, which updates the in-memory status and
 * commits it to private SharedPreferences so static helpers like getStatus and
 * isLoadingOrExpanding can read it from any ContextWrapper. The playlist itself lives in the
 * static loadedPlaylist: a load sets it, an expand reads it, replaces it and may save it, and a
 * save writes it out. ACTION_CANCEL is acted on in onStartCommand on the main thread, which sets
 * the cancelled flag and marks the current loader and expander cancelled for the worker to notice.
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

public class PlaylistManager extends IntentService {
	/**
	 * Actions are matched with equals, so senders and receivers must use these exact constants;
	 * PREFERENCES_NAME names the preferences file holding the persisted status.
	 */
	public static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT",
			BROADCAST_ERROR = "com.example.audioplayer.Audioplayer_1581866892_4fab6bcf10.PlaylistManager.broadcast.ERROR",
			BROADCAST_PLAYLIST_EXPANDED = "com.example.audioplayer.Audioplayer_1581866892_4fab6bcf10.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_LOADED = "com.example.audioplayer.Audioplayer_1581866892_4fab6bcf10.PlaylistManager.broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = "com.example.audioplayer.Audioplayer_1581866892_4fab6bcf10.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_SAVED = "com.example.audioplayer.Audioplayer_1581866892_4fab6bcf10.PlaylistManager.broadcast.PLAYLIST_SAVED",
			ACTION_CANCEL = "com.example.audioplayer.Audioplayer_1581866892_4fab6bcf10.PlaylistManager.action.CANCEL",
			ACTION_EXPAND = "com.example.audioplayer.Audioplayer_1581866892_4fab6bcf10.PlaylistManager.action.EXPAND",
			ACTION_LOAD = "com.example.audioplayer.Audioplayer_1581866892_4fab6bcf10.PlaylistManager.action.LOAD",
			ACTION_SAVE = "com.example.audioplayer.Audioplayer_1581866892_4fab6bcf10.PlaylistManager.action.SAVE",
			EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_FILENAME = "com.example.audioplayer.PlaylistManager.extra.FILENAME",
			EXTRA_FILES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_MAX_AGE_MILLISECS = "com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_PLAYLIST_ID = "com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			EXTRA_STATUS = "com.example.audioplayer.PlaylistManager.extra.STATUS",
			EXTRA_TITLES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			PREFERENCES_NAME = "com.example.audioplayer.Audioplayer_1581866892_4fab6bcf10.PlaylistManager",
			PREFERENCE_STATUS = "STATUS";
	
	/**
	 * Written by onStartCommand on the main thread and read by the worker, hence volatile; no
	 * method here clears it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate; every broadcast goes through it, so no broadcast may happen before
	 * onCreate.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Replaced for each expansion and kept so onStartCommand and onDestroy can cancel a run in
	 * progress.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Replaced for each load and each save, and kept for the same cancellation paths as the
	 * expander.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Mirrors the last value passed to setStatus; error and NOT_LOADED broadcasts copy its name
	 * into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance, which IntentService stops once its queue is
	 * empty, and stays readable through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	
	/**
	 * Creates an intent for loading a new playlist
	 */
	static Intent createLoadIntent(Context context, String file){
		Intent intent = new Intent(ACTION_LOAD, null, context,
			PlaylistManager.class);
		
		intent.putExtra(PlaylistManager.EXTRA_FILENAME, file);
		// A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
		// used when this extra is absent.
		intent.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	

	public PlaylistManager() {
		// The name given to the IntentService constructor names its worker thread.
		super("Audioplayer_1581866892_4fab6bcf10_PlaylistManager");
	}

	
	/**
	 * Loads a playlist from a given file
	 * 
	 * @param file The file to load a playlist from
	 * @param maxAge The maximum age, in milliseconds, for the file
	 * @return The Playlist that was loaded from the file, or null
	 */
	private Playlist loadPlaylist(String file, long maxAge){
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null){
			try{
				// The clock is read before the file, and loader.lastModified is compared against
				// that moment below.
				long now = System.currentTimeMillis();
				
				// A FileNotFoundException sets NOT_FOUND and any other IOException sets
				// ERROR_LOADING; a cancelled but not failed read sets no status here, leaving
				// LOADING for onHandleIntent to replace with CANCELLED_LOADING.
				loader.read(this, file);
				
				// Only load the playlist if it's not in an error state
				if(!loader.isCancelled() && !loader.isFailed()){
					long lastModifiedMillisecs = loader.lastModified;
					long fileAge = now - lastModifiedMillisecs;
					
					// Only check for staleness if a positive maximum age was passed
					if(maxAge > 0){
						// For example, with maxAge 86400000 and lastModified 90000000 ms before
						// now, the age 90000000 exceeds maxAge, so STALE is stored and null
						// returned; a lastModified later than now gives a negative age and is
						// stale too.
						if((fileAge < 0) || (fileAge > maxAge)){// Playlist is stale
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					
					playlist = loader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService hears about the playlist before onHandleIntent stores it in
					// loadedPlaylist and broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}else if(loader.isFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}catch(FileNotFoundException fnfe){
				setStatus(PlaylistStatus.NOT_FOUND);
			}catch(IOException ioe){
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}


	/**
	 * Determines the last known status of the PlaylistManager
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper){
		// UNKNOWN is returned when nothing is stored; a stored string that is not a PlaylistStatus
		// constant name makes valueOf throw IllegalArgumentException.
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if((prefs != null) && prefs.contains(PREFERENCE_STATUS)){
			String statusString = prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());

			retval = PlaylistStatus.valueOf(statusString);
		}
		
		return retval;
	}

	
	public static String getPreferencesName(){
		// Adds a trailing dot, so the result differs from the file name that getStatus and
		// putStatus open.
		return PREFERENCES_NAME + ".";
	}

	
	static void setLoadedPlaylist(Playlist playlist){
		loadedPlaylist = playlist;
	}	


	/**
	 * Saves a playlist to a file
	 * 
	 * @param playlist The playlist to save
	 * @param filename The file to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename){
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING and an error broadcast, as does an IOException from write.
		if((playlist != null) && (filename != null) && !"".equals(filename)){
			try{
				setStatus(PlaylistStatus.SAVING);
				
				// Stored in the field so cancellation can reach it, although onDestroy leaves the
				// loader alone while status is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
				
				if(loader == null){
					return;
				}
				
				loader.write(this, filename);

				// If we get here without an exception, the playlist was saved successfully
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				
				// Returning here keeps the ERROR_SAVING status and error broadcast below from
				// following a successful save.
				return;
			}catch(IOException ioe){
				ioe.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	

	private void setStatus(PlaylistStatus status) {
		// Every status change passes through here so the field and the persisted preference stay
		// in step; commit writes synchronously on the calling thread.
		this.status = status;
		
		putStatus(PREFERENCE_STATUS, status);
	}


	private void broadcastPlaylistSaved(String filename){
		Intent i = new Intent();
		
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(BROADCAST_CATEGORY);
		i.putExtra(EXTRA_FILENAME, filename);
		
		// Sent through LocalBroadcastManager, so only receivers registered in this process get it.
		broadcaster.sendBroadcast(i);
	}


	private void putStatus(String key, PlaylistStatus status){
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null){
				// The enum name is stored and getStatus parses it back with valueOf, so renaming a
				// PlaylistStatus constant leaves older stored values unreadable.
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	
	private void broadcastError(String filename, String playlistId){
		Intent i = new Intent();
		
		i.setAction(BROADCAST_ERROR);
		i.addCategory(BROADCAST_CATEGORY);
		// The current status tells receivers which failure or cancellation happened; filename and
		// playlist ID are added only when non-null.
		i.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null){
			i.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null){
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(i);
	}


	static Playlist getLoadedPlaylist(){
		return loadedPlaylist;
	}
	
	
	static boolean isExpanding(ContextWrapper context){
		// These helpers read the persisted status, so they need no running PlaylistManager, and
		// they report whatever was last stored even after the service has stopped.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}


	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy(){
		if(status != PlaylistStatus.SAVING){// Never interrupt saving
			if(loader != null){
				// Only a loader that is still pending or running is marked cancelled, while the
				// expander below is cancelled whatever the status.
				if(loader.isPending() || loader.isRunning()){
					loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
				}
			}
		}
		
		if(expander != null){
			if(expander.isPending() || expander.isRunning()){
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent){
		// Runs on the single IntentService worker, one intent at a time, so loads, expansions and
		// saves queued to this service run one after another.
		if(intent != null){
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action)){
				// LOADING is stored before the filename is checked, so status readers see the
				// request at once.
				setStatus(PlaylistStatus.LOADING);

				final String file = intent.getStringExtra(EXTRA_FILENAME);

				// Defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if((file == null) || "".equals(file)){
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(file, null);

				}else{					
					// loadPlaylist sets its own status; the branches below only decide which
					// broadcast to send.
					Playlist playlist = loadPlaylist(file, maxAge);

					// If at any point someone signalled that they wanted to cancel, broadcast the
					// CANCELLED_LOADING status and don't bother broadcasting a PLAYLIST_LOADED/NOT_LOADED
					// intent
					if(cancelled ||
							((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(file, null);

					}else{
						// If the playlist was loaded successfully, broadcast its availability.
						if(playlist != null){
							if(playlist != null){
								Intent i = new Intent();

								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(BROADCAST_CATEGORY);

								// Stored before the broadcast so a receiver calling
								// getLoadedPlaylist already sees the new playlist.
								setLoadedPlaylist(playlist);

								i.putExtra(EXTRA_FILENAME, file);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcaster.sendBroadcast(i);
							}

						}else{
							Intent i = new Intent();

							i.setAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(PlaylistManager.BROADCAST_CATEGORY);

							// Carries the status loadPlaylist left behind, e.g. STALE, NOT_FOUND
							// or ERROR_LOADING, so receivers can tell why nothing loaded.
							i.putExtra(PlaylistManager.EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, file);
							
							broadcaster.sendBroadcast(i);
						}
					}
				}

			}else if(ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the static loadedPlaylist; without an earlier successful
				// load it ends at once with ERROR_EXPANDING.
				Playlist originalPlaylist = loadedPlaylist,
						playlist = null;

				String playlistId = null;

				if(originalPlaylist != null){
					playlistId = originalPlaylist.id;

					// Missing extras default to 0, and getStringArray throws
					// Resources.NotFoundException for that ID, so callers must supply all four
					// arrays.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
							titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
							descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
							trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// An empty filename disables saving even when the extra is true; a null
					// filename does not, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// If someone signalled that they wanted to cancel, skip the expansion
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, originalPlaylist.id);

						return;
					}else if(originalPlaylist != null){
						Resources resources = getResources();

						if(resources != null){
							// A new expander is created for every run
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);

							if(expander != null){
								String[] paths = resources.getStringArray(filesResId),
										titles = resources.getStringArray(titlesResId),
										descriptions = resources.getStringArray(descriptionsResId),
										trackTypes = resources.getStringArray(trackTypesResId);

								// Metadata not rebuilt from the resource arrays is carried over
								// from the original playlist.
								expander.description = originalPlaylist.description;
								expander.coverArt = originalPlaylist.coverArt;
								expander.creator = originalPlaylist.creator;
								expander.settings = originalPlaylist.settings;

								playlist = expander.expand(paths, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}

					// If at any point someone signalled that they wanted to cancel, broadcast the
					// CANCELLED_EXPANDING status and don't bother broadcasting a playlist PLAYLIST_EXPANDED
					// intent
					if((expander != null) && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);

					}else{
						// If the playlist was expanded successfully, update the stored playlist
						// and broadcast the expanded playlist's availability.
						if(playlist != null){
							setStatus(PlaylistStatus.EXPANDED);

							// Called with the expanded playlist, before loadedPlaylist is replaced
							// below.
							AudioService.onPlaylistExpanded(playlist);

							if(playlist != null){
								Intent i = new Intent();

								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(BROADCAST_CATEGORY);

								// The expanded playlist replaces the original before the
								// broadcast, so receivers read the new version.
								setLoadedPlaylist(playlist);

								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcaster.sendBroadcast(i);
							}

							// Saving runs after the EXPANDED broadcast, and savePlaylist then
							// moves the status on to SAVING and SAVED or ERROR_SAVING.
							if(saveAfterExpanding){
								savePlaylist(playlist, filename);
							}

						}else{
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, playlistId);
						}
					}

				}else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// No playlist was loaded, so there is neither filename nor ID to report.
					broadcastError(null, null);
				}

			}else if(ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);

				// savePlaylist sets SAVING again itself; a null loadedPlaylist or missing filename
				// ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			}else if(ACTION_CANCEL.equals(action)){
				// Cancelling is handled in onStartCommand()
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// Runs on the main thread before the intent is queued, so a cancel reaches a worker busy
		// with an earlier intent; the cancel intent still goes to super and later reaches
		// onHandleIntent, where it does nothing.
		if(intent != null){
			String action = intent.getAction();

			if(ACTION_CANCEL.equals(action)){
				cancelled = true;

				if(loader != null){
					loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
				}

				if(expander != null){
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which runs its own cancellation checks
				// on the loader and expander.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}

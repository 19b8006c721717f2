/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are handled at once in onStartCommand on the main thread through volatile
 * fields the worker checks. Every status change is written to SharedPreferences so the static
 * getStatus, isLoading, isExpanding and isSavingOrExpanding queries can read it from any
 * component. Results go out as local broadcasts carrying the filename, playlist id or status. The
 * loaded or expanded playlist is kept in the static currentPlaylist, so a load or
 * setCurrentPlaylist must come before an expand or save request, which both work on it.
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

public class Audioplayer_1581866949_ab4f3190eb_PlaylistManager extends IntentService {

  /**
   * The preferences file name is also the root of the action and broadcast names, while extras use
   * a separate base, so extra keys do not share this prefix.
   */
  private static final String PrefsName = "com.example.player.Audioplayer_1581866949_ab4f3190eb.PlaylistManager";
  private static final String Prefix = PrefsName + ".";
  private static final String ActionPrefix = Prefix + "action.";
  private static final String BroadcastPrefix = Prefix + "broadcast.";
  private static final String ExtraBase = "com.example.player.PlaylistManager.";
  private static final String ExtraPrefix = ExtraBase + "extra.";

  private static final String LoadAction = ActionPrefix + "LOAD";
  private static final String CancelAction = ActionPrefix + "CANCEL";
  private static final String ExpandAction = ActionPrefix + "EXPAND";
  private static final String SaveAction = ActionPrefix + "SAVE";

  private static final String PlaylistLoadedAction = BroadcastPrefix + "PLAYLIST_LOADED";
  private static final String PlaylistNotLoadedAction = BroadcastPrefix + "PLAYLIST_NOT_LOADED";
  private static final String ErrorAction = BroadcastPrefix + "ERROR";
  private static final String PlaylistSavedAction = BroadcastPrefix + "PLAYLIST_SAVED";
  private static final String PlaylistExpandedAction = BroadcastPrefix + "PLAYLIST_EXPANDED";

  private static final String Filename = ExtraPrefix + "FILENAME";
  private static final String FilesResId = ExtraPrefix + "FILES_RES_ID";
  private static final String DescriptionsResId = ExtraPrefix + "DESCRIPTIONS_RES_ID";
  private static final String TitlesResId = ExtraPrefix + "TITLES_RES_ID";
  private static final String TrackTypesResId = ExtraPrefix + "TRACK_TYPES_RES_ID";
  private static final String SaveAfterExpanding = ExtraPrefix + "SAVE_AFTER_EXPANDING";
  private static final String PlaylistId = ExtraPrefix + "PLAYLIST_ID";
  private static final String Status = ExtraPrefix + "STATUS";
  private static final String MaxAgeMilliSecs = ExtraPrefix + "MAX_AGE_MILLISECS";

  private static final String StatusKey = "STATUS";


  /**
   * Static, so it outlives any one service instance; it is set by a successful load or expand and
   * by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
   * onHandleIntent is using them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader storage;
  private volatile Playlist.PlaylistExpander builder;
  private volatile boolean cancelled;
  /**
   * In-memory copy of the persisted status; error and not-loaded broadcasts read their Status
   * extra from it, so the status must be set before they are sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Assigned in onCreate; every broadcast method depends on it being set first.
   */
  private LocalBroadcastManager broadcastManager;


  public Audioplayer_1581866949_ab4f3190eb_PlaylistManager() {
    super("Audioplayer_1581866949_ab4f3190eb_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the age check in loadPlaylist, so a stored file of any age is
   * accepted; without this extra onHandleIntent would apply its one-day default.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(LoadAction, null, context, Audioplayer_1581866949_ab4f3190eb_PlaylistManager.class);
    intent.putExtra(Filename, filename);
    intent.putExtra(MaxAgeMilliSecs, 0L);
    return intent;
  }

  /**
   * Returns a playlist only when the read succeeds, is not cancelled and the file age is within
   * the limit; otherwise it returns null and the status says why. Example: maxAge 86400000 and a
   * file last modified two days ago gives an age of 172800000, which is over the limit, so the
   * status is STALE. A cancelled read leaves the status at LOADING, and the caller detects the
   * cancellation through storage.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist selectedPlaylist = null;
    storage = new Playlist.PlaylistLoader();

    if (storage != null) {
      try {
        // The time is taken before reading, so time spent reading does not add to the computed
        // age.
        long now = System.currentTimeMillis();
        storage.read(this, filename);
        if (!storage.isCancelled() && !storage.isFailed()) {
          long ageInMilliSecs = now - storage.lastModified;
          if (maxAgeMilliSecs <= 0L || (ageInMilliSecs >= 0L && ageInMilliSecs <= maxAgeMilliSecs)) {
            selectedPlaylist = storage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist before the caller broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(selectedPlaylist);
          }
          else {
            // A file older than the allowed age is reported as stale and not returned.
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (storage.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException fileNotFoundException) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException) {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return selectedPlaylist;
  }

  /**
   * Reads the persisted value, so it works while the service is not running; a missing key gives
   * UNKNOWN, and a stored string matching no constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PrefsName, MODE_PRIVATE);

    if (prefs != null) {
      if (prefs.contains(StatusKey)) {
        status = PlaylistStatus.valueOf(prefs.getString(StatusKey, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  public static String getActionPrefix() {
    return Prefix;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
   * broadcast whose filename may be null. Otherwise the status moves SAVING, then SAVED with a
   * saved broadcast, or ERROR_SAVING if the write throws IOException.
   */
  private void savePlaylist(Playlist playlist, String playlistFilename) {
    if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFilename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      // Replacing storage with a writer matters to onDestroy, which leaves storage alone while the
      // status is SAVING.
      storage = new Playlist.PlaylistLoader(playlist);
      if (storage == null)
        return;
      try {
        storage.write(this, playlistFilename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(playlistFilename);
      }
      catch (IOException ioException) {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
      }
    }
  }

  /**
   * All status changes go through here so the field and the preferences stay in step.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus(StatusKey, newStatus);
  }

  private void broadcastPlaylistSaved(String playlistFilename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(PlaylistSavedAction);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(Filename, playlistFilename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void saveStatus(String prefKey, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PrefsName, MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(prefKey, status.name());
        // commit writes synchronously, so a getStatus call made after this returns already sees
        // the new value.
        prefsEditor.commit();
      }
    }
  }

  /**
   * Filename and id are added only when non-null, so receivers must allow for either extra to be
   * absent.
   */
  private void broadcastError(String playlistFilename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ErrorAction);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(Status, this.status.name());
    if (playlistFilename != null) {
      broadcastIntent.putExtra(Filename, playlistFilename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(PlaylistId, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus s = getStatus(contextWrapper);
    // EXPANDING also counts as loading.
    return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus s = getStatus(contextWrapper);
    return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is not marked cancelled when the service is destroyed, but an expansion
    // is always cancelled if it is pending or running.
    if (status != PlaylistStatus.SAVING) {
      if (storage != null && (storage.isPending() || storage.isRunning())) {
        storage.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
      }
    }
    if (builder != null && (builder.isPending() || builder.isRunning())) {
      builder.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      boolean savePlaylist;
      int filesResId;
      int titlesResId;
      int descriptionsResId;
      int trackTypesResId;
      String playlistFilename;
      long maxAgeMilliSecs;
      if (LoadAction.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        playlistFilename = intent.getStringExtra(Filename);
        // Defaults to one day
        maxAgeMilliSecs = intent.getLongExtra(MaxAgeMilliSecs, 86400000L);
        if (playlistFilename == null || "".equals(playlistFilename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFilename, null);
        }
        else {
          Playlist fileContents = loadPlaylist(playlistFilename, maxAgeMilliSecs);
          // Stop if the operation was cancelled
          if (cancelled
              || (storage != null && storage.isCancelled())
              || (builder != null && builder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFilename, null);
          }
          else {
            // On success the playlist becomes currentPlaylist and its id is broadcast; a null
            // result sends PLAYLIST_NOT_LOADED, whose Status extra tells why, for example STALE or
            // NOT_FOUND.
            if (fileContents != null) {
              if (fileContents != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PlaylistLoadedAction);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = fileContents;
                broadcastIntent.putExtra(Filename, playlistFilename);
                broadcastIntent.putExtra(PlaylistId, fileContents.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
            }
            else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PlaylistNotLoadedAction);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(Status, status.name());
              broadcastIntent.putExtra(Filename, playlistFilename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        }
      }
      else if (ExpandAction.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Works on a snapshot of the static playlist; if there is none, the expansion fails with
        // ERROR_EXPANDING and a broadcast carrying neither filename nor id.
        final Playlist p = currentPlaylist;
        if (p != null) {
          String playlistId = p.id;

          // A missing extra gives 0, which is not a valid resource id, so callers must supply all
          // four array ids or getStringArray throws Resources.NotFoundException.
          filesResId = intent.getIntExtra(FilesResId, 0);
          titlesResId = intent.getIntExtra(TitlesResId, 0);
          descriptionsResId = intent.getIntExtra(DescriptionsResId, 0);
          trackTypesResId = intent.getIntExtra(TrackTypesResId, 0);
          playlistFilename = intent.getStringExtra(Filename);
          // Example: SaveAfterExpanding true with filename "" gives false, but with a null
          // filename it gives true, and savePlaylist then reports ERROR_SAVING.
          savePlaylist = (!"".equals(playlistFilename) && intent.getBooleanExtra(SaveAfterExpanding, false));

          // Stop if the operation was cancelled
          Playlist newPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, p.id);
            return;
          }
          else {
            if (p != null) {
              Resources resources = getResources();
              if (resources != null) {
                builder = new Playlist.PlaylistExpander(p.id, p.name);
                if (builder != null) {
                  String[] filenames = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  // The new playlist takes the source playlist's URL formats and defaults, so
                  // expanded tracks resolve URLs the same way.
                  builder.imageUrlFormat = p.imageUrlFormat;
                  builder.streamUrlFormat = p.streamUrlFormat;
                  builder.defaultImageUrl = p.defaultImageUrl;
                  builder.defaultStreamUrl = p.defaultStreamUrl;
                  newPlaylist = builder.expand(filenames, titles, descriptions, trackTypes).getPlaylist();
                }
              }
            }
          }

          // Stop if the operation was cancelled
          if (builder != null && builder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else {
            if (newPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService is told first, then PLAYLIST_EXPANDED is broadcast, and only then
              // does the optional save run, so receivers see EXPANDED before SAVING or SAVED.
              AudioService.onPlaylistExpanded(newPlaylist);
              if (newPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PlaylistExpandedAction);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = newPlaylist;
                broadcastIntent.putExtra(PlaylistId, newPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
              if (savePlaylist) {
                savePlaylist(newPlaylist, playlistFilename);
              }
            }
            else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (SaveAction.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds; if none has been loaded, expanded or set,
        // savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(Filename));
      }
      else if (CancelAction.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (CancelAction.equals(action)) {
        cancelled = true;
        if (storage != null) {
          storage.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
        }
        if (builder != null) {
          builder.cancel();
        }
        // Stopping the service also runs onDestroy, which repeats the builder cancellation.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}

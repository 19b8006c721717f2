/*
 * Runs playlist load, expand and save requests on a background worker and reports each outcome
 * through in-process broadcasts. onStartCommand intercepts cancel requests on the main thread and
 * flags the cancelled field and the current loader or expander, while onHandleIntent processes
 * LOAD, EXPAND and SAVE intents one at a time. After construction, every status change goes
 * through setStatus, which stores it both in a field and in shared preferences so the static
 * is...() queries can read it from any component. The latest loaded or expanded playlist is held
 * in a static field, which EXPAND and SAVE use as their source.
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

public class Audioplayer_1581866999_d1954b5240_PlaylistManager extends IntentService {
   /**
    * Set only by a CANCEL in onStartCommand and checked by the LOAD and EXPAND branches; nothing
    * in this class clears it.
    */
   private volatile boolean cancelled;
   /**
    * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
    * hence volatile.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private LocalBroadcastManager broadcaster;
   /**
    * Static, so it is shared by every instance in the process and outlives the service being
    * destroyed.
    */
   private static Playlist currentPlaylist;
   /**
    * Kept in memory so broadcastError can read it; the initial UNKNOWN is not written to
    * preferences.
    */
   private volatile PlaylistStatus status;

   public Audioplayer_1581866999_d1954b5240_PlaylistManager() {
      super("Audioplayer_1581866999_d1954b5240_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * A max age of 0 makes loadPlaylist accept the saved file whatever its age; without this extra,
    * onHandleIntent would fall back to 24 hours.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.example.audioplayer.Audioplayer_1581866999_d1954b5240.PlaylistManager.action.LOAD", null, context, Audioplayer_1581866999_d1954b5240_PlaylistManager.class);
      intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null on cancel, loader failure, stale file, missing file or I/O error. STALE,
    * NOT_FOUND and ERROR_LOADING (also on loader failure) are recorded as status; on cancel the
    * status is left unchanged.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      this.loader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      Playlist.PlaylistLoader currentLoader = this.loader;
      if(currentLoader != null) {
         PlaylistStatus failureStatus;
         try {
            // Taken before read() so the time spent reading does not count toward the file's age.
            long now = System.currentTimeMillis();
            this.loader.read(this, fileName);
            if(this.loader.isCancelled() || this.loader.isFailed()) {
               if(this.loader.isFailed()) {
                  this.setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return playlist;
            }

            // A non-positive maximum age accepts a saved playlist of any age
            long age = now - this.loader.lastModified;
            // With maxAgeMillis 86400000 and a file modified 90000000 ms before now, age exceeds
            // the limit and the result is STALE; a lastModified later than now gives a negative
            // age and is also STALE.
            if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
               this.setStatus(PlaylistStatus.STALE);
               return playlist;
            }

            // FRESH is set only after getPlaylist succeeds, and AudioService is notified before
            // the caller broadcasts.
            playlist = this.loader.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
         } catch (FileNotFoundException notFound) {
            failureStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException ioException) {
            ioException.printStackTrace();
            failureStatus = PlaylistStatus.ERROR_LOADING;
         }

         // Reached only from the catch blocks; every other path returns inside the try.
         this.setStatus(failureStatus);
      }

      return playlist;
   }

   /**
    * Reads the persisted value rather than a running instance's field, so it works from any
    * ContextWrapper and yields UNKNOWN when nothing has been stored yet.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
      PlaylistStatus result = defaultStatus;
      SharedPreferences prefs = wrapper.getSharedPreferences("com.example.audioplayer.Audioplayer_1581866999_d1954b5240.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         if(prefs.contains("STATUS")) {
            // The stored string is a constant name written by putStatus, so valueOf maps it back
            // to that enum value.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", defaultStatus.name()));
         }
      }

      return result;
   }

   /**
    * Leading part shared by the action and broadcast strings used in this class.
    */
   public static String getActionPrefix() {
      return "com.example.audioplayer.Audioplayer_1581866999_d1954b5240.PlaylistManager.";
   }

   static void setLoadedPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Called for SAVE and for EXPAND with save-after-expanding; a null playlist or a null or empty
    * name ends as ERROR_SAVING with an error broadcast and no write.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist == null || fileName == null || "".equals(fileName)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(fileName, null);
         return;
      }

      this.setStatus(PlaylistStatus.SAVING);
      // Replacing this.loader means a CANCEL arriving now targets this writing loader.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
         return;
      }

      try {
         this.loader.write(this, fileName);
         // SAVED is stored before PLAYLIST_SAVED is sent, so a receiver calling readStatus sees
         // the final state.
         this.setStatus(PlaylistStatus.SAVED);
         this.broadcastPlaylistSaved(fileName);
      } catch (IOException ioException) {
         ioException.printStackTrace();
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(fileName, null);
      }
   }

   /**
    * Updating the field and preferences together keeps broadcastError, which reads the field, in
    * step with the static queries, which read preferences.
    */
   private void setStatus(PlaylistStatus playlistStatus) {
      this.status = playlistStatus;
      this.putStatus("STATUS", this.status);
   }

   private void broadcastPlaylistSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.example.audioplayer.Audioplayer_1581866999_d1954b5240.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", fileName);
      this.broadcaster.sendBroadcast(intent);
   }

   private void putStatus(String key, PlaylistStatus status) {
      SharedPreferences prefs = this.getSharedPreferences("com.example.audioplayer.Audioplayer_1581866999_d1954b5240.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs == null) {
         return;
      }

      SharedPreferences.Editor editor = prefs.edit();
      if (editor == null) {
         return;
      }

      editor.putString(key, status.name());
      // commit writes synchronously on the worker thread, so the new status is stored before any
      // broadcast that follows.
      editor.commit();
   }

   /**
    * Each optional extra is added only when non-null; the STATUS extra comes from the field, so
    * callers set the failure status first.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.example.audioplayer.Audioplayer_1581866999_d1954b5240.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcaster.sendBroadcast(intent);
   }

   static Playlist getLoadedPlaylist() {
      return currentPlaylist;
   }

   /**
    * These helpers compare the persisted status, so a value left by an instance that has since
    * stopped is still reported.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      return readStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Broadcasts stay inside this app's process; onCreate runs before any intent is handled, so
      // broadcaster is set before first use.
      this.broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A pending or running loader is marked cancelled when the service is destroyed, except
      // while the status is SAVING, so a save in progress is not flagged.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
         this.loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if ("com.example.audioplayer.Audioplayer_1581866999_d1954b5240.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the file name is checked, so isLoadingOrExpanding reports
            // the request from the start.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
            // An intent without this extra gets 86400000 ms, which is 24 hours.
            long maxAgeMillis = intent.getLongExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName == null || "".equals(fileName)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
               return;
            }

            Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
            // Cancellation is checked after loadPlaylist and outranks its result, so even a loaded
            // playlist is dropped. Because cancelled is never cleared, a later LOAD handled by the
            // same instance also ends here.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(fileName, null);
               return;
            }

            if (playlist != null) {
               if (playlist != null) {
                  Intent loadedIntent = new Intent();
                  loadedIntent.setAction("com.example.audioplayer.Audioplayer_1581866999_d1954b5240.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Stored before the broadcast so a receiver calling getLoadedPlaylist gets this
                  // playlist.
                  setLoadedPlaylist(playlist);
                  loadedIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", fileName);
                  loadedIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  this.broadcaster.sendBroadcast(loadedIntent);
               }
               return;
            } else {
               Intent notLoadedIntent = new Intent();
               notLoadedIntent.setAction("com.example.audioplayer.Audioplayer_1581866999_d1954b5240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // Carries whatever loadPlaylist recorded, such as STALE, NOT_FOUND or
               // ERROR_LOADING.
               notLoadedIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", this.status.name());
               notLoadedIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", fileName);
               this.broadcaster.sendBroadcast(notLoadedIntent);
               return;
            }
         } else if ("com.example.audioplayer.Audioplayer_1581866999_d1954b5240.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND works on the static playlist from an earlier LOAD or EXPAND, or one set
            // through setLoadedPlaylist.
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist loaded = getLoadedPlaylist();
            if (loaded == null) {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
               return;
            }

            String playlistId = loaded.id;
            // Each id names a string array resource; the four arrays go to expand() in this order:
            // files, titles, descriptions, track types.
            int filesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
            // An empty file name disables saving; a null name does not, and savePlaylist then
            // reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expanded = null;
            if(this.cancelled) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, loaded.id);
               return;
            } else if (loaded != null) {
               Resources resources = this.getResources();
               if (resources != null) {
                  // The expander gets the loaded playlist's id and name, and below its
                  // description, album, artist and cover art, so the expanded playlist keeps those
                  // fields.
                  this.expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
                  if (this.expander != null) {
                     String[] files = resources.getStringArray(filesResId);
                     String[] titles = resources.getStringArray(titlesResId);
                     String[] descriptions = resources.getStringArray(descriptionsResId);
                     String[] trackTypes = resources.getStringArray(trackTypesResId);
                     this.expander.description = loaded.description;
                     this.expander.album = loaded.album;
                     this.expander.artist = loaded.artist;
                     this.expander.coverArt = loaded.coverArt;
                     expanded = this.expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                  }
               }
            }

            // A cancel that reached the expander during expand() is reported as
            // CANCELLED_EXPANDING even if a playlist was produced.
            if(this.expander != null && this.expander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, playlistId);
               return;
            }

            if(expanded != null) {
               // AudioService is told about the expanded playlist before currentPlaylist is
               // replaced and the broadcast goes out.
               this.setStatus(PlaylistStatus.EXPANDED);
               AudioService.onPlaylistExpanded(expanded);
               if(expanded != null) {
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction("com.example.audioplayer.Audioplayer_1581866999_d1954b5240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  setLoadedPlaylist(expanded);
                  expandedIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                  this.broadcaster.sendBroadcast(expandedIntent);
               }

               // After this save, the stored status becomes SAVED or ERROR_SAVING instead of
               // EXPANDED.
               if(saveAfterExpanding) {
                  this.savePlaylist(expanded, fileName);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, playlistId);
            }
         } else if ("com.example.audioplayer.Audioplayer_1581866999_d1954b5240.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever the static field holds; when it is null, savePlaylist reports
            // ERROR_SAVING.
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME"));
         } else if ("com.example.audioplayer.Audioplayer_1581866999_d1954b5240.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread while onHandleIntent may still be working, so
      // CANCEL takes effect here instead of waiting its turn; the volatile fields make the flags
      // visible to the worker.
      if (intent != null && "com.example.audioplayer.Audioplayer_1581866999_d1954b5240.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if (this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
         }

         if (this.expander != null) {
            this.expander.cancel();
         }

         // Asks the service to stop; onDestroy then cancels a pending or running expander.
         this.stopSelf();
      }

      // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }
}

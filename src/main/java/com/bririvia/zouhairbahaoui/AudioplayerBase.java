/*
 * Shows a playlist's tracks and keeps them in step with two services through local broadcasts. On
 * create, the screen derives its playlist service's action and extra prefixes from that service's
 * LOAD intent. It then registers for playlist and cache broadcasts, binds AudioCacheService and
 * starts the load; a PLAYLIST_NOT_LOADED reply triggers an EXPAND from resource arrays. Cache
 * broadcasts and the service connection only rebind the grid, whose rows ask cacheApi for each
 * track's cached mark. Track info is read on a worker thread and handed back to the UI thread
 * through the subclass's callback, listener and runnables.
 */
package com.bririvia.zouhairbahaoui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * What every audio player screen shares: its playlist's tracks in a grid, track info in dialog 2
 * (tap a track) and the offline cache toggle (long-press a track). A screen supplies its playlist
 * service and its track-info helpers through the abstract hooks.
 */
abstract class AudioplayerBase extends Activity {
    /** The cache index file every screen's tracks are recorded in. */
    static final String CACHE_FILE = "audio_cache";
    /**
     * Prefix of the AudioCacheService broadcasts this screen listens for; the suffixes are added
     * in onCreate.
     */
    private static final String CACHE_BROADCAST = "com.example.audioapp.AudioCache.broadcast.";

    /**
     * The adapter's backing list; it is replaced wholesale from the playlist on each LOADED or
     * EXPANDED broadcast.
     */
    private final ArrayList<AudioItem> tracks = new ArrayList<>();
    private TrackAdapter adapter;
    /**
     * Null until the cache service connects and again after it disconnects; each use checks for
     * null.
     */
    private AudioCacheApi cacheApi;
    /**
     * Taken from the LOAD intent so that EXPAND goes to the same service.
     */
    private ComponentName playlistService;
    private String actionPrefix;
    private String extraPrefix;
    /** The message of dialog 2. */
    private String infoText = "";

    /** The screen's service's LOAD intent for the file. */
    abstract Intent createLoadIntent(String filename);

    /** The screen's service's current playlist. */
    abstract Playlist getPlaylist();

    abstract void setPlaylist(Playlist playlist);

    /** The screen's track-info callback for the item. */
    abstract TrackInfoLoader.TrackInfoCallback createTrackInfoCallback(AudioItem item);

    /** The error the screen's callback recorded, or null; clears it. */
    abstract String takeTrackInfoError();

    /** The screen's track-info error runnable (the toast). */
    abstract Runnable createTrackInfoErrorRunnable();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On NOT_LOADED a new Playlist named after this class and titled with the screen title
            // is installed, and EXPAND asks the service to build it from the four resource arrays
            // with SAVE_AFTER_EXPANDING set and the same file name.
            if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                String filename = getPlaylistFilename();
                setPlaylist(new Playlist(AudioplayerBase.this.getClass().getSimpleName(),
                        String.valueOf(getTitle())));
                Intent expand = new Intent(actionPrefix + "action.EXPAND")
                        .setComponent(playlistService)
                        .putExtra(extraPrefix + "FILES_RES_ID", R.array.playlist_files)
                        .putExtra(extraPrefix + "TITLES_RES_ID", R.array.playlist_titles)
                        .putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                        .putExtra(extraPrefix + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                        .putExtra(extraPrefix + "FILENAME", filename)
                        .putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                // LOADED and EXPANDED both read the service's current playlist, not the intent; a
                // null playlist or null track list leaves the grid empty.
                Playlist playlist = getPlaylist();
                tracks.clear();
                if ((playlist != null) && (playlist.tracks != null)) tracks.addAll(playlist.tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache event rebinds every row so its cached mark is read again from cacheApi.
            adapter.notifyDataSetChanged();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only for an in-process LocalBinder from AudioCacheService.
            cacheApi = ((LocalBinder<AudioCacheApi>) binder).getService();
            // Points the service at the shared index file before the first isCached query.
            cacheApi.setCurrentFile(CACHE_FILE);
            // Rows bound before the connection showed no cached marks, so they are rebound now.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheApi = null;
        }
    };

    String getPlaylistFilename() {
        // For example, a subclass named Audioplayer uses "Audioplayer.playlist", so each screen
        // class has its own playlist file.
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        // The adapter must exist before the receivers and the service connection below can call
        // notifyDataSetChanged on it.
        adapter = new TrackAdapter();
        trackList.setAdapter(adapter);

        // Every service's action names are its LOAD action less "action.LOAD", and its extra
        // keys its FILENAME key less "FILENAME"; both are read off its own LOAD intent.
        Intent load = createLoadIntent(getPlaylistFilename());
        String action = load.getAction();
        playlistService = load.getComponent();
        // Example: an action "p.action.LOAD" gives actionPrefix "p."; the action must end in
        // "action.LOAD" for this to hold.
        actionPrefix = action.substring(0, action.length() - "action.LOAD".length());
        // The LOAD intent must carry extras; if several keys end in FILENAME the last one iterated
        // wins, and if none does extraPrefix stays null.
        for (String key : load.getExtras().keySet()) {
            if (key.endsWith("FILENAME")) {
                extraPrefix = key.substring(0, key.length() - "FILENAME".length());
            }
        }

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter();
        playlistFilter.addAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
        playlistFilter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        playlistFilter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before startService(load) so that a quick reply is not missed.
        broadcasts.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter();
        cacheFilter.addAction(CACHE_BROADCAST + "STATUS_CHANGE");
        cacheFilter.addAction(CACHE_BROADCAST + "DOWNLOADED");
        cacheFilter.addAction(CACHE_BROADCAST + "DELETED");
        cacheFilter.addAction(CACHE_BROADCAST + "LOADED");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(cacheReceiver, cacheFilter);

        // BIND_AUTO_CREATE starts AudioCacheService if it is not running; the binding lasts until
        // onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(load);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        // Mirrors onCreate, so neither receiver nor the connection outlives the activity.
        broadcasts.unregisterReceiver(playlistReceiver);
        broadcasts.unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The message is read from infoText only when the dialog is built; the activity reuses the
        // dialog after that, which is why callers call removeDialog(2) before each showDialog(2).
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            // An indeterminate spinner shown while a lookup runs; the listener, the fallback and
            // the error runnable all remove it.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /** Tap: shows dialog 3 and reads the item's track info on a worker thread. */
    void loadTrackInfo(final AudioItem item) {
        // The spinner shows at once, and the lookup runs off the UI thread.
        showDialog(3);
        // Created on the UI thread for the tapped item, so each tap gets its own callback.
        final TrackInfoLoader.TrackInfoCallback callback = createTrackInfoCallback(item);
        new Thread(() -> {
            new TrackInfoLoader(item.url, callback).run();
            // Checked after run() returns, so an error recorded during the lookup is seen here;
            // reading it also clears it.
            if (takeTrackInfoError() != null) runOnUiThread(createTrackInfoErrorRunnable());
        }).start();
    }

    /** Runs the track-info listener with the info on the UI thread, or the fallback without it. */
    final void runTrackInfo(final TrackInfo info, final TrackInfoListener listener, Runnable fallback) {
        // The choice is made on the calling thread; only one of listener or fallback runs, later,
        // on the UI thread.
        runOnUiThread((info != null) ? () -> listener.onTrackInfoLoaded(info) : fallback);
    }

    /** Sets dialog 2's text: the fields that are neither null nor empty, one a line. */
    final void setTrackInfoText(Object... fields) {
        StringBuilder text = new StringBuilder();
        for (Object field : fields) {
            // String.valueOf turns null into "null", so null is tested separately before isEmpty;
            // ("T", null, "", "A") gives "T\nA".
            String value = String.valueOf(field);
            if ((field == null) || value.isEmpty()) continue;
            if (text.length() > 0) text.append('\n');
            text.append(value);
        }
        infoText = text.toString();
    }

    /** Long-press: deletes a cached track, cancels a queued or downloading one, else downloads. */
    void toggleCached(AudioItem item) {
        // Before the service connects, or after it disconnects, a long-press does nothing.
        if (cacheApi == null) return;
        if (cacheApi.isCached(item.url)) {
            cacheApi.deleteCachedFile(item.url);
        } else {
            // A track that is not cached but is QUEUED or DOWNLOADING is cancelled; any other
            // state, including that of an unknown URI, starts a download.
            CacheItem.State state = cacheApi.getItem(item.url).state;
            if ((state == CacheItem.State.QUEUED) || (state == CacheItem.State.DOWNLOADING)) {
                cacheApi.cancelDownload(item.url);
            } else {
                cacheApi.download(item.url);
            }
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // With no service yet, every row shows no cached mark.
            boolean cached = (cacheApi != null) && cacheApi.isCached(item.url);
            holder.cached.setVisibility(cached ? View.VISIBLE : View.GONE);
            // Listeners are set on every bind so a recycled row acts on its current item.
            holder.itemView.setOnClickListener(v -> loadTrackInfo(item));
            holder.itemView.setOnLongClickListener(v -> {
                toggleCached(item);
                // Returning true consumes the long-press so no click follows.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView cached;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.track_title);
            description = row.findViewById(R.id.track_description);
            cached = row.findViewById(R.id.track_cached);
        }
    }
}

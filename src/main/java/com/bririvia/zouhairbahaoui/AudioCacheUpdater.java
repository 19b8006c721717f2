/*
 * Records a finished download in a cache index and writes it to disk on a worker thread, running
 * as a foreground service. It prefers the map AudioCacheService has registered under the file
 * name, so the live map and its listeners see the change. Otherwise it builds a map from the file,
 * or starts with an empty one when the file does not exist yet. The reply carries every extra of
 * the request, so the receiver gets back the values it sent.
 */
package com.bririvia.zouhairbahaoui;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded (pinned, DOWNLOADED) at PATH in the index named
 * AUDIO_CACHE_FILENAME and saves that file, then broadcasts SAVED or ERROR with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). The index is the map registered under that name
 * when there is one, so a later switch back to it sees the change; otherwise the file itself.
 * Started with startForegroundService, so it enters the foreground on every start.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Required for startForegroundService starts; done on every start, before the intent is
        // queued.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is dropped with no broadcast.
        if ((intent == null) ||
                !"com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
        Intent broadcast = new Intent("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied into the reply, so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT
        // come back unchanged.
        broadcast.putExtras(intent);
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // A missing file is not an error here: the map starts empty and save creates the
                // file.
                if (file.exists()) cache.load(file);
            }
            // setPath creates the record if needed, keeping that record from eviction in the same
            // call; a null PATH is stored as "".
            cache.setPath(key, intent.getStringExtra("com.example.audioapp.extra.PATH"));
            // Pinning before the state change means a status listener told of DOWNLOADED already
            // finds isCached true, and the pin keeps the record from later eviction.
            cache.setPinned(key, true);
            cache.setState(key, CacheItem.State.DOWNLOADED);
            // If this save fails, a registered map still keeps the change in memory even though
            // the file does not.
            cache.save(file);
        } catch (IOException e) {
            // The action switches to ERROR but the copied extras stay.
            broadcast.setAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
            broadcast.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

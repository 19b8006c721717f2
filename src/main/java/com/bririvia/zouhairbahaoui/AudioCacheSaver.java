/*
 * Persists a registered in-memory cache index on a background thread as a foreground service and
 * reports the result by local broadcast. Only maps already registered with AudioCacheService can
 * be saved, and the file is always written to the app's private files dir under the registered
 * name.
 */
package com.bririvia.zouhairbahaoui;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files dir, then broadcasts SAVED or ERROR with FILENAME. Started with
 * startForegroundService, so it enters the foreground on every start.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground within a short
        // time limit or the system raises an error, so this runs on every start before the intent
        // is queued for the worker thread.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        // The result starts as ERROR with a "no map" message and is overwritten only by a
        // successful save or by the IOException's text.
        String action = "com.example.audioapp.AudioCacheSaver.broadcast.ERROR";
        String errorMessage = "No cache map for " + filename;
        if (cache != null) {
            try {
                // save holds the map's lock, so setters on other threads wait until the file is
                // written.
                cache.save(getFileStreamPath(filename));
                action = "com.example.audioapp.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                errorMessage = e.toString();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioapp.extra.FILENAME", filename);
        // ERROR_MESSAGE is added only to ERROR broadcasts.
        if (action.endsWith("ERROR")) broadcast.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

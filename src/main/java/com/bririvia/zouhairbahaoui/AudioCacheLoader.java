/*
 * Loads a saved cache index on a worker thread and reports the outcome by local broadcast. A fresh
 * map sized by AudioCacheService.getDefaultCacheSize() is filled from the file. It is registered
 * under the file name only when loading succeeds, so AudioCacheService.getCacheMap can later
 * return it. The MERGE_AND_DELETE flag is copied from the request unchanged; this service does not
 * act on it.
 */
package com.bririvia.zouhairbahaoui;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the index file FILENAME from the app's files dir into a new map, registers it with
 * AudioCacheService.putCacheMap and then broadcasts LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it cannot be read. Every answer carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no file name, so nothing is loaded or broadcast.
        if (intent == null) return;
        String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        String action;
        try {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cache.load(getFileStreamPath(filename));
            AudioCacheService.putCacheMap(filename, cache);
            action = "LOADED";
        } catch (FileNotFoundException e) {
            action = "FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "ERROR";
        }
        Intent broadcast = new Intent("com.example.audioapp.AudioCacheLoader.broadcast." + action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioapp.extra.FILENAME", filename);
        broadcast.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

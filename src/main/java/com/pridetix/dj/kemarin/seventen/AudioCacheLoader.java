/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the named file into a
 * fresh map and publishes the map only after a full read. It answers every non-null intent with a
 * local broadcast whose action ends in the result.
 */
package com.pridetix.dj.kemarin.seventen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService.putCache under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.pridetix.dj.kemarin.seventen.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.pridetix.dj.kemarin.seventen.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // A null or empty name skips the file and reports ERROR.
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            // The map is registered only after read succeeds; on a failed read nothing is put and
            // the new map is dropped.
            AudioCacheMap map = new AudioCacheMap(null);
            try (InputStream in = openFileInput(filename)) {
                map.read(in);
                AudioCacheService.putCache(filename, map);
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.pridetix.dj.kemarin.seventen.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The merge flag is echoed back, false when absent; this service does not use it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

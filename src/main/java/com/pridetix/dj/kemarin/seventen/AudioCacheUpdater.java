package com.pridetix.dj.kemarin.seventen;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED):
 * the item KEY gets the file PATH and the downloaded flag, the file is saved, and SAVED (with
 * AUTOPLAY and AUTOPLAY_INTENT as received) or ERROR is broadcast.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.pridetix.dj.kemarin.seventen.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so every start must make the service foreground.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
        // IntentService queues the intent and calls onHandleIntent on its own worker thread, one
        // intent at a time.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action broadcasts nothing, but still reaches stopForeground
        // below.
        if (intent != null && "com.pridetix.dj.kemarin.seventen.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String key = intent.getStringExtra(EXTRA + "KEY");
            // A missing or empty filename, key or path makes this false, so ERROR is broadcast
            // with whatever KEY was received, which may be null.
            boolean saved = setDownloaded(intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"), key,
                    intent.getStringExtra(EXTRA + "PATH"));

            Intent result = new Intent(saved
                    ? "com.pridetix.dj.kemarin.seventen.AudioCacheUpdater.broadcast.SAVED"
                    : "com.pridetix.dj.kemarin.seventen.AudioCacheUpdater.broadcast.ERROR");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA + "KEY", key);
            if (saved) {
                // PATH is passed on in full as received, while the map keeps only the file's name.
                result.putExtra(EXTRA + "PATH", intent.getStringExtra(EXTRA + "PATH"));
                result.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
                PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
                if (autoplayIntent != null) {
                    result.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
                }
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
        // Runs for every intent, ignored ones included, so each start's startForeground is undone.
        stopForeground(true);
    }

    /**
     * Uses the map registered for filename, else the one in the file; a missing or unreadable
     * file gives a new map, which the save then writes over it.
     */
    private boolean setDownloaded(String filename, String key, String path) {
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            return false;
        }
        // A registered map is changed in place, so its holder sees the new values before the file
        // is written.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            map = new AudioCacheMap(null);
            try (InputStream in = openFileInput(filename)) {
                map.read(in);
            } catch (IOException e) {
                // A failed read leaves the map empty.
            }
        }
        // Only the name goes in, e.g. "/data/x/cache/a.mp3" becomes "a.mp3".
        map.setFilename(key, new File(path).getName());
        map.setDownloaded(key, true);
        map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
        // MODE_PRIVATE replaces the whole file with the map as it is now.
        try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

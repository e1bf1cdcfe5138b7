package com.pridetix.dj.kemarin.seventen;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService.putCache under FILENAME to the app file of
 * that name, then broadcasts SAVED, or ERROR when there is no map or the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.pridetix.dj.kemarin.seventen.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so every start must make the service foreground.
        startForeground(R.id.audio_cache_notification, createNotification(this));
        // The notification is posted before the intent is queued, since handling happens later on
        // the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean saved = false;
        // Without a registered map nothing is written and ERROR is broadcast.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null) {
            // MODE_PRIVATE replaces the file's contents, so a write that fails partway can leave
            // it incomplete.
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.write(out);
                saved = true;
            } catch (IOException e) {
                saved = false;
            }
        }
        Intent result = new Intent(saved
                ? "com.pridetix.dj.kemarin.seventen.AudioCacheSaver.broadcast.SAVED"
                : "com.pridetix.dj.kemarin.seventen.AudioCacheSaver.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // Leaves the foreground and removes the notification after each intent; the next start
        // calls startForeground again.
        stopForeground(true);
    }

    /**
     * The small notification the saver and AudioCacheUpdater show while in the foreground, on
     * the channel AudioCacheService creates.
     */
    static Notification createNotification(Context context) {
        // On API 26 and later the "audio_cache" channel must exist before posting.
        // setOnlyAlertOnce keeps repeated starts from alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}

/*
 * Android service that holds the current in-memory map of cached audio entries keyed by URL, and
 * drives separate downloader, saver, loader and updater services through intents whose outcomes
 * come back as local broadcasts. Four receivers turn those broadcasts into status changes on the
 * map and into this service's own AudioCache broadcasts. Maps are registered by cache filename in
 * a static registry: startSaver registers the map before starting the saver, and the loader
 * handler looks the loaded map up after LOADED. currentFile names the active map, while
 * lastLoadingFile and lastSavingFile mark the load and save in flight. activeDownloads and
 * queuedUrls track downloads; when the count reaches zero the service saves unsaved changes and
 * leaves the foreground, comparing lastChangeTime with lastSaveTime to find them.
 */
package com.pridetix.dj.kemarin.seventen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through the ServiceBinder returned by onBind, so the public
 * final methods are called directly on it, on top of the intent actions handled in onStartCommand.
 */
public class AudioCacheService extends Service implements CacheListener {

    /**
     * Static, so registered maps outlive any one service instance; onDestroy only detaches their
     * listeners. It is created lazily by the first putCache and stays null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty filename is ignored. A null map removes the registration instead of storing
     * it, because a ConcurrentHashMap accepts no null values.
     */
    public static void putCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when nothing is
     * stored under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        } else
            return null;
    }

    /**
     * Set in onCreate; every broadcast helper sends through it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Starts empty, which setCurrentFile treats as having no file yet, so the first file chosen
     * takes over the existing entries by merging.
     */
    private String currentFile = "";
    /**
     * Loaded by the saver receiver once the running save ends, so a load waits until that save
     * finishes; loadFile clears it when it starts loading that file.
     */
    private String pendingFile = "";
    /**
     * Name of the normal load in flight, or empty. loadFile will not start the same name twice,
     * and the CANCELLED and ERROR handlers ignore results for any other name. Merge-and-delete
     * loads never set it.
     */
    private String lastLoadingFile;
    /**
     * Name of the save in flight, or empty. startSaver drops a second save of the same name while
     * this is set, and the saver receiver ignores outcomes for any other name.
     */
    private String lastSavingFile;
    /**
     * Set from savingTime, not from the time SAVED arrives, so only changes made before the save
     * began count as saved.
     */
    private long lastSaveTime;
    // When the running save started: changes after it are not in the file it writes
    private long savingTime;
    /**
     * Stamped on every status change reported through statusListener and after each load or merge.
     * hasPendingChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Raised once per download queued by download() and lowered once per finished, cancelled or
     * failed queued download. It is clamped at zero, and reaching zero triggers a save and
     * stopForeground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional extra listener that receives each status change after it has been broadcast; it may
     * be null.
     */
    private StatusListener listener;
    /**
     * URLs with a download in flight, or null when there are none; each removal resets an emptied
     * set to null, and isQueued accepts null.
     */
    private Set<String> queuedUrls;

    /**
     * Attached to every map this service installs; it reports the result of each deletion the map
     * performs as a DELETED broadcast or as an ERROR broadcast carrying the unable_to_delete_file
     * text.
     */
    private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onDeleteResult(String url, String path, boolean success) {
            if (success)
                broadcastDeleted(url, path);
            else
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created without a status listener at construction; onCreate attaches statusListener before
     * any receiver can change it.
     */
    AudioCacheMap audioCache = new AudioCacheMap(mapListener);

    /**
     * Shared by all installed maps, so any map status change marks unsaved work, notifies local
     * listeners and then the optional listener, in that order.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(url, status);
            if (listener != null)
                listener.onStatusChanged(url, status);
        }
    };

    /**
     * Matches each saver result to lastSavingFile. Every one of the three outcomes ends the save
     * by clearing it and then loads pendingFile if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetix.dj.kemarin.seventen.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.FILENAME");
                // Example: a status change at t=1000 ms, a save started at 1500, another change at
                // 1700. On SAVED lastSaveTime becomes 1500, and because 1700 > 1500
                // hasPendingChanges still reports the later change.
                if (filename != null && filename.equals(lastSavingFile)) {
                    // The save covers the changes made before it started; later ones stay
                    // pending.
                    lastSaveTime = savingTime;
                    broadcastSaved(filename);
                    // Clearing this lets startSaver accept the same file again.
                    lastSavingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        // Cleared here as well because loadFile only clears it when it actually
                        // starts a load, and it skips a name that is already loading.
                        pendingFile = "";
                    }
                }
            } else if ("com.pridetix.dj.kemarin.seventen.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.FILENAME");
                if (filename != null && filename.equals(lastSavingFile)) {
                    broadcastCancelled(filename);
                    lastSavingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.pridetix.dj.kemarin.seventen.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.FILENAME");
                if (filename != null && filename.equals(lastSavingFile)) {
                    broadcastError();
                    lastSavingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. Normal loads come from loadFile and are matched on currentFile or
     * lastLoadingFile. Merge-and-delete loads come from loadIfNotFound and carry MERGE_AND_DELETE;
     * they fold another file's entries into the current map and remove that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetix.dj.kemarin.seventen.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.pridetix.dj.kemarin.seventen.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // LOADED is rebroadcast for a merge-and-delete only when a registered map
                        // for the file was found and merged.
                        boolean changed = false;
                        // A merge-and-delete of the current file itself does nothing.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap newMap = getCache(filename);
                            // If nothing is registered under the loaded name, nothing is merged or
                            // deleted and no LOADED is sent.
                            if (newMap != null) {
                                // The loaded map becomes the current one, so it needs this
                                // service's listeners for deletions and status broadcasts.
                                newMap.deleteListener = mapListener;
                                newMap.statusListener = statusListener;
                                // Entries of the current map are merged into the loaded map, which
                                // then becomes the current one and is stored under currentFile,
                                // not under the loaded filename; while currentFile is still loading,
                                // that load's map is left in place and merges this one in.
                                if (newMap != audioCache && audioCache != null)
                                    newMap.merge(audioCache);
                                audioCache = newMap;

                                if (!currentFile.equals(lastLoadingFile)) putCache(currentFile, audioCache);

                                // Resolves the name inside the app's private files directory. Its
                                // entries now live in the current map, so the on-disk copy is
                                // removed in the background and the result is ignored.
                                File delFile = getFileStreamPath(filename);
                                final String delPath = delFile.getAbsolutePath();
                                if (delFile.exists()) {
                                    FileDeleteTask fileDelTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public final void processFinish(boolean success) {
                                        }
                                    });
                                    fileDelTask.execute(delPath);
                                }
                                // Flagged so that loadIfNotFound will not start another load for
                                // this name.
                                markNotFound(AudioCacheService.this, filename);
                                // Drops the registration under the old name; the map itself now
                                // stays reachable through audioCache and, where registered, under
                                // currentFile.
                                if (cacheMaps != null) cacheMaps.remove(filename);

                                changed = true;
                            }
                        }
                        if (changed) {
                            // The merge counts as a change, so the next saveIfChanged writes the
                            // merged entries under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load is applied only while its file is still the current one;
                        // results for a file the service has since switched away from are dropped.
                        if (filename.equals(currentFile)) {
                            // Reinstalls the map registered under this name and merges the current
                            // map into it when the two differ. If none is registered, switchFile
                            // builds a merged map, and its loadFile call is skipped because
                            // lastLoadingFile still names this file.
                            switchFile(filename, true);

                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            // Cleared only after switchFile, so that switchFile's loadFile above
                            // cannot restart the same load.
                            lastLoadingFile = "";
                        }
                    }
                }
            } else if ("com.pridetix.dj.kemarin.seventen.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.FILENAME");
                if (filename != null && filename.equals(lastLoadingFile)) {
                    broadcastCancelled(filename);
                    lastLoadingFile = "";
                }
            } else if ("com.pridetix.dj.kemarin.seventen.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.pridetix.dj.kemarin.seventen.extra.MERGE_AND_DELETE", false);

                // A missing file for a merge-and-delete is recorded so it is never tried again. A
                // missing file for a normal load is reported as an error when it belongs to the
                // tracked load.
                if (mergeAndDelete) {
                    // mark file as not found
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(lastLoadingFile)) {
                        broadcastError();
                        lastLoadingFile = "";
                    }
                }
            } else if ("com.pridetix.dj.kemarin.seventen.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.pridetix.dj.kemarin.seventen.extra.MERGE_AND_DELETE", false);

                // Errors of merge-and-delete loads are dropped without flagging the file, so a
                // later loadIfNotFound tries it again.
                if (!mergeAndDelete && filename != null && filename.equals(lastLoadingFile)) {
                    broadcastError();
                    lastLoadingFile = "";
                }
            }
        }
    }

    /**
     * Stores the flag under the key "notfound_" plus the filename in the private preferences file
     * "AudioCacheService", the same key that loadIfNotFound reads; apply writes it asynchronously.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPref = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The status travels as its enum name and the URL in the FILE extra; receivers have to map the
     * name back to the enum.
     */
    private void broadcastStatusChange(String url, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.pridetix.dj.kemarin.seventen.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.STATUS", status.name());
        intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles results from the AudioCacheUpdater service, which this service starts when a
     * download finishes for a cache file other than the current one. Entries are identified by the
     * URL in the KEY extra.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetix.dj.kemarin.seventen.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.KEY");
                if (url != null && url.length() > 0) {
                    String toPath = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.pridetix.dj.kemarin.seventen.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // If the pending intent was cancelled, the exception is swallowed and
                        // autoplay is simply skipped.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.pridetix.dj.kemarin.seventen.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a URL still in queuedUrls lowers the counter. It is removed first, so a
                    // later broadcast for the same URL finds it not queued and leaves
                    // activeDownloads alone.
                    if (isQueued(url)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        broadcastDownloaded(url, toPath);

                        // Example: with one download left the counter goes 1 → 0, unsaved changes
                        // are saved and the foreground notification is removed. With two left it
                        // stops at 1 and nothing else happens.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // DOWNLOADED is still rebroadcast for URLs that were not queued here.
                        broadcastDownloaded(url, toPath);
                    }
                }
            } else if ("com.pridetix.dj.kemarin.seventen.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel or an error from the updater only ends the URL's download count;
                // nothing is broadcast.
                String url = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isQueued(url)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.pridetix.dj.kemarin.seventen.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isQueued(url)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies FileDownloader results to the current map. forCurrent means the download was started
     * for the file that is current now, since download() stores currentFile in
     * AUDIO_CACHE_FILENAME. Results for other files are still applied when the URL has an entry in
     * the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.AUDIO_CACHE_FILENAME");
            // A broadcast without a cache filename never counts as for the current file.
            boolean forCurrent = filename != null && filename.equals(currentFile);
            // Only marks the URL and adds it to the queue set; the counter was already raised by
            // download(), so a second DOWNLOADING for a URL changes neither.
            if ("com.pridetix.dj.kemarin.seventen.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.FROM_URI");
                if (url != null && url.length() > 0 && (forCurrent || audioCache.hasItem(url))) {
                    String toPath = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.TO_PATH");

                    audioCache.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);

                    addQueued(url);

                    broadcastDownloading(url, toPath);
                }
            }
            if ("com.pridetix.dj.kemarin.seventen.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Without forCurrent and without an entry, the current map is left alone, but
                    // the block below may still update the other file's record.
                    if (forCurrent || audioCache.hasItem(url)) {
                        String toPath = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.TO_PATH");

                        audioCache.setDownloaded(url, true);
                        audioCache.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.pridetix.dj.kemarin.seventen.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pridetix.dj.kemarin.seventen.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // A download for the current file always lowers the counter, even if its
                        // URL is no longer in queuedUrls; otherwise only a queued URL does.
                        boolean queued = forCurrent || isQueued(url);
                        if (queued) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(url);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                        }
                        // Sent after the queue removal and before the counter drops, so listeners
                        // see DOWNLOADED before any save that the zero count starts.
                        broadcastDownloaded(url, toPath);
                        if (queued) {
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download belonging to another cache file is recorded in that file's saved
                    // data by the updater service. It starts only when the filename, URL and
                    // target path are all non-empty.
                    if (!forCurrent) {
                        String toPath = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.TO_PATH");

                        if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty() && toPath != null && !toPath.isEmpty()) {

                            Intent updaterIntent = new Intent(getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.setAction("com.pridetix.dj.kemarin.seventen.AudioCacheUpdater.action.SET_DOWNLOADED");
                            if (intent != null) {
                                // Copies every extra of the downloader broadcast, such as AUTOPLAY
                                // and AUTOPLAY_INTENT, before overriding the three extras below.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.pridetix.dj.kemarin.seventen.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.pridetix.dj.kemarin.seventen.extra.KEY", url);
                            updaterIntent.putExtra("com.pridetix.dj.kemarin.seventen.extra.PATH", toPath);
                            // Started as a foreground service, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.pridetix.dj.kemarin.seventen.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (forCurrent || audioCache.hasItem(url)) {
                        long progressBytes = intent.getLongExtra("com.pridetix.dj.kemarin.seventen.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.pridetix.dj.kemarin.seventen.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.TO_PATH");
                        // The name shown is the part after the last '/', or after the last '\'
                        // when there is no '/'. Example: "/x/y/a.mp3" gives "a.mp3", "c:\b.mp3"
                        // gives "b.mp3", and "c.mp3" stays "c.mp3". A null path shows an empty
                        // text.
                        String shortFilename = "";
                        if (toPath != null) {
                            int filenameIndex = toPath.lastIndexOf('/');
                            if (filenameIndex < 0) {
                                filenameIndex = toPath.lastIndexOf('\\');
                            }
                            if (filenameIndex >= 0) {
                                shortFilename = toPath.substring(filenameIndex + 1);
                            } else
                                shortFilename = toPath;
                        }

                        // The builder is shared with download(), so text and progress set here
                        // stay on it until they are overwritten.
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        Notification notification = builder.setContentText(shortFilename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.pridetix.dj.kemarin.seventen.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (forCurrent || audioCache.hasItem(url)) {
                        audioCache.setStatus(url, CacheItem.CacheStatus.CANCELLED);

                        boolean queued = forCurrent || isQueued(url);
                        if (queued) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(url);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.pridetix.dj.kemarin.seventen.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (forCurrent || audioCache.hasItem(url)) {
                        audioCache.setStatus(url, CacheItem.CacheStatus.ERROR);

                        String errorMessage = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // the message is sent in the FILE extra
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.pridetix.dj.kemarin.seventen.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.pridetix.dj.kemarin.seventen.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        boolean queued = forCurrent || isQueued(url);
                        if (queued) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(url);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the current file only when a status changed after the last completed save started.
     */
    private void saveIfChanged() {
        // Saves under currentFile; startSaver ignores an empty currentFile or a save of that file
        // already running.
        if (hasPendingChanges()) {
            startSaver(currentFile, audioCache);
        }
    }

    /**
     * Saves whether or not anything changed; still subject to startSaver's checks.
     */
    private void saveFile(String toFilename) {
        startSaver(toFilename, audioCache);
    }

    /**
     * The map is registered under the target name before the saver starts. lastSavingFile and
     * savingTime are set before the start, so no result or change can be handled between the start
     * and the bookkeeping. A second request for a file already being saved is dropped, not queued.
     */
    private void startSaver(String toFilename, AudioCacheMap audioMap) {
        if (toFilename != null && toFilename.length() > 0 && audioMap != null && !toFilename.equals(lastSavingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCache(toFilename, audioMap);
            saverIntent.putExtra("com.pridetix.dj.kemarin.seventen.extra.FILENAME", toFilename);
            lastSavingFile = toFilename;
            // Changes stamped after this moment are newer than the lastSaveTime the SAVED handler
            // will set, so they stay pending.
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Built once and then reused; it posts to the "audio_cache" channel, which onCreate creates on
     * API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Backed by a set, so adding a URL twice keeps a single entry.
     */
    private void addQueued(String url) {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(url);
    }

    /**
     * Uses the registered map for filename if one exists, else installs a new map (empty, or with
     * merge holding the previous entries) and starts loading it from storage; currentFile is
     * updated in both cases.
     */
    private void switchFile(String filename, boolean merge) {
        AudioCacheMap newMap = getCache(filename);
        // Example: switching from A to B with merge while B is not registered gives a fresh map
        // holding A's entries, registered as B, and starts loading B. When LOADED for B arrives,
        // the same map is found under B and reinstalled.
        if (newMap == null) {
            AudioCacheMap oldMap = audioCache;
            audioCache = new AudioCacheMap(mapListener);
            audioCache.statusListener = statusListener;
            // With merge, entries of the previous map are kept in the new one.
            if (merge) {
                audioCache.merge(oldMap);
            }
            putCache(filename, audioCache);

            loadFile(filename);
        } else {
            // Reattached because onDestroy detaches the listeners of every registered map.
            newMap.deleteListener = mapListener;
            newMap.statusListener = statusListener;
            if (merge && audioCache != null) {
                if (newMap != audioCache) {
                    newMap.merge(audioCache);
                }
            }
            audioCache = newMap;
        }
        // Set before returning, so by the time the loader's LOADED broadcast is handled,
        // currentFile already names this file and the normal branch accepts it.
        currentFile = filename;
    }

    /**
     * Both times start at zero, so a fresh service has nothing pending; a change stamped in the
     * same millisecond as the save start counts as saved.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Starting a load of a different name replaces lastLoadingFile, so cancels and errors for the
     * earlier name are then ignored. The loader is started as a plain service, not a foreground
     * one.
     */
    final void loadFile(String fromFilename) {
        if (fromFilename != null && fromFilename.length() > 0) {
            if (!fromFilename.equals(lastLoadingFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.pridetix.dj.kemarin.seventen.extra.FILENAME", fromFilename);
                lastLoadingFile = fromFilename;
                startService(loaderIntent);
                if (fromFilename.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    final boolean isQueued(String url) {
        return queuedUrls != null && url != null && queuedUrls.contains(url);
    }

    /**
     * The filename must not be null. No load starts for a name flagged by markNotFound or equal to
     * the current file, and lastLoadingFile is not set, so the results are routed only by the
     * MERGE_AND_DELETE extra.
     */
    public final void loadIfNotFound(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPref != null) {
                    notFound = sharedPref.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.pridetix.dj.kemarin.seventen.extra.FILENAME", filename);
                loaderIntent.putExtra("com.pridetix.dj.kemarin.seventen.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Four cases. The same file does nothing. With no current file yet, it switches and merges the
     * existing entries. With another current file, it registers and saves that file's map, then
     * switches without merging. With no map at all, it switches without merging. Example: from ""
     * to A merges, and from A to B saves A and then starts B.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (audioCache != null) {
                if (!filename.equals(currentFile)) {
                    if (currentFile != null && currentFile.length() > 0) {
                        // Keeping the old map registered under its name lets a later switch back
                        // find it in memory instead of loading it again.
                        putCache(currentFile, audioCache);
                        saveFile(currentFile);
                    } else {
                        switchFile(filename, true);
                        return;
                    }
                } else {
                    return;
                }
            }
            switchFile(filename, false);
        }
    }

    /**
     * This setter and the two below do nothing once onDestroy has cleared audioCache.
     */
    public final void setProgress(String url, int progress) {
        if (audioCache != null) {
            audioCache.setProgress(url, progress);
        }
    }

    public final void setDownloaded(String url, boolean downloaded) {
        if (audioCache != null) {
            audioCache.setDownloaded(url, downloaded);
        }
    }

    public final void setStatus(String url, CacheItem.CacheStatus status) {
        if (audioCache != null) {
            audioCache.setStatus(url, status);
        }
    }

    /**
     * Plain download: no overwrite and no autoplay.
     */
    public final boolean startDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the URL is already queued, already cached with its file on disk, or newly
     * queued; returns false for a null or empty URL, no map, or caching disabled.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(url)) {
            return true;
        }

        if (audioCache != null && url != null && url.length() > 0) {
            if (!overwrite) {
                // A cached entry whose file is missing falls through and is downloaded again.
                if (audioCache.isCached(url)) {
                    final String toPath = audioCache.getPath(url);
                    File cachedFile = new File(toPath);
                    if (cachedFile.exists()) {
                        audioCache.setStatus(url, CacheItem.CacheStatus.READY);

                        Intent intent = new Intent();
                        intent.setAction("com.pridetix.dj.kemarin.seventen.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.FROM_URI", url);
                        intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(intent);

                        return true;
                    }
                }
            }
            // This check comes after the cache hit, so files already on disk are still reported
            // while caching is disabled.
            if (!CachePreferences.isEnabled()) {
                return false;
            }

            // Marked QUEUED before the filename is generated and the downloader is started.
            audioCache.setStatus(url, CacheItem.CacheStatus.QUEUED);

            // Creates the cache directory and any missing parents; the result of mkdirs is not
            // checked.
            File dir = new File(audioCache.getDirectory());
            dir.mkdirs();

            // A new name is generated and stored on every queued download, including when
            // overwrite is requested.
            String filename = audioCache.generateFilename(url);
            audioCache.setFilename(url, filename);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.FROM_URI", url);
            String downloadPath = audioCache.getPath(url);
            intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.TO_PATH", downloadPath);
            intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.AUTOPLAY", autoplay);
            // Lets the receivers tell whether a result belongs to the file that is current when it
            // arrives.
            intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.AUTOPLAY_INTENT", autoplayIntent);
            intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.OVERWRITE", false);
            ArrayList<String> blackList = new ArrayList<>();
            blackList.add("text/html");

            intent.putStringArrayListExtra("com.pridetix.dj.kemarin.seventen.extra.UNACCEPTABLE_MIME_TYPES", blackList);

            // Clears any file name left on the shared builder by earlier progress updates.
            Notification notification = getNotificationBuilder()
                    .setContentText("").build();

            // Only a download that is really queued raises the counter and makes the service
            // foreground; its finish broadcast lowers the counter again.
            activeDownloads++;

            // Each queued download calls startForeground again with the same id and the same
            // notification.
            startForeground(R.id.audio_download_notification, notification);

            // The URL is added to queuedUrls after the downloader starts; until then a repeated
            // call is not caught by isQueued at the top.
            startService(intent);

            // mark the file as being downloaded
            addQueued(url);
            return true;
        }

        return false;
    }

    /**
     * Sends a cancel only for entries that are QUEUED or DOWNLOADING. No local state changes here;
     * status and counter change when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String url) {
        if (audioCache != null && url != null && url.length() > 0) {
            CacheItem.CacheStatus status = audioCache.getStatus(url);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent downloadIntent = new Intent("com.pridetix.dj.kemarin.seventen.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloadIntent.putExtra("com.pridetix.dj.kemarin.seventen.extra.FROM_URI", url);
                downloadIntent.putExtra("com.pridetix.dj.kemarin.seventen.extra.TIMESTAMP", System.currentTimeMillis());
                downloadIntent.putExtra("com.pridetix.dj.kemarin.seventen.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(downloadIntent);
            }
        }
    }

    /**
     * Returns false when caching is disabled or the URL has no cached entry. True means a
     * background delete was started or the entry was reset, not that the file is already gone. An
     * empty stored path also returns true without touching the entry.
     */
    public final boolean deleteCachedFile(final String url) {
        if (audioCache != null && url != null && url.length() > 0) {
            if (!CachePreferences.isEnabled()) {
                return false;
            }
            if (audioCache.isCached(url)) {
                final String path = audioCache.getPath(url);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask fileDelTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                            @Override
                            public final void processFinish(boolean success) {
                                // On success the entry is reset to not downloaded and READY before
                                // DELETED is broadcast; on failure the entry is left unchanged.
                                if (success) {
                                    audioCache.setDownloaded(url, false);
                                    audioCache.setStatus(url, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(url, path);
                                } else {
                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        fileDelTask.execute(path);
                        return true;
                    } else {
                        // A file that is already missing resets the entry at once, without any
                        // broadcast.
                        audioCache.setDownloaded(url, false);
                        audioCache.setStatus(url, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() when no map is installed, which happens only after onDestroy.
     */
    public final CacheItem getItem(String url) {
        if (audioCache != null) {
            return audioCache.getItem(url);
        }
        return CacheItem.empty();
    }

    /**
     * Tells whether the URL has an entry.
     */
    public final boolean hasItem(String url) {
        if (audioCache != null) {
            return audioCache.hasItem(url);
        }
        return false;
    }

    /**
     * These lookups return false or an empty path when no map is installed.
     */
    public final boolean isCached(String url) {
        if (audioCache != null) {
            return audioCache.isCached(url);
        }
        return false;
    }

    public final String getCachePath(String url) {
        if (audioCache != null) {
            return audioCache.getPath(url);
        }
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands out this service instance, wrapped in a new binder on each bind.
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the broadcast manager, the low-importance notification channel, the current map's
     * status listener and the four receivers. Each receiver is registered only once, guarded by
     * its null check.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), importance);
            // Keeps the download notification off the lock screen, and without badge, lights or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one of this service's own,
        // so status changes are never applied to EMPTY.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY)
            audioCache = new AudioCacheMap(mapListener);
        audioCache.statusListener = statusListener;

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.pridetix.dj.kemarin.seventen.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pridetix.dj.kemarin.seventen.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pridetix.dj.kemarin.seventen.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.pridetix.dj.kemarin.seventen.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pridetix.dj.kemarin.seventen.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.pridetix.dj.kemarin.seventen.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.pridetix.dj.kemarin.seventen.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.pridetix.dj.kemarin.seventen.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Reset so that the receivers' equals checks start from no save in flight;
                // lastLoadingFile below is reset the same way.
                lastSavingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.pridetix.dj.kemarin.seventen.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.pridetix.dj.kemarin.seventen.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.pridetix.dj.kemarin.seventen.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.pridetix.dj.kemarin.seventen.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                lastLoadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.pridetix.dj.kemarin.seventen.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.pridetix.dj.kemarin.seventen.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.pridetix.dj.kemarin.seventen.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so results of the save started below are not handled by
     * this instance. That save still runs, because startSaver registers the map for the saver
     * before it starts.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            lastSavingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            lastLoadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before audioCache is cleared, since it saves that map.
        saveIfChanged();

        if (audioCache != null) {
            audioCache.statusListener = null;
            audioCache.deleteListener = null;
        }
        // Maps of earlier files stay registered for the saver, without listeners to this service.
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusListener = null;
                map.deleteListener = null;
            }
        }
        // After this, every public accessor falls back to its empty result and the setters do
        // nothing.
        audioCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null; an unknown action is ignored.
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are pending.
        final String action = intent.getAction();
        if (action.equals("com.pridetix.dj.kemarin.seventen.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.pridetix.dj.kemarin.seventen.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing filename falls back to currentFile; if both are empty, saveFile
            // ignores the request.
            String filename = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.pridetix.dj.kemarin.seventen.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save runs only when a change is newer than the last
            // completed save.
            if (!onlyIfChanged || hasPendingChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.pridetix.dj.kemarin.seventen.AudioCache.action.LOAD_CACHE")) {
            // An empty name with no current file reaches loadFile, which ignores it.
            String filename = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.pridetix.dj.kemarin.seventen.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.pridetix.dj.kemarin.seventen.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.pridetix.dj.kemarin.seventen.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.pridetix.dj.kemarin.seventen.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pridetix.dj.kemarin.seventen.extra.AUTOPLAY_INTENT");

            // The result of download() is discarded; outcomes reach callers only through
            // broadcasts.
            download(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.pridetix.dj.kemarin.seventen.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.FROM_URI");
            // Any result of deleteCachedFile is discarded here as well.
            deleteCachedFile(url);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Every outgoing event is a local broadcast with CATEGORY_DEFAULT, the category each filter in
     * onCreate requires.
     */
    void broadcastDownloading(String url, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pridetix.dj.kemarin.seventen.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.FROM_URI", url);
        intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pridetix.dj.kemarin.seventen.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.FROM_URI", url);
        intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pridetix.dj.kemarin.seventen.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.FROM_URI", url);
        intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pridetix.dj.kemarin.seventen.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pridetix.dj.kemarin.seventen.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pridetix.dj.kemarin.seventen.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pridetix.dj.kemarin.seventen.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries an empty FILE extra, so receivers cannot tell which file or URL failed.
        intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass a URL as filename. The message goes in ERROR_MESSAGE and the URL in FILE,
     * unlike the downloader error path, which puts the message itself in FILE.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.pridetix.dj.kemarin.seventen.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }
}

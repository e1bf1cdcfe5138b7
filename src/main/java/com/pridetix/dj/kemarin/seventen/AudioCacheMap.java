package com.pridetix.dj.kemarin.seventen;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps URLs to their CacheItem. The cache sync task and the loader, saver and updater services
 * use a map on worker threads, so reads go to a concurrent map and every change puts a new
 * CacheItem under the map's lock instead of changing the item in place.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onDeleteResult(String url, String path, boolean success);
    }

    /**
     * Shared map with no listeners; AudioCacheService never attaches listeners to it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * ConcurrentHashMap rejects null keys and values, hence the null checks before each put.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    /**
     * Volatile, so a listener set on one thread is seen by worker threads without taking the lock.
     */
    public volatile FileDeleteListener deleteListener;
    public volatile StatusListener statusListener;

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Copies the items of other into this map; other's items replace those with the same URL,
     * since they are the changes made while this map was loading.
     */
    public void merge(AudioCacheMap other) {
        // Afterwards both maps hold the same CacheItem objects, which relies on items never being
        // changed in place.
        if (other != null && other != this) {
            synchronized (this) {
                items.putAll(other.items);
            }
        }
    }

    /**
     * Creates the item when missing; statusListener is told only when the status really changes.
     */
    public void setStatus(String url, CacheItem.CacheStatus status) {
        if (url == null || url.length() == 0 || status == null) {
            return;
        }
        boolean changed;
        synchronized (this) {
            CacheItem item = editableItem(url);
            // A new item counts as changed even when its default status equals the new one.
            changed = item.status != status || !items.containsKey(url);
            item.status = status;
            // The changed copy replaces the old item, so readers without the lock never see a
            // half-changed item.
            items.put(url, item);
        }
        // Told outside the lock, because the listener may call back into this map.
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public CacheItem.CacheStatus getStatus(String url) {
        // A null or unknown URL gives the status of the empty item.
        return getItem(url).status;
    }

    public boolean hasItem(String url) {
        return url != null && items.containsKey(url);
    }

    /**
     * The item of url, or the shared CacheItem.empty() when there is none.
     */
    public CacheItem getItem(String url) {
        CacheItem item = (url != null) ? items.get(url) : null;
        // Callers must not change the result: it is the live item in the map or the shared empty
        // one.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Sets the persistent (downloaded) flag, creating the item when missing.
     */
    public void setDownloaded(String url, boolean downloaded) {
        if (url == null || url.length() == 0) {
            return;
        }
        synchronized (this) {
            CacheItem item = editableItem(url);
            item.persistent = downloaded;
            items.put(url, item);
        }
    }

    /**
     * True when url has an item that was downloaded and names a file.
     */
    public boolean isCached(String url) {
        CacheItem item = getItem(url);
        return item.persistent && item.path != null && item.path.length() > 0;
    }

    /**
     * The absolute path of the file of the item with key urlOrName, or, when no item has that
     * key, of the file named urlOrName in the cache folder; "" when there is no file name.
     */
    public String getPath(String urlOrName) {
        if (urlOrName == null || urlOrName.length() == 0) {
            return "";
        }
        CacheItem item = items.get(urlOrName);
        // A key that names an item uses that item's file name; an item with an empty name gives
        // "".
        String name = (item != null) ? item.path : urlOrName;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * The cache folder. The map has no Context, so it is a fixed folder in the shared music
     * folder.
     */
    public String getDirectory() {
        // Only a path is built; the folder is not created here.
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "seventen_cache").getAbsolutePath();
    }

    /**
     * A file name unique per URL: a hash of the whole URL, then the URL's last path segment
     * (without query) made safe for a file name, which keeps the extension.
     */
    public String generateFilename(String url) {
        String hash = hashHex(url != null ? url : "");
        String segment = (url != null) ? url : "";
        int end = segment.length();
        int query = segment.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = segment.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        segment = segment.substring(0, end);
        segment = segment.substring(segment.lastIndexOf('/') + 1);
        // Any other character becomes "_", e.g. "my song.mp3" becomes "my_song.mp3".
        segment = segment.replaceAll("[^A-Za-z0-9._-]", "_");
        // The end is kept, so the extension stays; the hash keeps the name unique.
        if (segment.length() > 64) {
            // E.g. a 70-character segment keeps its last 64 characters.
            segment = segment.substring(segment.length() - 64);
        }
        // A URL ending in "/" has an empty segment, so the name is the hash alone.
        return (segment.length() > 0) ? hash + "_" + segment : hash;
    }

    /**
     * Sets the file name of url's item, creating the item when missing. A different file the
     * item had before is deleted and the result told to deleteListener.
     */
    public void setFilename(String url, String name) {
        if (url == null || url.length() == 0) {
            return;
        }
        // Null is stored as "", so the item never holds a null path from this method.
        String newName = (name != null) ? name : "";
        String oldName;
        synchronized (this) {
            CacheItem item = editableItem(url);
            oldName = item.path;
            item.path = newName;
            items.put(url, item);
        }
        // Deletion runs outside the lock, so file work does not hold up other map users.
        if (oldName != null && oldName.length() > 0 && !oldName.equals(newName)) {
            File oldFile = new File(getDirectory(), oldName);
            // A missing old file is not deleted and not reported to the listener.
            if (oldFile.exists()) {
                boolean success = oldFile.delete();
                FileDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(url, oldFile.getAbsolutePath(), success);
                }
            }
        }
    }

    /**
     * Keeps the playback progress of url, creating the item when missing.
     */
    public void setProgress(String url, int progress) {
        if (url == null || url.length() == 0) {
            return;
        }
        synchronized (this) {
            CacheItem item = editableItem(url);
            item.progress = progress;
            items.put(url, item);
        }
    }

    /**
     * Writes the map as one JSON object with an object (path, persistent, status, progress) per
     * URL; the stream is not closed.
     */
    public void write(OutputStream out) throws IOException {
        JSONObject root = new JSONObject();
        try {
            // Iteration over a ConcurrentHashMap is weakly consistent, so changes made during the
            // write may or may not be included.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("path", item.path);
                object.put("persistent", item.persistent);
                // Every stored item needs a non-null status, or name() throws
                // NullPointerException.
                object.put("status", item.status.name());
                object.put("progress", item.progress);
                root.put(entry.getKey(), object);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(root.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Adds the items written by write to this map; throws IOException when the data cannot be
     * read, and then leaves the map as it was.
     */
    public void read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // The whole stream is read into memory before parsing.
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        // Items are gathered apart and added only once all have parsed, so one bad entry leaves
        // the map as it was.
        Map<String, CacheItem> loaded = new HashMap<>();
        try {
            JSONObject root = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String url = keys.next();
                // Each value must be an object; anything else throws JSONException.
                JSONObject object = root.getJSONObject(url);
                CacheItem item = new CacheItem();
                item.path = object.optString("path", "");
                item.persistent = object.optBoolean("persistent", false);
                // An unknown status name throws IllegalArgumentException, which fails the whole
                // read.
                item.status = CacheItem.CacheStatus.valueOf(object.optString("status", "NONE"));
                item.progress = object.optInt("progress", 0);
                loaded.put(url, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        synchronized (this) {
            // Loaded items replace existing ones with the same URL; other items stay.
            items.putAll(loaded);
        }
    }

    /**
     * A copy of url's item to change and put back, or a new item; callers hold the map's lock.
     */
    private CacheItem editableItem(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item.copy() : new CacheItem();
    }

    private static String hashHex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // 8 bytes (16 hex digits) are plenty to tell the URLs of a device apart.
            for (int i = 0; i < 8; i++) {
                // Two hex digits per byte, e.g. byte 0x0a gives "0a", so the result is always 16
                // characters.
                hex.append(String.format("%02x", digest[i] & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime has SHA-1.
            throw new IllegalStateException(e);
        }
    }
}

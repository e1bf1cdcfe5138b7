package com.pridetix.dj.kemarin.seventen;

/**
 * One entry of an AudioCacheMap: the cached file of a URL and what is happening to it.
 * AudioCacheMap never changes an item that is in a map; it puts a changed copy instead, so an
 * item handed out by getItem keeps its values and can be read on any thread.
 */
public class CacheItem {

    public enum CacheStatus {
        /**
         * Stored and compared by enum constant, so the order and names are what callers switch on.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every empty() call returns this one object, so a change to it would show for all URLs
     * without an item.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** Name of the file inside the cache folder, "" when there is none. */
    public String path = "";
    /** True when the file was downloaded and is kept. */
    public boolean persistent;
    public CacheStatus status = CacheStatus.NONE;
    /** Playback progress kept for the item. */
    public int progress;

    /**
     * Shared item returned for URLs that have none; it must not be changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * To change an item: copy it, change the copy, then put the copy into the map.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.persistent = persistent;
        item.status = status;
        // Every field is copied. A new field must be added here too, or copies lose it.
        item.progress = progress;
        return item;
    }
}

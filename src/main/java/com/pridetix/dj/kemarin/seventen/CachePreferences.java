package com.pridetix.dj.kemarin.seventen;

/**
 * Cache settings. The callers have no Context, so the settings are static fields of this class
 * (package-private so a test can change them).
 */
public class CachePreferences {

    /**
     * Defaults: cache on, no automatic downloads, unused files checked. These are read without
     * synchronization, so changes from a test should happen before the cache code runs.
     */
    static boolean enabled = true;
    static boolean autoDownload = false;
    static boolean deleteUnused = true;

    /** Whether files may be downloaded into and deleted from the cache. */
    public static boolean isEnabled() {
        return enabled;
    }

    /** Whether queued items of a playlist are downloaded by the cache sync. */
    public static boolean isAutoDownload() {
        return autoDownload;
    }

    /** Whether the cache sync checks that cached files still exist. */
    public static boolean isDeleteUnused() {
        return deleteUnused;
    }
}

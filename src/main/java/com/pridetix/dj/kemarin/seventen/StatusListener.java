package com.pridetix.dj.kemarin.seventen;

/**
 * Told when the status of a URL in an AudioCacheMap changes.
 */
public interface StatusListener {
    /**
     * status is the new status of the item kept under url.
     */
    void onStatusChanged(String url, CacheItem.CacheStatus status);
}

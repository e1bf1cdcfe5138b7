package com.pridetix.dj.kemarin.seventen;

/**
 * Marks a listener of the audio cache, such as AudioCacheService.
 */
public interface CacheListener {
}

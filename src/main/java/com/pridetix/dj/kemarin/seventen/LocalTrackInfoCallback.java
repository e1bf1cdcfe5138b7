package com.pridetix.dj.kemarin.seventen;

/**
 * Receives the tags read from a track file (LocalTrackInfoLoader, RemoteTrackInfoLoader).
 */
public interface LocalTrackInfoCallback {

    /**
     * Called on the main thread; tags is null when the file has none or could not be read.
     */
    void onTagsLoaded(TrackTags tags);
}

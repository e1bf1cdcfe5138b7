package com.pridetix.dj.kemarin.seventen;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year tags of a track file; a tag the file lacks is "".
 */
public class TrackTags {
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tags from a retriever whose data source is set; null when none of them is found.
     */
    static TrackTags read(MediaMetadataRetriever retriever) {
        TrackTags tags = new TrackTags();
        tags.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A single tag is enough to return a result; the missing ones stay "".
        if (tags.artist.isEmpty() && tags.album.isEmpty() && tags.year.isEmpty()) {
            return null;
        }
        return tags;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Trimmed, so a tag of only spaces counts as missing.
        return (value != null) ? value.trim() : "";
    }
}

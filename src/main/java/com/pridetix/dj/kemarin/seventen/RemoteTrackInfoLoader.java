package com.pridetix.dj.kemarin.seventen;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a remote audio file by its URL in the background and
 * hands them to its callback on the main thread.
 */
public class RemoteTrackInfoLoader extends InfoTask<String, TrackTags> {

    private final LocalTrackInfoCallback callback;

    public RemoteTrackInfoLoader(LocalTrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackTags doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The URL is read with an empty header map.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackTags.read(retriever);
        } catch (RuntimeException e) {
            // setDataSource fails with an IllegalArgumentException or RuntimeException on a URL
            // it cannot read
            return null;
        } finally {
            try {
                // Released whether reading worked or not. release declares IOException, which is
                // ignored.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        // tags is null when the URL could not be read, and the callback gets it as is.
        callback.onTagsLoaded(tags);
    }
}

package com.pridetix.dj.kemarin.seventen;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of a track in the app's assets in the background and
 * hands them to its callback on the main thread.
 */
public class LocalTrackInfoLoader extends InfoTask<AssetFileDescriptor, TrackTags> {

    private final LocalTrackInfoCallback callback;

    public LocalTrackInfoLoader(LocalTrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackTags doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read, and it is closed here, so the caller must not use it
        // afterwards.
        AssetFileDescriptor fd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackTags.read(retriever);
        } catch (RuntimeException e) {
            // setDataSource fails with an IllegalArgumentException or RuntimeException on a file
            // it cannot read
            return null;
        } finally {
            // Each close has its own try, so a failure releasing the retriever still lets the
            // descriptor be closed.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                fd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        // The callback is called without a null check, so the loader needs one.
        callback.onTagsLoaded(tags);
    }
}

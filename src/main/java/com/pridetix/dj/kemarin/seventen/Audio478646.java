package com.pridetix.dj.kemarin.seventen;

import android.content.Intent;
import android.widget.Toast;

/**
 * Audio player screen for the playlist in the Audio478646 string array resources, kept by
 * Audio478646_PlaylistManager.
 */
public class Audio478646 extends PlaylistActivity {

    public Audio478646() {
        // Manager calls go to Audio478646_PlaylistManager, whose methods are named isLoading,
        // setLoadedPlaylist and getLoadedPlaylist.
        super("Audio478646/playlist_478646", "Audio478646_playlist.json", R.string.Audio478646_activity_title,
                new int[]{R.array.Audio478646_track_files, R.array.Audio478646_track_titles,
                        R.array.Audio478646_track_descriptions, R.array.Audio478646_track_types},
                Audio478646_PlaylistManager.class, Audio478646_PlaylistManager.getActionPrefix());
    }

    @Override
    protected boolean isManagerLoading() {
        // True while that manager is loading for this context.
        return Audio478646_PlaylistManager.isLoading(this);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio478646_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio478646_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio478646_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoCallbackImpl(this, item);
    }

    @Override
    protected LocalTrackInfoCallback newLocalTrackInfoCallback(AudioItem item) {
        return new LocalTrackInfoCallbackImpl(this, item);
    }

    @Override
    protected Runnable newLocalTrackInfoFailureRunnable(AudioItem item) {
        return new LocalTrackInfoFailureRunnable(this, item);
    }

    @Override
    protected Runnable newNoPendingItemRunnable() {
        return new NoPendingItemRunnable(this);
    }

    /**
     * Receives the outcome of an info fetch for one item; a fetched page goes to the activity, a
     * failure only records the stream URL.
     */
    static final class TrackInfoCallbackImpl implements TrackInfoCallback {
        /**
         * A strong reference, so the activity stays reachable for as long as this callback does.
         */
        final Audio478646 activity;
        final AudioItem item;

        TrackInfoCallbackImpl(final Audio478646 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onFetched(final ShoutcastInfo info) {
            // The info is handed on unchanged, with the item the callback was made for.
            this.activity.showTrackInfo(this.item, info);
        }

        @Override
        public final void onFailed(final String url, final int code) {
            // Cases ERROR_NOT_STATUS_PAGE and ERROR_NOT_FETCHED both store the URL
            // (ERROR_NOT_STATUS_PAGE falls through into ERROR_NOT_FETCHED); any other code leaves
            // lastBadStatusUrl unchanged.
            switch (code) {
                case TrackInfoLoader.ERROR_NOT_STATUS_PAGE: {
                    this.activity.lastBadStatusUrl = url;
                }
                case TrackInfoLoader.ERROR_NOT_FETCHED: {
                    this.activity.lastBadStatusUrl = url;
                }
            }
        }
    }

    /**
     * Fills the activity's track info fields from loaded tags, then shows the track info dialog.
     */
    static final class LocalTrackInfoCallbackImpl implements LocalTrackInfoCallback {
        /**
         * Both fields are set once in the constructor and never changed.
         */
        final Audio478646 activity;
        final AudioItem item;

        LocalTrackInfoCallbackImpl(final Audio478646 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTagsLoaded(final TrackTags tags) {
            // The progress dialog is removed before the track info dialog is shown, so both are never
            // up together.
            this.activity.removeDialog(DIALOG_PROGRESS);
            this.activity.resetTrackInfo();
            this.activity.trackInfoTitle = this.item.title;
            // Null tags leave artist, album and year as empty strings rather than null.
            if (tags != null) {
                this.activity.trackInfoArtist = tags.artist;
                this.activity.trackInfoAlbum = tags.album;
                this.activity.trackInfoYear = tags.year;
            }
            else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            // The shoutcast field is always cleared here, whatever the tags hold.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.updateTrackInfo();
            // Set before preparation here, unlike LocalTrackInfoFailureRunnable, where it is set
            // only after prepareTrackInfoDialog.
            this.activity.showingTrackInfo = true;
            this.activity.prepareTrackInfoDialog();
            this.activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows track info with only title and description, every tag field blank.
     */
    static final class LocalTrackInfoFailureRunnable implements Runnable {
        final Audio478646 activity;
        final AudioItem item;

        LocalTrackInfoFailureRunnable(final Audio478646 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // The progress dialog is removed first, then the track info dialog is shown last, after
            // the fields are set.
            this.activity.removeDialog(DIALOG_PROGRESS);
            this.activity.resetTrackInfo();
            // Runs before the fields are filled and before showingTrackInfo is set, so preparation
            // sees the reset values.
            this.activity.prepareTrackInfoDialog();
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.updateTrackInfo();
            this.activity.showingTrackInfo = true;
            // Shown last, after updateTrackInfo has taken the blank tag fields.
            this.activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Closes the progress dialog and shows a long toast saying track info could not be obtained.
     */
    static final class NoPendingItemRunnable implements Runnable {
        final Audio478646 activity;

        NoPendingItemRunnable(final Audio478646 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // The toast takes the place of any info dialog for this request.
            this.activity.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

/*
 * Binds one playlist screen to its own manager and resource arrays. The constructor hands
 * PlaylistActivity the asset path, saved playlist file, title and arrays, and each hook forwards
 * to a static method of Audio478526_PlaylistManager. The nested callbacks and runnables hold the
 * activity and an item, so the result of a track info lookup fills this activity's track info
 * fields and opens or closes its dialogs.
 */
package com.pridetix.dj.kemarin.seventen;

import android.content.Intent;
import android.widget.Toast;

/**
 * Audio player screen for the playlist in the Audio478526 string array resources, kept by
 * Audio478526_PlaylistManager.
 */
public class Audio478526 extends PlaylistActivity {

    public Audio478526() {
        // The array ids go in the order files, titles, descriptions, types, and the action prefix
        // comes from the same manager class, so both stay matched to this screen.
        super("Audio478526/playlist_478526", "Audio478526_playlist.json", R.string.Audio478526_activity_title,
                new int[]{R.array.Audio478526_track_files, R.array.Audio478526_track_titles,
                        R.array.Audio478526_track_descriptions, R.array.Audio478526_track_types},
                Audio478526_PlaylistManager.class, Audio478526_PlaylistManager.getActionPrefix());
    }

    @Override
    protected boolean isManagerLoading() {
        // True while the manager is either loading or expanding a playlist.
        return Audio478526_PlaylistManager.loadingOrExpandingInProgress(this);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio478526_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio478526_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio478526_PlaylistManager.getCurrentPlaylist();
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
     * Gives the nested TrackInfoCallbackImpl one entry point for a fetched result.
     */
    void showTrackResult(AudioItem item, ShoutcastInfo result) {
        showTrackInfo(item, result);
    }

    /**
     * Receives the outcome of an info fetch for one item: a fetched result is shown, while a
     * failure at most records the URL.
     */
    static final class TrackInfoCallbackImpl implements TrackInfoCallback {
        final Audio478526 owner;

        TrackInfoCallbackImpl(final Audio478526 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onFetched(final ShoutcastInfo result) {
            owner.showTrackResult(item, result);
        }

        @Override
        public final void onFailed(final String url, final int errorId) {
            // Only ERROR_NOT_STATUS_PAGE and ERROR_NOT_FETCHED keep the URL.
            if (errorId == TrackInfoLoader.ERROR_NOT_STATUS_PAGE || 
                    errorId == TrackInfoLoader.ERROR_NOT_FETCHED) {
                owner.lastBadStatusUrl = url;
            }
        }

        final AudioItem item;
    }

    /**
     * Fills the track info fields from a lookup result and shows the info dialog, closing the
     * progress dialog first.
     */
    static final class LocalTrackInfoCallbackImpl implements LocalTrackInfoCallback {
        @Override
        public final void onTagsLoaded(final TrackTags track) {
            // The progress dialog goes first, so it is never shown together with the track info
            // dialog.
            owner.removeDialog(DIALOG_PROGRESS);
            owner.resetTrackInfo();
            owner.trackInfoTitle = item.title;
            // A null result still opens the dialog, with artist, album and year set to empty
            // strings.
            if (track != null) {
                owner.trackInfoArtist = track.artist;
                owner.trackInfoAlbum = track.album;
                owner.trackInfoYear = track.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            // The Shoutcast field is always empty on this path; only the item's own description is
            // shown with the tags.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.updateTrackInfo();
            owner.showingTrackInfo = true;
            owner.prepareTrackInfoDialog();
            owner.showDialog(DIALOG_TRACK_INFO);
        }

        final AudioItem item;
        final Audio478526 owner;

        LocalTrackInfoCallbackImpl(final Audio478526 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }
    }

    static final class LocalTrackInfoFailureRunnable implements Runnable {
        final Audio478526 owner;

        @Override
        public final void run() {
            // Used when the tag lookup fails: the dialog still opens, with only the title and
            // description filled.
            owner.removeDialog(DIALOG_PROGRESS);
            owner.resetTrackInfo();
            // Unlike onTagsLoaded, the dialog is prepared here before the fields are set, and
            // updateTrackInfo follows them.
            owner.prepareTrackInfoDialog();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.updateTrackInfo();
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_TRACK_INFO);
        }

        final AudioItem item;

        LocalTrackInfoFailureRunnable(final Audio478526 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }
    }

    /**
     * Closes the progress dialog and tells the user the track info could not be fetched.
     */
    static final class NoPendingItemRunnable implements Runnable {
        final Audio478526 owner;

        @Override
        public final void run() {
            // Unlike the other paths, this one opens no track info dialog and leaves the track
            // info fields untouched.
            owner.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(owner, R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();
        }

        NoPendingItemRunnable(final Audio478526 owner) {
            this.owner = owner;
        }
    }
}

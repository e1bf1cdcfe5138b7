/*
 * An abstract screen that shows one playlist's tracks and plays the one the user taps. In onCreate
 * it listens for its manager's local broadcasts and asks the manager service to load the playlist
 * file, unless a load is already running. A NOT_LOADED broadcast makes it build the playlist from
 * the track arrays. A LOADED or EXPANDED broadcast hands the playlist to the list adapter, using
 * AudioService's own instance when both hold the same playlist. A track's context menu stores
 * pendingItem and shows a progress dialog; preparing that dialog starts a loader whose callbacks,
 * made by the subclass, fill the track info fields for the track info dialog.
 */
package com.pridetix.dj.kemarin.seventen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * A screen of one playlist from its track arrays, loaded, expanded and saved through its own
 * PlaylistManager: it lists the tracks, plays a tapped track through AudioService and shows a
 * track's info from its context menu. The subclass names its playlist, its manager (whose static
 * calls differ by name) and its track info pieces.
 */
public abstract class PlaylistActivity extends AndromoActivity implements AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnCreateContextMenuListener {

    /**
     * Managed dialog ids, passed to showDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    /**
     * Used as the context menu group id; the menu item id carries the row position instead.
     */
    private static final int CONTEXT_ITEM_TRACK_INFO = 6;

    /**
     * Prefix of the extra keys on the EXPAND intent sent to the manager service.
     */
    private static final String EXTRA_PREFIX = "com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * The track info is saved as one array in the order title, artist, album, year, shoutcast,
     * description, which is the parameter order of setTrackInfo on restore.
     */
    private static final String STATE_TRACK_INFO = "TrackInfo";

    // Track info shown in the track info dialog
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set by showTrackInfo and cleared by the dialog's OK button or by cancelling; onPrepareDialog
     * fills the view only while it is true.
     */
    boolean showingTrackInfo;

    // Last live stream whose status page failed
    volatile String lastBadStatusUrl;

    // Item being looked up, and the task looking it up
    AudioItem pendingItem;
    /**
     * Non-null only while a loader runs; updateTrackInfo, showTrackInfo, a failed asset open,
     * cancelling the progress dialog and onDestroy all clear it.
     */
    InfoTask currentTask;

    /**
     * Either the manager's instance or, when it is the playlist being played, AudioService's
     * instance, so that marking the current track reads the service's state.
     */
    private Playlist playlist;
    private AudioService audioService;
    private boolean serviceBound;
    private RecyclerView recyclerView;
    private View trackInfoView;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created with the activity, so runnables posted to it from loader callbacks run on the main
     * thread.
     */
    private final Handler handler = new Handler();

    private final String playlistId;
    private final String playlistFilename;
    private final int titleResId;
    // The files, titles, descriptions and track types arrays, in that order
    private final int[] trackArrays;
    private final Class<? extends Service> managerClass;
    /**
     * Prefix of this manager's action and broadcast names, e.g. prefix +
     * "broadcast.PLAYLIST_LOADED" or prefix + "action.EXPAND".
     */
    private final String managerActionPrefix;

    /**
     * trackArrays must hold at least four resource ids, because expandPlaylist reads indices 0 to
     * 3.
     */
    protected PlaylistActivity(String playlistId, String playlistFilename, int titleResId, int[] trackArrays,
                               Class<? extends Service> managerClass, String managerActionPrefix) {
        this.playlistId = playlistId;
        this.playlistFilename = playlistFilename;
        this.titleResId = titleResId;
        this.trackArrays = trackArrays;
        this.managerClass = managerClass;
        this.managerActionPrefix = managerActionPrefix;
    }

    /**
     * When true, onCreate sends no load intent and waits for the running load's broadcast.
     */
    protected abstract boolean isManagerLoading();

    protected abstract Intent createLoadIntent(String filename);

    protected abstract void setManagerPlaylist(Playlist playlist);

    protected abstract Playlist getManagerPlaylist();

    /**
     * Callback for TrackInfoLoader, which reads a live stream's status page.
     */
    protected abstract TrackInfoCallback newTrackInfoCallback(AudioItem item);

    /**
     * Callback for LocalTrackInfoLoader and also for RemoteTrackInfoLoader, since both deliver
     * file tags.
     */
    protected abstract LocalTrackInfoCallback newLocalTrackInfoCallback(AudioItem item);

    /**
     * Posted when the asset file of a local track cannot be opened, after the pending state is
     * cleared.
     */
    protected abstract Runnable newLocalTrackInfoFailureRunnable(AudioItem item);

    /**
     * Posted when the progress dialog is prepared while nothing is pending.
     */
    protected abstract Runnable newNoPendingItemRunnable();

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef is a weak reference, so get() may return null; the check below then skips
            // sharing and onItemClick ignores taps.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Playing this playlist already: share the service's instance, so the rows show its
            // current track
            if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                setPlaylist(audioService.getPlaylist());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED and EXPANDED are handled the same way: the manager's playlist is shown, or
            // the service's instance if the two are the same playlist.
            if ((managerActionPrefix + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (managerActionPrefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                Playlist managerPlaylist = getManagerPlaylist();
                if (managerPlaylist != null) {
                    boolean playing = (audioService != null) && managerPlaylist.isSamePlaylist(audioService.getPlaylist());
                    setPlaylist(playing ? audioService.getPlaylist() : managerPlaylist);
                }
            } else if ((managerActionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // The file could not be loaded, so the playlist is rebuilt from the resource
                // arrays and the manager saves it.
                expandPlaylist();
            } else if (recyclerView.getAdapter() != null) {
                // The service's state changed: the current track's mark follows it
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(titleResId);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with a null playlist; rows appear once setPlaylist runs from a
        // broadcast or the service connection.
        recyclerView.setAdapter(new AudioListAdapter(this, this, this, null, R.layout.audio_list_row_audio478638));

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            String[] info = savedInstanceState.getStringArray(STATE_TRACK_INFO);
            if (info != null) {
                // Index order matches the array written in onSaveInstanceState.
                setTrackInfo(info[0], info[1], info[2], info[3], info[4], info[5]);
            }
        }

        IntentFilter filter = new IntentFilter(managerActionPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerActionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerActionPrefix + "broadcast.PLAYLIST_EXPANDED");
        // STATE_CHANGED comes from the audio side and only refreshes the rows.
        filter.addAction("com.pridetix.dj.kemarin.seventen.broadcast.STATE_CHANGED");
        // The managers send their broadcasts in the default category
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);

        // A load already under way brings the playlist with its broadcast
        if (!isManagerLoading()) {
            // The manager's answer comes back as one of the broadcasts registered above.
            startService(createLoadIntent(playlistFilename));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!serviceBound) {
            // The action is only a label here; bindService with BIND_AUTO_CREATE creates the
            // service if it is not running.
            bindService(new Intent("com.pridetix.dj.kemarin.seventen.audio.action.START", null, this, AudioService.class),
                    audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart binds whenever the service is not bound, so it is unbound here even before it
        // connected.
        unbindService(audioConnection);
        serviceBound = false;
        audioService = null;
    }

    @Override
    protected void onDestroy() {
        // Registered in onCreate, so it is unregistered in the matching onDestroy; cancelling the
        // task keeps its callback from touching a destroyed screen.
        broadcastManager.unregisterReceiver(receiver);
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        outState.putStringArray(STATE_TRACK_INFO, new String[]{trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoYear, trackInfoShoutcast, trackInfoDescription});
    }

    private void setPlaylist(Playlist playlist) {
        // The adapter is always an AudioListAdapter, as set in onCreate.
        this.playlist = playlist;
        ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
    }

    /**
     * Builds the playlist from the track arrays through the manager, which saves it afterwards.
     */
    private void expandPlaylist() {
        // The manager gets the built playlist before the EXPAND intent is sent, and the EXPANDED
        // broadcast then reaches the receiver.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = playlistId;
        expander.className = getClass().getName();
        setManagerPlaylist(expander.build());

        Intent intent = new Intent(managerActionPrefix + "action.EXPAND", null, this, managerClass);
        // Indices 0 to 3 are the files, titles, descriptions and track types arrays, in the order
        // the field comment gives.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", trackArrays[0]);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", trackArrays[1]);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", trackArrays[2]);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackArrays[3]);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFilename);
        // Asks the manager to write the expanded playlist to playlistFilename, so a later load can
        // find it.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Taps are ignored before the playlist arrives, on rows the playlist marks as not
        // selectable, and while the service is not connected.
        if ((playlist == null) || !playlist.isSelectable(position) || (audioService == null)) {
            return;
        }
        playlist.setCurrentIndex(position);
        // The service gets this playlist, with its current index already moved to the tapped row,
        // before the play intent starts; TRACK_INDEX repeats the same position.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setRestart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.TRACK_INDEX", position);
        startService(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group CONTEXT_ITEM_TRACK_INFO with item id = row position; onContextItemSelected
            // reads both back.
            menu.add(CONTEXT_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if ((item.getGroupId() == CONTEXT_ITEM_TRACK_INFO) && (playlist != null)) {
            // The item id is the row position stored in onCreateContextMenu.
            pendingItem = playlist.getItem(item.getItemId());
            if (pendingItem != null) {
                // Showing the managed dialog calls onPrepareDialog, and that is what starts the
                // lookup.
                showDialog(DIALOG_PROGRESS);
            }
            // Consumed even when the row has no item, so the superclass never sees this group.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void setTrackInfo(String title, String artist, String album, String year, String shoutcast, String description) {
        trackInfoTitle = title;
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoShoutcast = shoutcast;
        trackInfoDescription = description;
    }

    void resetTrackInfo() {
        // Empty strings rather than null; showSection hides both kinds the same way.
        setTrackInfo("", "", "", "", "", "");
    }

    /**
     * The lookup is over: the item keeps the tags found, and nothing is pending any more.
     */
    void updateTrackInfo() {
        // Only artist, album and year are copied back into the item, so a later lookup starts from
        // the updated item.
        if (pendingItem != null) {
            pendingItem.artist = trackInfoArtist;
            pendingItem.album = trackInfoAlbum;
            pendingItem.year = trackInfoYear;
        }
        currentTask = null;
        pendingItem = null;
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Shows a live stream's info, with the server's status when it was found.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared at once on the calling thread; the dialog work is posted to the main thread.
        currentTask = null;
        pendingItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_PROGRESS);
                String title = item.title;
                String status = "";
                // Compared by reference with the empty() instance, which stands for a lookup that
                // found nothing; then only the title and description are shown.
                if ((info != null) && (info != ShoutcastInfo.empty())) {
                    String newline = System.getProperty("line.separator");
                    if (info.getDescription().length() > 0) {
                        // E.g. title "Radio" and description "Jazz" give "Radio", a blank line,
                        // then "Jazz".
                        title += newline + newline + info.getDescription();
                    }
                    // Five lines: online or offline, current and unique listeners, peak, maximum,
                    // and bitrate.
                    status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                            + getString(R.string.metadata_bitrate, info.bitrate);
                }
                // A live stream has no artist, album or year, so those sections stay hidden.
                setTrackInfo(title, "", "", "", status, item.description);
                prepareTrackInfoDialog();
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // The view is kept in a field because onPrepareDialog fills it each time the dialog is
            // shown.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            };
            // OK and cancel both clear showingTrackInfo, so a recreated screen does not refill a
            // dialog that was closed.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, okListener)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == DIALOG_PROGRESS) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // With no running task the cancel only closes the dialog; with a task, the
                    // task and the pending item are dropped, and removeDialog makes the next
                    // showDialog build a new one.
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_PROGRESS);
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Filled only while showingTrackInfo is set and the view exists; a missing title shows the
        // "no title" text.
        if ((id == DIALOG_TRACK_INFO) && showingTrackInfo && (trackInfoView != null)) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            // Posted so the scroll runs after layout, when the content has a height;
            // prepareTrackInfoDialog sets the position to 0 for each new lookup.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == DIALOG_PROGRESS) {
            // Each time the progress dialog is prepared, including when the platform restores it
            // after recreation, a lookup starts.
            startTrackInfoLookup();
        }
    }

    /**
     * A section's heading, line and text show only when it has a value.
     */
    private void showSection(int headingId, int lineId, int textId, String value) {
        // Null and "" both hide the heading, line and text together.
        int visibility = (value == null) || (value.length() == 0) ? View.GONE : View.VISIBLE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /**
     * Looks up the pending item: a live stream's server status (unless its page failed last
     * time), or the tags of a file in the assets or at a URL.
     */
    private void startTrackInfoLookup() {
        final AudioItem item = pendingItem;
        if (item == null) {
            // Back after recreation, with nothing to look up
            handler.post(newNoPendingItemRunnable());
        } else if (item.source.isLive()) {
            // A stream whose status page failed before, or one with no URL, goes straight to
            // showTrackInfo with the empty info.
            if ((item.url != null) && !item.url.equals(lastBadStatusUrl)) {
                TrackInfoLoader loader = new TrackInfoLoader(newTrackInfoCallback(item));
                currentTask = loader;
                loader.execute(item.url);
            } else {
                showTrackInfo(item, ShoutcastInfo.empty());
            }
        } else if (item.isLocal()) {
            LocalTrackInfoLoader loader = new LocalTrackInfoLoader(newLocalTrackInfoCallback(item));
            currentTask = loader;
            // With folder "music" and url "a.mp3" the asset path is "music/a.mp3"; with a null or
            // empty folder it is just the url.
            String folder = playlist.folder;
            try {
                loader.execute(getAssets().openFd((folder != null) && (folder.length() > 0) ? folder + "/" + item.url : item.url));
            } catch (IOException e) {
                // Nothing runs, so the pending state is dropped here before the failure runnable
                // is posted.
                currentTask = null;
                pendingItem = null;
                handler.post(newLocalTrackInfoFailureRunnable(item));
            }
        } else {
            // A non-live, non-local track is a file at a URL; its tags come back through the same
            // callback type as a local file's.
            RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(newLocalTrackInfoCallback(item));
            currentTask = loader;
            loader.execute(item.url);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource as the toolbar title.
        return getString(titleResId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // No parent screens, matching isParentReachable returning false.
        return new String[0];
    }
}

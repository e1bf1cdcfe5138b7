/*
 * Runs playlist loading, expanding and saving on the service's worker thread, one queued intent at
 * a time. A CANCEL intent is handled at once in onStartCommand instead of waiting in the queue.
 * Each step writes a PlaylistManagerStatus both to a field and to SharedPreferences, so that other
 * components can read it through the static getStatus helpers. Results go out as local broadcasts.
 * The static current playlist ties the actions together: LOAD or setCurrentPlaylist fills it,
 * EXPAND reads and replaces it, and SAVE writes it to a file, so one of the first two must run
 * before EXPAND or SAVE has anything to work on.
 */
package com.pridetix.dj.kemarin.seventen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio478638_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
     * which is why it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy cancel it from the main thread while the
     * worker thread may still be using it; loading and saving both replace it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned only in onCreate; every broadcast in this class depends on onCreate having run
     * first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status written by setStatus; the error and not-loaded broadcasts
     * put its name into their STATUS extra.
     */
    private volatile PlaylistManagerStatus status;
    
    public Audio478638_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Audio478638_PlaylistManager");
        this.status = PlaylistManagerStatus.UNKNOWN;
    }
    
    /**
     * Puts a max age of 0 into the intent, so loadPlaylist accepts the saved playlist however old
     * it is, instead of applying the one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.pridetix.dj.kemarin.seventen.Audio478638.PlaylistManager.action.LOAD", null, context, Audio478638_PlaylistManager.class);
        intent.putExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null on cancel, failure, stale data, a missing file or an I/O error; status is set
     * in each case except cancel.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // load. For example, a saved timestamp 1000 ms before this reading gives an age of
                // 1000, which is accepted with a one-day limit; a timestamp later than this
                // reading gives a negative age, which is rejected whenever maxAge is positive.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled load returns null and leaves the status at LOADING; onHandleIntent
                // then sees the cancelled loader and reports CANCELLED_LOADING.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                final long age = currentTimeMillis - this.loader.timestamp;
                // a non-positive max age accepts a saved playlist of any age
                if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                    playlist = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistManagerStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A stale playlist is dropped, and onHandleIntent sends PLAYLIST_NOT_LOADED with
                // STALE as its status.
                this.setStatus(PlaylistManagerStatus.STALE);
                return null;
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistManagerStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }
    
    /**
     * Lets any component read the last status without binding to the service; it returns UNKNOWN
     * when nothing has been stored yet.
     */
    static PlaylistManagerStatus getStatus(final ContextWrapper contextWrapper) {
        final PlaylistManagerStatus defaultStatus = PlaylistManagerStatus.UNKNOWN;
        PlaylistManagerStatus status = defaultStatus;
        // The preferences file name and the STATUS key must match the ones setStatus writes.
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.pridetix.dj.kemarin.seventen.Audio478638.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // A stored name that is not a PlaylistManagerStatus constant makes valueOf throw.
            status = PlaylistManagerStatus.valueOf(sharedPreferences.getString("STATUS", defaultStatus.name()));
        }
        return status;
    }
    
    /**
     * Action and broadcast strings begin with this prefix; extra keys use a different prefix that
     * lacks the Audio478638 segment.
     */
    public static String getActionPrefix() {
        return "com.pridetix.dj.kemarin.seventen.Audio478638.PlaylistManager.";
    }
    
    /**
     * Lets a caller supply the playlist that EXPAND and SAVE will use without running LOAD first.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio478638_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, such as a SAVE sent before any load, or a null or empty filename ends
        // in ERROR_SAVING and an error broadcast whose filename may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistManagerStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        // Set here as well as in the SAVE branch because the EXPAND path arrives with EXPANDED;
        // while SAVING is the status, onDestroy leaves the loader running.
        this.setStatus(PlaylistManagerStatus.SAVING);
        // Replaces any loader left from an earlier load, so a CANCEL that arrives now affects this
        // save.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                // SAVED and PLAYLIST_SAVED follow only when save returns without throwing.
                this.setStatus(PlaylistManagerStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.pridetix.dj.kemarin.seventen.Audio478638.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistManagerStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }
    
    /**
     * commit writes synchronously, so the stored status is already updated by the time the
     * broadcast that follows it is received, and receivers that call getStatus read the new value.
     */
    private void setStatus(final PlaylistManagerStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.pridetix.dj.kemarin.seventen.Audio478638.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Carries the current status name so receivers can tell which operation failed and why;
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.pridetix.dj.kemarin.seventen.Audio478638.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio478638_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
    }
    
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistManagerStatus status = getStatus(contextWrapper);
        // Reports true during EXPANDING as well as during LOADING.
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistManagerStatus status = getStatus(contextWrapper);
        // Also reports true during EXPANDING, a state in which an EXPAND intent may go on to save.
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before onHandleIntent, because every branch there ends in a broadcast.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // During a save the loader is not cancelled on destroy; otherwise a pending or running
        // load is stopped by setting its state directly.
        if (this.status != PlaylistManagerStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.pridetix.dj.kemarin.seventen.Audio478638.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before any work, so isLoading reports true for the whole load.
            this.setStatus(PlaylistManagerStatus.LOADING);
            final String filename = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.FILENAME");
            // With no max age extra, a saved playlist older than one day is stale.
            final long maxAgeMillis = intent.getLongExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A null or empty filename skips loading and reports ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
                final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
                // Checked after the load finishes, so a CANCEL that came in from onStartCommand
                // during the load discards the result. A cancelled expander from an earlier intent
                // on the same instance also counts.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist == null) {
                        return;
                    }
                    final Intent loadedBroadcast = new Intent();
                    loadedBroadcast.setAction("com.pridetix.dj.kemarin.seventen.Audio478638.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before the broadcast, so receivers that call getCurrentPlaylist see
                    // the new playlist.
                    Audio478638_PlaylistManager.currentPlaylist = loadedPlaylist;
                    loadedBroadcast.putExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.FILENAME", filename);
                    loadedBroadcast.putExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(loadedBroadcast);
                }
                else {
                    final Intent notLoadedBroadcast = new Intent();
                    notLoadedBroadcast.setAction("com.pridetix.dj.kemarin.seventen.Audio478638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist set: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    notLoadedBroadcast.putExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedBroadcast.putExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedBroadcast);
                }
            }
            else {
                this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
            }
        }
        else if ("com.pridetix.dj.kemarin.seventen.Audio478638.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistManagerStatus.EXPANDING);
            final Playlist currentPlaylist = Audio478638_PlaylistManager.currentPlaylist;
            if (currentPlaylist != null) {
                final String playlistId = currentPlaylist.id;
                // The resource ids default to 0, which Resources.getStringArray rejects with
                // NotFoundException, so callers must supply all four ids.
                final int filesResId = intent.getIntExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String saveFilename = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.FILENAME");
                // Saving is requested only if the flag is set and the filename is not empty. A
                // null filename gets past this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded = null;
                // A CANCEL received before this point stops the expand before any resources are
                // read.
                if (this.cancelled) {
                    this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander takes the current playlist's id and name, copies its other
                        // metadata, and builds a new playlist from the four string arrays passed
                        // together to addTracks.
                        this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.title = currentPlaylist.title;
                            this.expander.artwork = currentPlaylist.artwork;
                            this.expander.description = currentPlaylist.description;
                            this.expander.category = currentPlaylist.category;
                            this.expander.className = currentPlaylist.className;
                            expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Catches a cancel that came in while the tracks were being added or built; the
                // built result is then discarded.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    this.setStatus(PlaylistManagerStatus.EXPANDED);
                    // AudioService is given the expanded playlist before current is replaced.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        final Intent expandedBroadcast = new Intent();
                        expandedBroadcast.setAction("com.pridetix.dj.kemarin.seventen.Audio478638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers see the expanded playlist as
                        // current.
                        Audio478638_PlaylistManager.currentPlaylist = expanded;
                        expandedBroadcast.putExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedBroadcast);
                    }
                    // The save happens after PLAYLIST_EXPANDED has been sent and sends its own
                    // PLAYLIST_SAVED or error broadcast.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expanded, saveFilename);
                    }
                }
                else {
                    this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else {
                // Without a current playlist there is no id to report, so both extras are left out
                // of the error broadcast.
                this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        }
        else if ("com.pridetix.dj.kemarin.seventen.Audio478638.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistManagerStatus.SAVING);
            final String filename = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.FILENAME");
            // Saves whatever the static current playlist holds at the moment this intent is
            // handled.
            this.savePlaylist(Audio478638_PlaylistManager.currentPlaylist, filename);
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread, so a CANCEL takes effect immediately rather than
        // waiting behind queued work. The intent is still passed to super and queued, but
        // onHandleIntent matches no branch for it.
        if (intent != null && "com.pridetix.dj.kemarin.seventen.Audio478638.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels a pending or running
            // expander.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

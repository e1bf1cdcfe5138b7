/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught earlier on the main thread in onStartCommand. The playlist
 * found by a load is kept in the static loadedPlaylist rather than sent in a broadcast; a later
 * expand reads it from there, and a later save writes whatever it then holds. Each step records
 * its PlaylistManagerStatus both in the status field and in shared preferences, so the static
 * getStatus, isLoading, isSaving and isExpanding helpers can read progress from any context.
 * Results go out as local broadcasts that carry a filename, a playlist id or a status name.
 */
package com.pridetix.dj.kemarin.seventen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An intent service for loading, expanding and saving a Playlist storage file in a worker thread
 * different than the UI thread.
 * <p>
 * It supports loads and cancels of the current load. The loaded playlist is stored in a static
 * field so that it can be retrieved from the UI.
 * <p>
 * After the Playlist has been loaded an Intent is sent. Back and forth communication happens
 * using local broadcast receivers.
 */
public class Audio478646_PlaylistManager extends IntentService {

    // Konstanta
    private static final String ACTION_PLAYLIST_MANAGER_PREFIX =
            "com.pridetix.dj.kemarin.seventen.Audio478646.PlaylistManager.";

    /**
     * Passed to the IntentService constructor, which uses it to name the worker thread.
     */
    private static final String NAME = Audio478646_PlaylistManager.class.getSimpleName();
    /**
     * Each action is the shared prefix plus a suffix, so ACTION_LOAD is the prefix followed by
     * "action.LOAD"; the service compares incoming actions against these exact strings.
     */
    private static final String ACTION_LOAD =
            String.format("%saction.LOAD", ACTION_PLAYLIST_MANAGER_PREFIX);
    private static final String ACTION_SAVE =
            String.format("%saction.SAVE", ACTION_PLAYLIST_MANAGER_PREFIX);
    private static final String ACTION_EXPAND =
            String.format("%saction.EXPAND", ACTION_PLAYLIST_MANAGER_PREFIX);
    private static final String ACTION_CANCEL =
            String.format("%saction.CANCEL", ACTION_PLAYLIST_MANAGER_PREFIX);

    /**
     * These actions are sent only through LocalBroadcastManager, so only receivers registered in
     * the same process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            String.format("%sbroadcast.PLAYLIST_LOADED", ACTION_PLAYLIST_MANAGER_PREFIX);
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            String.format("%sbroadcast.PLAYLIST_EXPANDED", ACTION_PLAYLIST_MANAGER_PREFIX);
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            String.format("%sbroadcast.PLAYLIST_NOT_LOADED", ACTION_PLAYLIST_MANAGER_PREFIX);
    private static final String BROADCAST_PLAYLIST_SAVED =
            String.format("%sbroadcast.PLAYLIST_SAVED", ACTION_PLAYLIST_MANAGER_PREFIX);
    private static final String BROADCAST_ERROR =
            String.format("%sbroadcast.ERROR", ACTION_PLAYLIST_MANAGER_PREFIX);

    /**
     * Extra keys use their own prefix, different from the action prefix, so senders and receivers
     * must use these exact constants.
     */
    private static final String EXTRA_PREFIX =
            "com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.";
    private static final String EXTRA_FILES_RESOURCE_ARRAY =
            String.format("%sFILES_RES_ID", EXTRA_PREFIX);
    private static final String EXTRA_TITLES_RESOURCE_ARRAY =
            String.format("%sTITLES_RES_ID", EXTRA_PREFIX);
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ARRAY =
            String.format("%sDESCRIPTIONS_RES_ID", EXTRA_PREFIX);
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ARRAY =
            String.format("%sTRACK_TYPES_RES_ID", EXTRA_PREFIX);
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            String.format("%sSAVE_AFTER_EXPANDING", EXTRA_PREFIX);
    private static final String EXTRA_FILENAME =
            String.format("%sFILENAME", EXTRA_PREFIX);
    private static final String EXTRA_MAX_AGE_MILLISECS =
            String.format("%sMAX_AGE_MILLISECS", EXTRA_PREFIX);
    private static final String EXTRA_STATUS =
            String.format("%sSTATUS", EXTRA_PREFIX);
    private static final String EXTRA_PLAYLIST_ID =
            String.format("%sPLAYLIST_ID", EXTRA_PREFIX);

    /**
     * The status is stored under this preferences file and key so getStatus can read it even when
     * no service instance exists.
     */
    private static final String PREF_FILE =
            "com.pridetix.dj.kemarin.seventen.Audio478646.PlaylistManager";
    private static final String PREF_STATUS =
            "STATUS";

    // Variabel
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread, so
     * it is volatile to make the write visible across threads.
     */
    private volatile boolean cancelled;

    /**
     * Both helpers are created on the worker thread but cancelled from onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    volatile private Playlist.PlaylistLoader playlistStorage;
    volatile private Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status set; its name is put into NOT_LOADED and ERROR broadcasts.
     */
    volatile private PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    // Referensi ke Playlist setelah di-load oleh service ini
    private static Playlist loadedPlaylist;

    /**
     * Creates an IntentService.
     *
     */
    public Audio478646_PlaylistManager() {
        super(NAME);
    }

    /**
     * Lets callers build action filters that match the strings this service uses.
     */
    public static String getActionPrefix() {
        return ACTION_PLAYLIST_MANAGER_PREFIX;
    }

    /**
     * Method callBack for when service is created
     *
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any onHandleIntent call, since every outcome is
        // reported through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Method for processing intents
     *
     * @param intent is the incoming intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoading reports true for the whole file read.
                setStatus(PlaylistManagerStatus.LOADING);

                // When the extra is absent the maximum age is one day; createLoadIntent passes 0,
                // which loadPlaylist treats as accepting any age.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default: 1 hari
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                // A null or empty filename ends the request with ERROR_LOADING; a null name is
                // left out of the error broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return; // No file to load from
                }

                // Pengecekan abort operation
                // 1. Cek apa loading sudah di-cancel
                if (cancelled || (playlistStorage != null && playlistStorage.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Checked after loading, so a cancel arriving during the read discards even a
                    // successfully loaded playlist and reports CANCELLED_LOADING.
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Pengiriman broadcast
                // 1. Playlis berhasil di-load
                if (playlist != null) {
                    // The broadcast carries only the filename and playlist id; receivers fetch the
                    // playlist itself through getLoadedPlaylist.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before sendBroadcast so a receiver reacting to the broadcast already
                    // finds the new playlist.
                    loadedPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(i);
                } else { // 2. Playlist gagal di-load
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left, for example STALE when the file
                    // is older than the maximum age or NOT_FOUND when it does not exist.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on loadedPlaylist, so a load or setLoadedPlaylist must have
                // happened first.
                setStatus(PlaylistManagerStatus.EXPANDING);

                // Persiapan parameter
                Playlist playlist = loadedPlaylist;
                String oldPlaylistId = null;

                // Without a loaded playlist there is nothing to expand, so the error broadcast
                // carries neither filename nor playlist id.
                if (playlist != null) {
                    oldPlaylistId = playlist.id;
                } else { // 1. Tidak ada playlist yang siap di-ekspand
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each resource id defaults to 0 when its extra is missing.
                int filesResId        = intent.getIntExtra(EXTRA_FILES_RESOURCE_ARRAY, 0);
                int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ARRAY, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ARRAY, 0);
                int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ARRAY, 0);
                String filename       = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces saving off; a null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING for it.
                boolean saveAfterExpanding = (!"".equals(filename)) ?
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
                        false;

                Playlist expandedPlaylist = null;

                // Pengecekan
                // 1. Cek apa pengekspanan sudah di-cancel
                if (cancelled) {
                    // A cancel received before expansion starts stops here, before any resources
                    // are read.
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                // 2. Cek apa Playlist benar-benar ada sebelum di-expand
                else if (playlist != null) {
                    Resources resources = getResources();
                    // When resources are unavailable no expanded playlist is built, so
                    // expandedPlaylist stays null and the request ends with ERROR_EXPANDING below.
                    if (resources == null) {
                        // 2.1 Resources tidak tersedia, playlist tidak bisa di-expand
                    } else { // 3. File resource yang dibutuhkan berhasil diambil
                        // Proses expand Playlist
                        playlistExpander = new Playlist.PlaylistExpander(
                                playlist.id,
                                playlist.title);

                        if (playlistExpander != null) {
                            // Persiapan parameter untuk mengkonstruk PlaylistExpander
                            String[] loadedFiles        = resources.getStringArray(filesResId);
                            // Each array is looked up by the resource id from the intent;
                            // Resources.getStringArray throws Resources.NotFoundException for an
                            // id that does not exist.
                            String[] loadedTitles       = resources.getStringArray(titlesResId);
                            String[] loadedDescriptions = resources
                                    .getStringArray(descriptionsResId);
                            String[] loadedTrackTypes   = resources
                                    .getStringArray(trackTypesResId);

                            // Setup PlaylistExpander dengan parameter-parameter yang disiapkan
                            playlistExpander.sourceType = playlist.sourceType;
                            // The expander copies the source fields from the loaded playlist, so
                            // the expanded playlist carries the same source information.
                            playlistExpander.sourceName    = playlist.sourceName;
                            playlistExpander.sourceTypeGroup = playlist.sourceTypeGroup;
                            playlistExpander.sourceLocation = playlist.sourceLocation;
                            playlistExpander.className = playlist.className;

                            // Pengekspanan playlist dan ambil Playlist yang sudah di-ekspand
                            expandedPlaylist = playlistExpander.addTracks(
                                    loadedFiles,
                                    loadedTitles,
                                    loadedDescriptions,
                                    loadedTrackTypes).build();
                        }
                    }
                }

                // Allow aborting process
                // 1. Cek apa pengekspanan playlist perlu di-cancel
                if ((playlistExpander != null && playlistExpander.isCancelled())) {
                    // Catches a cancel that arrived while tracks were being added or built; the
                    // error names the id of the playlist that was being expanded.
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                // 1. Playlist berhasil di-ekspand
                if ((playlistExpander != null) && expandedPlaylist != null) {
                    // EXPANDED is set before AudioService is notified and the broadcast goes out,
                    // so listeners that query the status see the finished state.
                    setStatus(PlaylistManagerStatus.EXPANDED);

                    // AudioService is given the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Pengiriman broadcast
                    if (playlistExpander != null && expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the loaded one, so a later SAVE request
                        // or getLoadedPlaylist call gets the expanded version.
                        loadedPlaylist = expandedPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(i);
                    }

                    // Menyimpan expanded playlist ke file
                    boolean startSaveOperation = saveAfterExpanding;

                    // Saving runs in the same worker call, so the status moves on to SAVING and
                    // then SAVED or ERROR_SAVING, and a SAVED broadcast follows the EXPANDED one.
                    if (startSaveOperation) {
                        savePlaylist(expandedPlaylist, filename); // Save expanded playlist to file
                    }
                } else { // 2. Playlist gagal di-expand
                    // Reached when no expanded playlist was built, for example when resources were
                    // unavailable.
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds when this intent is handled; if none is
                // loaded, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);

                savePlaylist( // Pengecekan ada playlist yang siap disimpan di akhirnya
                        loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Ditangani di onStartCommand
            }
        }
    }

    /**
     * Builds the intent a caller passes to startService to load a file; the maximum age of 0 makes
     * loadPlaylist accept the file whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio478646_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Method callBack for when service is started; handles requests to cancel
     *
     * @param intent is the Intent
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel can
        // reach a load or expansion that is already running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStorage != null) {
                playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels whatever loader or expander
            // is still active.
            stopSelf(); // Hentikan PlaylistManager sesegera mungkin permintaan cancel diterima
        }
        // The cancel intent is still queued through super, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() { // Membersihkan resource-resource
        // While the status is SAVING, playlistStorage holds the loader doing the save, so its
        // state is left alone.
        if (status != PlaylistManagerStatus.SAVING && playlistStorage != null
                && (playlistStorage.isRunning() || playlistStorage.isPending())) {
            playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
     * enough; every other outcome returns null with the reason left in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // 1. Cek apakah PlaylistStorage tersedia
        playlistStorage = new Playlist.PlaylistLoader();

        if (playlistStorage != null) {
            // 2. Cek apa storage sudah di-load
            try {
                // Persiapan parameter
                long currentTimeMillisecs = System.currentTimeMillis();
                // Pengecekan
                playlistStorage.load(this, filename);  // Load dari playlist storage

                // A cancelled load that did not fail leaves the status at LOADING; the caller's
                // cancel check then reports CANCELLED_LOADING.
                if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
                    // Cegah operasi-operasi berikutnya
                    if (playlistStorage.hasFailed()) {
                        setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    }
                } else {
                    // Persiapan parameter
                    long ageMillisecs = (currentTimeMillisecs - playlistStorage.timestamp);
                    // Pengecekan
                    if (maxAgeMillisecs <= 0
                            || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = playlistStorage.getPlaylist(this); // Dapatkan playlist dari playlist storage
                        setStatus(PlaylistManagerStatus.FRESH);

                        // Beri tahu AudioService tentang playlist yang di-load
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && !"".equals(filename) && filename != null) {
            setStatus(PlaylistManagerStatus.SAVING);
            // Menyimpan playlist ke Playlist Storage
            // 1. Cek apa PlaylistStorage tersedia
            playlistStorage = new Playlist.PlaylistLoader(playlist);

            if (playlistStorage != null) {
                try {
                    // An IOException from the write is printed and then also ends at ERROR_SAVING
                    // below.
                    playlistStorage.save(this, filename);
                    setStatus(PlaylistManagerStatus.SAVED);
                    // 2. File PlaylistStorage berhasil disimpan. Menginform ke komponen lain bahwa Playlist Storage berhasil disimpan.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences together; commit writes synchronously, so a getStatus
     * call made right after returns the new value.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences =
                getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(Audio478646_PlaylistManager.PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            status = PlaylistManagerStatus.valueOf(
                    sharedPreferences.getString(PREF_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets other code put a playlist in place for a later EXPAND or SAVE without loading it from a
     * file.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = getStatus(contextWrapper);
        // EXPANDING also counts as loading, since expansion works on the playlist before it is
        // ready.
        return status == PlaylistManagerStatus.LOADING
                || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = getStatus(contextWrapper);
        // EXPANDING also counts as saving, since an expand request may save the playlist when it
        // finishes.
        return status == PlaylistManagerStatus.SAVING
                || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = getStatus(contextWrapper);
        return status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Includes the current status name, and adds the filename and playlist id only when they are
     * non-null, so receivers must handle their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

}

/*
 * Shows one playlist, built from string-array resources, as a list with play, pause, previous,
 * next, shuffle, repeat and seek controls. Playback runs through a bound AudioService, and a bound
 * AudioCacheService tracks downloads. onCreate either builds the playlist at once or, when it has
 * resource tracks, asks Audio478638_PlaylistManager to load or expand it; PlaylistManagerReceiver
 * then takes the result, merges it with what the service is playing and refreshes the list.
 * onStart binds both services and registers the local receivers, and onStop undoes each step, so
 * every callback that touches audioService or audioCacheService must cope with null. Shuffle and
 * repeat modes live in shared preferences, and getShuffleMode and getRepeatMode read them back
 * whenever the UI or a new playlist needs them.
 */
package com.pridetix.dj.kemarin.seventen;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity class for a single playlist specified in string array resources.
 */
public class Audio478638 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnCreateContextMenuListener {

    /**
     * Dialog IDs for the managed showDialog mechanism. onCreateDialog builds each dialog once and
     * onPrepareDialog refills it on every show. removeDialog(DIALOG_PROGRESS) throws the progress
     * dialog away, so the next track info lookup builds a fresh one.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    // Request code of the system screen that grants WRITE_SETTINGS
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Permission request codes for setting a tone
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * These codes serve as the requestPermissions request code and as the pending tone kind in
     * permissionRequestCode, so onRequestPermissionsResult and onActivityResult can map them back
     * to a RingtoneManager type.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    // Context menu groups
    private static final int CONTEXT_ITEM_SET_AS_RINGTONE = 1;
    /**
     * Each context menu item carries its action as the group ID and the row position as the item
     * ID. onContextItemSelected switches on the group and reads the position back from getItemId.
     */
    private static final int CONTEXT_ITEM_SET_AS_NOTIFICATION = 2;
    private static final int CONTEXT_ITEM_SET_AS_ALARM = 3;
    private static final int CONTEXT_ITEM_SHARE = 4;
    private static final int CONTEXT_ITEM_TRACK_INFO = 6;
    private static final int CONTEXT_ITEM_DOWNLOAD_AND_PLAY_TRACK = 11;
    private static final int CONTEXT_ITEM_DOWNLOAD_TRACK = 12;
    private static final int CONTEXT_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_ITEM_PLAY_TRACK = 14;
    private static final int CONTEXT_ITEM_GOTO_TRACK = 15;
    private static final int CONTEXT_ITEM_PAUSE_TRACK = 16;
    private static final int CONTEXT_ITEM_STOP_TRACK = 17;
    private static final int CONTEXT_ITEM_RESUME_TRACK = 18;
    private static final int CONTEXT_ITEM_DELETE_TRACK = 19;

    /**
     * Sentinel meaning no color was supplied. applyThemeColors then takes the active color from
     * the toolbar theme, and onToolbarSwatchReady leaves the controls background untouched.
     */
    private static final int COLOR_UNDEFINED = -1;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. The track info strings
     * and the scroll offset are kept so that a track info dialog restored after recreation can be
     * refilled by onPrepareDialog.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_PROGRESS_ACTIVE = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Key under which lastBadStatusUrl survives recreation, so a station whose status page failed
     * is not queried again straight after a rotation.
     */
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * Mode keys live in the named preferences file from getPrefs and hold Enum.name() strings,
     * which getShuffleMode and getRepeatMode parse back with valueOf.
     */
    private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * KEY_PLAYER_STATE, KEY_CURRENT_TRACK and KEY_LIST_INDEX go to the activity's own
     * getPreferences file rather than getPrefs. savePlaybackState writes them, and refreshList
     * reads the list index back.
     */
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_LIST_INDEX = "listIndex";

    // Marks that no permission request or track index is pending
    private static final int REQUEST_UNDEFINED = -1;

    // Playlist ID
    private static final String Audio478638_PLAYLIST_ID = "Audio478638/playlist_909046_781143_478638";

    // Playlist file name
    private static final String Audio478638_PLAYLIST_FILENAME = "Audio478638_playlist.json";

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Permission request code
    private int permissionRequestCode = REQUEST_UNDEFINED;

    // Permission track index
    private int permissionTrackIndex = REQUEST_UNDEFINED;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // Broadcast receiver to receive broadcasts from audio service
    private AudioServiceReceiver audioServiceReceiver;

    // Set ringtone receiver, notification receiver, and alarm sound receiver
    private SetRingtoneReceiver setRingtoneReceiver;

    // Playlist manager receiver to handle PlaylistManager broadcasts
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Cache service receiver: a cache file that has loaded is synced with the playlist
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // Local broadcast manager.
    private LocalBroadcastManager broadcastManager;

    // App name resource ID
    int appNameResId = -1;

    // Toast
    private Toast toast = null;

    // Resource status text
    private String statusText;

    // Toolbar color
    private int toolbarColor;

    // Active foreground color
    private int activeColor = 0xdfffffff;

    // Inactive foreground color
    private int inactiveColor = 0xdfffffff;

    // Binder to Audio service
    private AudioService audioService;

    // Is audioService bound?
    private boolean serviceBound = false;

    // Has audioService been requested?
    private boolean serviceBindRequested = false;

    // Track info dialog
    private View trackInfoView;

    // Track info shown in the track info dialog
    int trackInfoScrollY;
    /**
     * The strings onPrepareDialog shows in the track info dialog. A null or empty one hides its
     * heading, separator line and text view, and an empty title is replaced by the no-title
     * string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Audio playlist if one has been specified
    private Playlist playlist;

    // Item being played when service connects
    private int pendingAutoPlayTrack = -1;

    // Flag to determine whether to play immediately when service connects
    private boolean autoPlayPending;

    // Handler
    private final Handler handler = new Handler();

    // Cache service
    private AudioCacheService audioCacheService;

    // Is cache service bound?
    private boolean cacheBound;

    // Current item being queried for track information
    AudioItem pendingItem;

    // Current task executing to get track information
    InfoTask currentTask;

    // Last stream URL whose Shoutcast status page failed
    volatile String lastBadStatusUrl;

    // RecyclerView
    protected RecyclerView recyclerView;

    // LinearLayoutManager for the RecyclerView
    protected LinearLayoutManager layoutManager;

    // Cache listener
    private CacheListener cacheListener;

    // Task to synchronize the cache with the playlist.
    private CacheSyncTask cacheSyncTask;

    // Refresh menu item when playlist is expandable
    private MenuItem refreshMenuItem;

    // Playlist is currently being expanded
    private boolean progressActive;

    // A refresh action button is needed
    private boolean needRefreshAction;

    // Set while the activity instance is retained across configuration changes
    private boolean retainingInstance;

    // Does playlist have resource references?
    private boolean playlistExpandable;

    // Are we now showing track info?
    boolean showingTrackInfo;

    // Playback controls
    private SeekBar seekBar;
    /**
     * The setters for these views look each one up on first use when the field is null. onStop and
     * playTrack clear trackTitleView, so the next setTrackTitle finds the view again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // Play and pause buttons
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Switches for the context menu's set-as and share entries and the options menu share action.
     * onContextItemSelected checks them again before acting, so a stale menu cannot bypass them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on every blinkTimer tick, so the current-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    // Rotation of the display when the activity was created
    private int lastRotation = -1;

    /**
     * Connection for the AudioService bind started in onStart or playTrack. The binder is a
     * ServiceBinder whose serviceRef yields the service instance, and it is reached directly
     * rather than through messages.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before any auto-play below starts a track, so the seek bar,
            // times and buttons first reflect what the service was already doing.
            refreshPlaybackUi();
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.State.Paused)) {
                startBlinking();
            }
            // When the service already holds a non-empty playlist that isSamePlaylist reports as
            // this one, the activity adopts the service's instance, so both share one object with
            // its current index. In every other case the service is given this activity's
            // playlist.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setRestart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setRestart(false);
                }
                // An index from the AutoPlayTrack intent extra takes priority over
                // autoPlayPending, and both are cleared after one play so a later reconnect does
                // not play again. Example: AutoPlayTrack 3 plays index 3, and pendingAutoPlayTrack
                // goes back to -1.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed last, after the playlist may have been swapped for the
            // service's, so they show the stored modes.
            refreshModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps its last reference until a new
            // connection replaces it or onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service bind made in onStart. On connect, loadIfNotFound is called
     * with the shared cache file name and setCurrentFile with this activity's own file, and then a
     * playlist sync is started.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.loadIfNotFound("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio478638_cache.dat");
            // startCacheSync does nothing until both a playlist and the cache service exist.
            // refreshList also calls it, so whichever of the two arrives second triggers the first
            // sync.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioCacheService is not cleared here; onStop is where that field is set to null.
            cacheBound = false;
            cacheListener = null;
        }
    };

    // Blinks the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Runs on each BlinkTimer tick. Before setCurrentTimeText has looked up the time view, it
        // does nothing, and blinkVisible is not flipped either.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself on the seek bar one second later only while the service reports playing,
     * so the chain ends on its own when playback pauses or stops. refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none. The bar is then given -1, which
                    // SeekBar clamps to its minimum, and the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Second stage of setting a tone, reached once WRITE_SETTINGS is allowed. It stores the tone
     * kind and track so the asynchronous permission result can resume. It then sets the tone at
     * once if WRITE_EXTERNAL_STORAGE is held, or asks for it, first showing a rationale dialog
     * when the platform says one is due. Every path that ends with no request outstanding resets
     * both pending fields to REQUEST_UNDEFINED.
     */
    private void setToneWithPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(Audio478638.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio478638.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the request follows if the user agrees.
                showPermissionDialog(Audio478638.this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the tone kind, so
                                        // onRequestPermissionsResult knows which RingtoneManager
                                        // type to set for permissionTrackIndex.
                                        ActivityCompat.requestPermissions(Audio478638.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = REQUEST_UNDEFINED;
                                        permissionTrackIndex = REQUEST_UNDEFINED;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the rationale with back or an outside touch is
                                // handled the same as pressing Cancel: the pending tone is
                                // dropped.
                                permissionRequestCode = REQUEST_UNDEFINED;
                                permissionTrackIndex = REQUEST_UNDEFINED;
                            }
                        }
                );
            } else {
                // Request permission
                ActivityCompat.requestPermissions(Audio478638.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Maps the request kind to RingtoneManager's type. Any other value matches no case
                // and sets nothing, and the pending fields are reset either way.
                case REQUEST_SET_RINGTONE:
                    setAsTone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsTone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsTone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = REQUEST_UNDEFINED;
            permissionTrackIndex = REQUEST_UNDEFINED;
        }
    }

    /**
     * Asks the Audio478638_PlaylistManager service to load the saved playlist file. The answer
     * arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * leads on to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        // Load the playlist from its file if it exists and is less than maxAge milliseconds old
        Intent intent = new Intent("com.pridetix.dj.kemarin.seventen.Audio478638.PlaylistManager.action.LOAD",
                null, Audio478638.this, Audio478638_PlaylistManager.class);
        intent.putExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.FILENAME", Audio478638_PLAYLIST_FILENAME);
        // The age limit is in milliseconds. onCreate and onRestart pass DateUtils.DAY_IN_MILLIS
        // (86,400,000), and onCreate passes 0 when a track info dialog or lookup is being
        // restored.
        intent.putExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills in the track information fields
     * @param item item
     * @param info shoutcast info
     */
    private void buildTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastInfo;

        // The info is compared by reference with ShoutcastInfo.empty(), not with equals, so only
        // that returned instance counts as no info.
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String newline = System.getProperty("line.separator");
            if (info.getDescription().length() > 0) {
                // A non-empty station description goes under the title after a blank line.
                // Example: title "T" and description "D" give "T", two line separators, then "D".
                trackInfoTitle = item.title + newline + newline + info.getDescription();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines built from string resources with format arguments: online or offline
            // status, current and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastInfo = Audio478638.this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    Audio478638.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                    Audio478638.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                    Audio478638.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                    Audio478638.this.getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        // This path is for streams and leaves artist, album and year empty; only
        // LocalTrackInfoCallbackImpl fills those from file tags.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the track information in a dialog
     * @param item item
     * @param info shoutcast info
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The lookup is finished, so the task and pending item are cleared at once on the calling
        // thread. The dialog work is posted to handler, which was created with the activity, so it
        // runs on that thread whichever thread calls this method.
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds a new one for the next lookup. Then the fields are filled and the
                    // info dialog opens scrolled to the top.
                    removeDialog(DIALOG_PROGRESS);
                    buildTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio478638.this.showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Clears the track info of the last track before new info is filled in.
     */
    void resetTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * The lookup is over: the item keeps the tags that were found, so the now-playing and share
     * texts can name them, and no task or item is pending any more.
     */
    void updateTrackInfo() {
        // Besides copying the found tags onto the item, this clears currentTask, so onDestroy and
        // the progress dialog's cancel listener no longer try to cancel a loader that has
        // finished.
        if (pendingItem != null) {
            pendingItem.artist = trackInfoArtist;
            pendingItem.album = trackInfoAlbum;
            pendingItem.year = trackInfoYear;
        }
        currentTask = null;
        pendingItem = null;
    }

    /**
     * New track info is shown from its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Return true if the specified URL is not the last bad status URL
     */
    private boolean isNewStatusUrl(String url) {
        // A null URL never counts as new. Example: after a failure stored U as lastBadStatusUrl,
        // isNewStatusUrl(U) is false and onPrepareDialog shows empty info without fetching, while
        // any other URL is fetched.
        return ((url != null) && !url.equals(lastBadStatusUrl));
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers dismissal without a
        // button.
        new AlertDialog.Builder(Audio478638.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Builds share text for one item: the title followed by any album, artist and year in
     * parentheses, then the URL if showsUrl allows it. With no title, the URL is used alone.
     * Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)". The result always goes
     * through the listening_to format, even for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The order is always album, artist, year, joined by ", ". The nested branches
                // only keep a comma from leading when album or artist is missing.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                nowPlaying = title;
                // The URL follows the title after one space, and only when showsUrl says so.
                if (item.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.url;
                }
            } else {
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    nowPlaying = item.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Tints the shuffle button with activeColor for SHUFFLE and inactiveColor for SEQUENTIAL. Only
     * SEQUENTIAL and the fallback branch set the drawable; SHUFFLE keeps the drawable the button
     * already has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                // Any other mode gets the inactive tint and returns early, skipping the shared
                // setColorFilter below.
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, redraws the
     * indicator, stores the mode name and shows a toast for a non-empty message. The options menu
     * passes null, so no toast appears there.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled only when there is no local playlist or
            // isSameOrder reports that its order differs from the local one.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Stored by enum name so getShuffleMode reads it back, and expandPlaylist and onCreate
        // pass it to new playlists. commit writes synchronously before returning.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Each mode picks an icon and a tint: OFF uses the plain repeat icon with inactiveColor,
     * ONE_TRACK the repeat-one icon with activeColor, and ALL_TRACKS the plain icon with
     * activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                // Any other mode gets the plain icon with the inactive tint and returns before the
                // shared setColorFilter below.
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to the playlist, redraws the indicator, stores the name
     * under KEY_REPEAT_MODE and shows a toast for a non-empty message. The menu passes null, so
     * only the indicator button toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is created on first use and reused, so rapid taps replace the text on screen
     * instead of queueing several toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist
     * isSamePlaylist with ours. The receivers and controls use it to ignore playback that belongs
     * to another playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) &&
                ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))));
    }

    /**
     * A path counts as cached only when the cache service exists, the path is non-empty and a file
     * exists at getCachePath(path). The activity is passed in because CacheSyncTask calls this
     * with its own activity field.
     */
    private static boolean isCachedFile(Audio478638 activity, String path) {
        return (activity.audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(activity.audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Makes the given playlist take over the state of the playlist the service is playing
     */
    private void mergeWithService(Playlist playlist) {
        // Hands the given playlist to the service after carrying over the service's current track
        // and playback state. Receivers call it with this.playlist after replacing that field, so
        // the two parameters here are the same object. Example: the service plays X, its
        // playlist's current index is -1, and indexOf(X) in the new list is 2, so the new list's
        // current index becomes 2; if indexOf gives -1, indexOfUrl(X.url) is tried.
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches(this.playlist)) {
                    // A service playing an unrelated playlist is left alone: it keeps its playlist
                    // and no state is copied.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's own index is trusted only when it is not -1 and its item
                    // equals the service's current item; otherwise the current item is searched
                    // for in the given playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.equalItems(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the playlist's own current
                    // index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, including when
                // it already matched.
                playlist.state = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist yet, so the service ends up with this
            // playlist unless the early return above fired.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Finds the view on first use. When the layout has no such view, the call does nothing.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is updated even when the view is missing, because refreshPlaybackUi, the
     * broadcast handlers and onSaveInstanceState read it as the title last shown.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * When the refresh menu item exists, it swaps in the spinning action view and leaves
     * progressActive false. Before the menu is created it only sets progressActive, and
     * onCreateOptionsMenu calls this again to show the spinner once it has found the item.
     */
    private void startRefreshProgress() {
        boolean progressPending = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            progressPending = false;
        }
        progressActive = progressPending;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Without a menu item this only clears progressActive. It is called for PLAYLIST_EXPANDED, for
     * an ERROR_EXPANDING status and from onStop.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressActive = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The view is made visible again when blinking stops, so a tick that had just hidden it does
     * not leave the time invisible.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Indicators follow the stored modes, not the playlist's fields, since getShuffleMode and
     * getRepeatMode read preferences first.
     */
    private void refreshModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Makes position current, gives the playlist to the service and sends the service's play
     * action with the index. If the service is not bound yet, the same intent is used to bind and
     * the method returns; audioConnection then refreshes the UI once it connects. Nothing is sent
     * when the adapter has no item at position or there is no service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The adapter is asked for the item, so a position the list cannot show is never sent to
        // the service.
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setRestart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio478638.this, audioService.getClass());
            intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.TRACK_INDEX", position);
            startService(intent);

            // Reset the track title reference so we get the new title's textview
            trackTitleView = null;

            // serviceBindRequested is set before binding so onStart does not bind a second time,
            // and so onStop unbinds even if the connection has not arrived yet.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Last stage of setting a tone. It needs mounted external storage, a playlist and a valid
     * item, and it refuses live streams and, without telephony, ringtones. Otherwise it passes the
     * item, the playlist folder and the RingtoneManager type to SetRingtoneService. Each refusal
     * shows a long toast naming the reason.
     */
    private void setAsTone(int position, int type) {
        // Check that the external storage is mounted
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                // An out-of-range position leaves item null, which leads to the could-not-get-item
                // toast below.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Live streams cannot be set as any tone. Ringtones also need telephony, while
                    // notification and alarm sounds do not.
                    if (item.source.isLive()) {
                        Toast.makeText(Audio478638.this, this.getString(R.string.unable_to_set_live_stream, getSetToneLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio478638.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the whole item plus its folder, so it can find a
                        // bundled file as well as a remote one.
                        Intent intent = new Intent(Audio478638.this, SetRingtoneService.class);
                        intent.putExtra("com.pridetix.dj.kemarin.seventen.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pridetix.dj.kemarin.seventen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pridetix.dj.kemarin.seventen.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio478638.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio478638.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is unavailable
            Toast.makeText(Audio478638.this, this.getString(R.string.unable_to_set_no_external_storage, getSetToneLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the label for the specified sound type
     * @param type type
     * @return the label for the specified sound type
     */
    private String getSetToneLabel(int type) {
        // Accepts only the three RingtoneManager types and throws for anything else. setAsTone,
        // its only caller here, passes only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Expand the playlist in the background
     */
    private void expandPlaylist() {
        // Expand the resource tracks and save the playlist
        Intent intent = new Intent("com.pridetix.dj.kemarin.seventen.Audio478638.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio478638_PlaylistManager.class);
        // The playlist built here has only id, modes and class name, without withResources, unlike
        // the direct build in onCreate. Instead, the extras name the four track string arrays and
        // the file to save to, and ask for a save after expanding.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio478638.this);

        expander.id = Audio478638_PLAYLIST_ID;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // The playlist is placed in the manager's static current playlist before the service
        // starts; the receivers later read the result back with getCurrentPlaylist.
        Audio478638_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio478638_track_files);
        intent.putExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio478638_track_titles);
        intent.putExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio478638_track_descriptions);
        intent.putExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio478638_track_types);
        intent.putExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.FILENAME", Audio478638_PLAYLIST_FILENAME);
        intent.putExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts right after the request. PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status stops it again in PlaylistManagerReceiver.
        startRefreshProgress();
    }

    /**
     * Synchronizes the cache with the playlist once both are there, unless a sync is running.
     */
    private void startCacheSync() {
        // A new sync starts only if there was no earlier task or it has FINISHED. A pending or
        // running task makes the call do nothing, so bursts of cache broadcasts do not stack
        // tasks. An AsyncTask can run only once, so each sync needs a new instance.
        if ((playlist != null) && (audioCacheService != null)
                && ((cacheSyncTask == null) || (cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED))) {
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field, so it must be set
            // before execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Refresh the item list
     */
    private void refreshList() {
        // Puts the playlist into the list, restores the saved scroll position, starts a cache sync
        // and then handles any pending auto-play. It does nothing until onCreate has found the
        // RecyclerView.
        if (recyclerView == null) return;

        // The adapter is created once; later calls only give it the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(Audio478638.this, Audio478638.this, Audio478638.this,
                    playlist, R.layout.audio_list_row_audio478638));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The index comes from savePlaybackState; 0 when none was saved, which scrolls to the
            // top.
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        startCacheSync();

        // Auto-play starts only when the service is stopped, or paused on another playlist, so
        // coming back to this screen does not interrupt this playlist's track.
        // pendingAutoPlayTrack is cleared even when nothing was played.
        if ((playlist != null) && (audioService != null)) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                // With neither a pending index nor the flag, there is nothing to play and the
                // method ends here.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared only when both playlist and service exist; otherwise the request waits for
            // audioConnection to handle it on connect.
            autoPlayPending = false;
        }
    }

    /**
     * Receives messages from audio player service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the five service actions registered in onStart. LocalBroadcastManager delivers
         * on the main thread, so views can be changed directly here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If we aren't playing our playlist, there's nothing to report
            if (!isPlayingThisPlaylist()) return;

            String errorMessage;
            if ("com.pridetix.dj.kemarin.seventen.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.STATE");

                // The STATE extra must be the name of an AudioService.State constant; valueOf
                // throws for a null or unknown name.
                switch (AudioService.State.valueOf(state)) {
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it is not already the no-track text, so
                        // that placeholder survives a stop.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // The pause button shows from preparation onward, and the seek bar and time
                    // start again from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // refreshPlaybackUi sets the bar's maximum, position and times and starts
                    // progressUpdater again.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Blinking time marks the paused state until Stopped, Preparing or Playing
                    // stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn on every state change so each row's playback indicator
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetix.dj.kemarin.seventen.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing; the same value sets
                    // both the bar and the formatted time.
                    int position = intent.getIntExtra("com.pridetix.dj.kemarin.seventen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pridetix.dj.kemarin.seventen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. A non-empty text that arrives while
                // the service is stopped blanks the title, unless the title already shows
                // no-track.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    boolean isStopped = ((audioService != null) && (audioService.getPlaybackState() == AudioService.State.Stopped));
                    if (isStopped && ((statusText != null) && !statusText.equals(getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.pridetix.dj.kemarin.seventen.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pridetix.dj.kemarin.seventen.broadcast.ERROR".equals(action)) {
                // Error text replaces the title until the next state or now-playing broadcast.
                errorMessage = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives messages from cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * The only action registered for this receiver is the cache LOADED broadcast. Each one
         * asks for a sync, which startCacheSync skips while another is running.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetix.dj.kemarin.seventen.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pridetix.dj.kemarin.seventen.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receiver to receive broadcast Intent objects when Audio478638_PlaylistManager completes its
     * background processing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the manager's results. LOADED and EXPANDED both install the new playlist with
         * the stored modes, merge it with the service and refresh the list; NOT_LOADED falls back
         * to expanding; ERROR ends the spinner for expansion failures.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            PlaylistManagerStatus status;
            String action = intent.getAction();

            // samePlaylist is computed before playlist is replaced, so it compares against the old
            // playlist. It is also true when the service exists but holds no playlist.
            if ("com.pridetix.dj.kemarin.seventen.Audio478638.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Is our service playing our playlist?
                boolean samePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The stored modes override whatever modes the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get a reference to the playlist object
                Playlist loadedPlaylist = Audio478638_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The merge runs before refreshList so the list shows the service's current
                    // track as selected.
                    mergeWithService(playlist);

                    refreshList();

                    refreshModeIndicators();
                    // Saved again through the manager after the merge and the mode changes.
                    savePlaylist();
                    // When the service had no playlist or held the old one, it is switched to the
                    // loaded object.
                    if (samePlaylist) {
                        // Switch service to our playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    // The same check as in audioConnection: a service paused on this playlist
                    // makes the time blink.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.State.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.pridetix.dj.kemarin.seventen.Audio478638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.pridetix.dj.kemarin.seventen.Audio478638.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Is our service playing our playlist?
                boolean samePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Get repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Get shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get a reference to the playlist
                Playlist expandedPlaylist = Audio478638_PlaylistManager.getCurrentPlaylist();

                // The same install-and-merge as for LOADED, without the extra save, since the
                // expand request already asked for one.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithService(playlist);

                    refreshList();
                    refreshModeIndicators();
                    if (samePlaylist) {
                        // Switch service to our playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("com.pridetix.dj.kemarin.seventen.Audio478638.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pridetix.dj.kemarin.seventen.Audio478638.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the screen, by stopping the spinner expandPlaylist
                // started; loading and saving errors change nothing. A status name that is not a
                // PlaylistManagerStatus constant makes valueOf throw.
                String stringStatus = intent.getStringExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    status = PlaylistManagerStatus.valueOf(stringStatus);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Cache synchronization task
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the task reads the playlist and both services
         * through it.
         */
        Audio478638 activity;

        /**
         * Walks the playlist on a background thread, lining up each cached item's flags and status
         * with the files on disk and with what the service is playing. It returns whether any row
         * may need redrawing, and stops early once cancelled, which onStop does.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updateAdapter = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean deleteUnused = CachePreferences.isDeleteUnused();
                boolean autoDownload = CachePreferences.isAutoDownload();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the current item is
                    // AudioItem.empty(). Every use of isCurrentItem below is combined with
                    // samePlaylist as well.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.matches(currentItem);

                            // Update cache flags and modify state as needed
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A persistent item is marked not downloaded when deleteUnused &&
                                // isCachedFile is false. A non-persistent DOWNLOADED item is
                                // marked downloaded when that test passes, and is reset to NONE
                                // otherwise.
                                if (cacheItem.persistent) {
                                    boolean fileExists = (deleteUnused && isCachedFile(activity, cacheItem.path));
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updateAdapter = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = (deleteUnused && isCachedFile(activity, cacheItem.path));
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    updateAdapter = true;
                                }

                                CacheItem.CacheStatus itemStatus = cacheItem.status;
                                // With auto-download on, a QUEUED item starts downloading if it is
                                // playable and not live. A PLAYING or STREAMING item that is not
                                // the service's current track on this playlist is set to STOPPED.
                                if (autoDownload && (itemStatus == CacheItem.CacheStatus.QUEUED)) {
                                    // Download the track
                                    if (item.isPlayable() && !item.source.isLive()) {
                                        activity.audioCacheService.startDownload(item.url);
                                    }
                                } else if (((itemStatus == CacheItem.CacheStatus.PLAYING) || (itemStatus == CacheItem.CacheStatus.STREAMING))
                                        && (!samePlaylist || !isCurrentItem)) {
                                    // Stop any streaming tracks other than the current track
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    updateAdapter = true;
                                }
                            }

                            // Set the status of the current track
                            if (samePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                    updateAdapter = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service, so all we do is update the cache flags
                    int size = activity.playlist.size();
                    // Without a service only the downloaded flags are lined up. No status is set
                    // to playing, paused or stopped, and no download starts.
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.persistent) {
                                    boolean fileExists = (deleteUnused && isCachedFile(activity, cacheItem.path));
                                    if (fileExists) {
                                        // A persistent item whose file test passes needs no
                                        // change, so it does not flag the adapter.
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists = (deleteUnused && isCachedFile(activity, cacheItem.path));
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                updateAdapter = true;
                            }
                        }
                    }
                }
            }

            // Boxed because this AsyncTask is raw; onPostExecute casts the result back to Boolean.
            return new Boolean(updateAdapter);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. The list is redrawn only when the sync changed something,
            // the task was not cancelled and the RecyclerView exists.
            Boolean updateAdapter = (Boolean) result;
            if (!isCancelled() && updateAdapter && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Adapter callback for a row tap. Negative positions, such as RecyclerView.NO_POSITION (-1),
     * are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        // If position is invalid, we're done
        if (position < 0) return;

        playTrack(position);
    }

    /**
     * Builds the context menu for the specified item
     * @param menu the context menu
     * @param position index of the item for which to build the context menu
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Entries are added with their action as the group ID and the row position as the item ID,
        // which onContextItemSelected reads back. An invalid position or a missing playlist gives
        // an empty menu.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for an existing item; otherwise the header falls back
                // to the generic menu title.
                menu.add(CONTEXT_ITEM_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add "set as" menu items if enabled
            if (ringtoneEnabled && hasTelephony()) {
                // The ringtone entry needs telephony as well as its switch; notification and alarm
                // need only theirs.
                menu.add(CONTEXT_ITEM_SET_AS_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_ITEM_SET_AS_NOTIFICATION, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_ITEM_SET_AS_ALARM, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            // Add "share" menu item if enabled
            if (shareEnabled) {
                menu.add(CONTEXT_ITEM_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * AndromoActivity overrides
     */

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio478638_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static checker shared by every instance, with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get item info for the selected item
        int position = item.getItemId();
        // Item ID -1 means the menu item carries no row position, so the base class handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Play and go-to both start the long-pressed track through playTrack.
            case CONTEXT_ITEM_PLAY_TRACK:
            case CONTEXT_ITEM_GOTO_TRACK: {
                playTrack(position);
                return true;
            }
            // Track info starts by showing the progress dialog. Its onPrepareDialog branch
            // launches the lookup for pendingItem, and the result replaces the progress dialog
            // with the info dialog.
            case CONTEXT_ITEM_TRACK_INFO: {
                AudioItem audioItem = null;

                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            }
            // Setting a tone has two stages: WRITE_SETTINGS through the system screen when
            // settings are not yet writable, then the storage permission in setToneWithPermission.
            // The kind and position travel between them in permissionRequestCode and
            // permissionTrackIndex.
            case CONTEXT_ITEM_SET_AS_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setToneWithPermission(REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                }
                return true;
            }
            case CONTEXT_ITEM_SET_AS_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setToneWithPermission(REQUEST_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
                    }
                }
                return true;
            }
            case CONTEXT_ITEM_SET_AS_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setToneWithPermission(REQUEST_SET_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
                    }
                }
                return true;
            }
            // Shares plain text about the long-pressed track, not the playing one; an ACTION_SEND
            // chooser is left to the system.
            case CONTEXT_ITEM_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    String nowPlaying = "";

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Get the text for the share intent and add the app name if we don't have
                            // any track text
                            nowPlaying = buildNowPlayingText(audioItem);

                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppIds.getAppName(this, appNameResId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(Audio478638.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio478638.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                return true;
            }
            // Only playable, non-live items are downloaded. With the cache service bound it is
            // called directly; otherwise an intent starts the service with autoplay off.
            case CONTEXT_ITEM_DOWNLOAD_TRACK: {
                AudioItem audioItem;

                if ((playlist != null)) {
                    audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isPlayable() && !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.url);
                            return true;
                        } else {
                            Intent intent = new Intent("com.pridetix.dj.kemarin.seventen.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                }
                return true;
            }
            // Builds a PendingIntent that sends AudioService a play action for this track,
            // carrying this playlist's id, the manager's action prefix, a pending load intent and
            // the title. It is handed to the cache download with autoplay on, either directly or
            // through an intent.
            case CONTEXT_ITEM_DOWNLOAD_AND_PLAY_TRACK: {

                if ((playlist != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isPlayable() && !audioItem.source.isLive()) {
                        // Each PendingIntent gets its own request code from RequestIds.next().
                        // Intents that differ only in extras would otherwise count as equal, and
                        // the system would reuse one of them.
                        int requestId = RequestIds.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.pridetix.dj.kemarin.seventen.audio.action.PLAY",
                                null, Audio478638.this, AudioService.class);
                        playIntent.putExtra("com.pridetix.dj.kemarin.seventen.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.pridetix.dj.kemarin.seventen.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.pridetix.dj.kemarin.seventen.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.pridetix.dj.kemarin.seventen.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio478638_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.pridetix.dj.kemarin.seventen.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio478638_PlaylistManager.createLoadIntent(Audio478638.this, Audio478638_PLAYLIST_FILENAME);
                        playIntent.putExtra("com.pridetix.dj.kemarin.seventen.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio478638.this, RequestIds.next(), loadIntent, 0));
                        // The play intent's PendingIntent uses the request code reserved above,
                        // and the load intent's uses a second one.
                        PendingIntent autoPlayIntent = PendingIntent.getService(Audio478638.this, requestId, playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, autoPlayIntent);
                            } else {
                                // Start downloading the item
                                Intent intent = new Intent("com.pridetix.dj.kemarin.seventen.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.AUTOPLAY", true);
                                intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(Audio478638.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case CONTEXT_ITEM_CANCEL_DOWNLOAD: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                return true;
            }
            // With the service bound the cached file is deleted directly; otherwise a DELETE
            // intent starts the service with the item URL.
            case CONTEXT_ITEM_DELETE_TRACK: {
                if ((playlist != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                            return true;
                        } else {
                            // Delete the item
                            Intent intent = new Intent("com.pridetix.dj.kemarin.seventen.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.FROM_URI", audioItem.url);
                            startService(intent);
                            return true;
                        }
                    }
                }
                return true;
            }
            // Pause and stop apply only when the service is on this playlist and
            // isSelectable(position) is true. The service's general pause or stop action is sent,
            // so it acts on whatever track is current.
            case CONTEXT_ITEM_PAUSE_TRACK: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isSelectable(position)) {
                    audioService.startIndex = 0;
                    audioService.setRestart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio478638.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            }
            case CONTEXT_ITEM_STOP_TRACK: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isSelectable(position)) {
                    audioService.startIndex = 0;
                    audioService.setRestart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio478638.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            }
            // Resets the row's saved progress to 0. When the service is on this playlist it also
            // seeks to 0, and the list is redrawn so the rows pick up the change.
            case CONTEXT_ITEM_RESUME_TRACK: {
                if ((audioService != null) && (playlist != null)) {
                    boolean needUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isSelectable(position)) {
                        audioService.startIndex = 0;
                        audioService.setRestart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.urlAt(position), 0);
                        }
                        needUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.urlAt(position), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        // Refresh the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled and forgotten. onStop has already unbound the
        // service, and clearing the field drops the last reference to it.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause() {
        // Every time the activity leaves the foreground, this saves the scroll position, the
        // playlist state and the current index. retainingInstance is cleared here, and
        // onRetainCustomNonConfigurationInstance sets it.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the tone kind set by setToneWithPermission. A grant sets that tone
        // for permissionTrackIndex. A denial, or empty arrays from a cancelled request, does
        // nothing.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Reset for every request code, including ones passed to the base class, so no stale tone
        // survives.
        permissionRequestCode = REQUEST_UNDEFINED;
        permissionTrackIndex = REQUEST_UNDEFINED;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from stopped refreshes an expandable playlist: it is expanded again if the
        // manager's status is EXPANDED, and reloaded from file, within a day's age, if SAVED. Any
        // other status leaves it as it is.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistManagerStatus status = Audio478638_PlaylistManager.getStatus(Audio478638.this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistManagerStatus.SAVED) {
                    // Load the playlist from its file if it is less than one day old
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A lookup in progress is saved, so the managed progress dialog the platform restores
        // finds an item in onPrepareDialog and starts the lookup again.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD_7_HTML, lastBadStatusUrl);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog, so onPrepareDialog can scroll back to it
        // after recreation.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_PROGRESS_ACTIVE, progressActive);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested keeps a second bind from starting while the first is still
        // connecting. onStop clears both flags.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.pridetix.dj.kemarin.seventen.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound becomes true only on connect, so the cache bind is issued whenever the
        // previous one had not connected.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when onStop has set it back to null, so a
        // start after a stop registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetix.dj.kemarin.seventen.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetix.dj.kemarin.seventen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetix.dj.kemarin.seventen.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetix.dj.kemarin.seventen.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetix.dj.kemarin.seventen.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetix.dj.kemarin.seventen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetix.dj.kemarin.seventen.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetix.dj.kemarin.seventen.Audio478638.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetix.dj.kemarin.seventen.Audio478638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetix.dj.kemarin.seventen.Audio478638.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetix.dj.kemarin.seventen.Audio478638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetix.dj.kemarin.seventen.Audio478638.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetix.dj.kemarin.seventen.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // Refreshed last. Before the service connects, this shows the idle controls and the
        // no-track text.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving.
        if (playlistExpandable && !Audio478638_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no adapter update
        // follows the stop.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still in flight is unbound too, so its connection does not outlive the stop.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // onStart binds the cache service whenever it is not bound, so it is unbound here even
        // before it connected.
        unbindService(cacheConnection);
        cacheBound = false;
        audioCacheService = null;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // The views are dropped so the next start looks them up again, and stopRefreshProgress
        // also clears progressActive.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private SharedPreferences getPrefs() {
        // A named file rather than getPreferences, so its contents do not depend on this
        // activity's class name; the playback keys use getPreferences instead.
        return getSharedPreferences("com.pridetix.dj.kemarin.seventen.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaybackState() {
        // Stores the first fully visible row, with NO_POSITION mapped to 0, plus the playlist's
        // state name and current index. Nothing is saved before a layout manager exists.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.state.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Places the playlist in the manager's static current playlist and starts its SAVE action with
     * this activity's file name; PlaylistManagerReceiver listens for PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        // Save the playlist (this will be done in a background service)
        Intent intent = new Intent("com.pridetix.dj.kemarin.seventen.Audio478638.PlaylistManager.action.SAVE",
                null, Audio478638.this, Audio478638_PlaylistManager.class);
        intent.putExtra("com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.FILENAME", Audio478638_PLAYLIST_FILENAME);
        Audio478638_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // Handle result from intent that gives us the needed permissions to set a ringtone / notification / alarm
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // On return from the write-settings screen the result code is ignored and canWriteSettings
        // is asked again. If writing is now allowed, the pending tone moves on to the storage
        // permission stage; otherwise the pending request is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if ((permissionRequestCode != REQUEST_UNDEFINED) && (permissionTrackIndex != REQUEST_UNDEFINED)) {
                        setToneWithPermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = REQUEST_UNDEFINED;
                    permissionTrackIndex = REQUEST_UNDEFINED;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the pending tone, explains why the permission is needed and, on OK, opens the system
     * write-settings screen for this package. The outcome comes back through onActivityResult with
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int index) {
        permissionRequestCode = permissionRequest;
        permissionTrackIndex = index;
        // Show an explanation to the user; the settings screen opens if the user agrees.
        showPermissionDialog(Audio478638.this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent();
                                // Request WRITE_SETTINGS for the ringtone
                                intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pridetix.dj.kemarin.seventen"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = REQUEST_UNDEFINED;
                                permissionTrackIndex = REQUEST_UNDEFINED;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = REQUEST_UNDEFINED;
                        permissionTrackIndex = REQUEST_UNDEFINED;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // From API 23 (M), writing system settings needs a separate user grant. Before that it is
        // granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Audio478638.this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE, as
        // on a device that cannot make calls, returns false.
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * @param savedInstanceState instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and the list, restores dialog and status state from a recreation
        // bundle, and then either starts loading the playlist or builds it directly.
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title
        setToolbarTitle(R.string.Audio478638_activity_title);

        // Set up the music controls
        ViewStub audioStub = findViewById(R.id.music_controls);
        // setInflatedId(View.NO_ID) keeps the inflated layout's own root ID, so the R.id lookups
        // inside the controls still work. If inflation returns nothing, the stub is hidden.
        if (audioStub != null) {
            audioStub.setLayoutResource(R.layout.music_controls);
            audioStub.setInflatedId(View.NO_ID);
            View inflatedControls = audioStub.inflate();
            if (inflatedControls == null) {
                audioStub.setVisibility(View.GONE);
            }
        }

        // Set up the play / pause button event listeners
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Every control sends its clicks to onClick, which switches on the view ID.
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Set up the audio playlist recycler view
        recyclerView = findViewById(R.id.recycler);

        // Changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get app name resource ID
        if (appNameResId == -1) {
            // Looked up once; the share actions use it to name the app when no track text is
            // available.
            appNameResId = AppIds.getAppNameResId(this);
        }

        // If we have a saved instance, restore some stuff
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when an info dialog was open or a lookup was pending. It
        // forces a fresh load below, with max age 0, instead of the day-old file.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadStatusUrl = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean(STATE_PROGRESS_ACTIVE);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track index to play once both the playlist and the service are
            // ready; -1 means none.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // While the manager is already loading, no new load is started. Only the expandable flags
        // are recomputed, and the spinner comes back if an expansion is under way.
        if (!Audio478638_PlaylistManager.isLoading(Audio478638.this)) {
            // Find out whether the playlist is expandable
            playlistExpandable = Playlist.hasResourceTracks(Audio478638.this,
                    R.array.Audio478638_track_types,
                    R.array.Audio478638_track_files);

            if (playlistExpandable) {
                // An expandable playlist gets the refresh action in the options menu.
                needRefreshAction = true;
                // Load the playlist from its file if it exists and is less than one day old,
                // or reload it right away if track info was being shown
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Create the playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio478638.this);
                // Without resource tracks, the playlist is built right here from the four string
                // arrays and shown at once, with no manager round trip.
                expander.id = Audio478638_PLAYLIST_ID;

                expander = expander.withResources(Audio478638.this,
                                                  R.array.Audio478638_track_files,
                                                  R.array.Audio478638_track_titles,
                                                  R.array.Audio478638_track_descriptions,
                                                  R.array.Audio478638_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Waiting for playlist to load
            if (savedInstanceState == null) {
                // Without a bundle the flags are computed here; with one they were restored above.
                needRefreshAction = playlistExpandable = Playlist.hasResourceTracks(Audio478638.this,
                        R.array.Audio478638_track_types,
                        R.array.Audio478638_track_files);
            }

            if (Audio478638_PlaylistManager.isExpanding(Audio478638.this)) {
                // Playlist is being expanded
                startRefreshProgress();
            }
        }

        // Set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ad view if we have one
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply default theme colors
        applyThemeColors(COLOR_UNDEFINED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;

        // When enabled, share is an always-visible action with the share icon; otherwise the item
        // is removed from the menu.
        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for an expandable playlist. A progressActive set before
        // the menu existed is turned into the spinner now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog, so the reused dialog view is refilled from the current fields.
        // Artist, album, year, Shoutcast and description each hide their heading, line and text
        // when empty, and show and fill them otherwise.
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView text = trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or null title is replaced by the track_has_no_title string.
                        text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a post, so it runs after layout, when
                            // the ScrollView knows its content height. This happens only when a
                            // description is shown.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            // Chooses the lookup by item kind. Live streams query the status page unless the URL
            // failed last time; local items read tags from the opened asset; other URLs read tags
            // remotely. Each loader is kept in currentTask so the cancel listener and onDestroy
            // can stop it.
            case DIALOG_PROGRESS:
                if (pendingItem != null) {
                    AudioItem item = pendingItem;
                    // A live item whose URL was the last bad status URL skips the fetch and shows
                    // empty info.
                    if (item.source.isLive()) {
                        if (isNewStatusUrl(item.url)) {
                            TrackInfoCallback callback = new TrackInfoCallbackImpl(this, item);
                            TrackInfoLoader loader = new TrackInfoLoader(callback);
                            currentTask = loader;
                            loader.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        LocalTrackInfoCallback callback = new LocalTrackInfoCallbackImpl(this, item);

                        if (item.isLocal()) {
                            LocalTrackInfoLoader loader = new LocalTrackInfoLoader(callback);
                            currentTask = loader;
                            try {
                                String fileName = item.url;
                                String folder = playlist.folder;
                                // Example: folder "music" and URL "a.mp3" give "music/a.mp3"; a
                                // null or empty folder uses the URL alone.
                                String filePath = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                                loader.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                // openFd throws IOException for a missing asset or one stored
                                // compressed. The lookup is then cleared and the fallback is
                                // posted, showing only the title and description.
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new LocalTrackInfoFailureRunnable(this, item));
                                }
                            }
                        } else {
                            // The remote loader reports through the same LocalTrackInfoCallback,
                            // so both tag paths end in onTagsLoaded.
                            RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(callback);
                            currentTask = loader;
                            loader.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // No pending item, as in a progress dialog restored without one, closes the
                    // dialog and shows a toast.
                    if (handler != null) {
                        handler.post(new NoPendingItemRunnable(Audio478638.this));
                    }
                }
                break;
        }
    }

    /**
     * Handle options menu item selection
     *
     * @param item menu item
     * @return true if the item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // Acknowledge event by menu item id
        int itemId = item.getItemId();
        switch (itemId)
        {
            // Only shows the no-current-track toast; it does not scroll the list.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Saves the scroll position and state first, then expands the playlist from resources
            // again.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            // Prefers the service's current track: its title, unless it is the no-track text, plus
            // the URL when shown. Next comes the playlist's current item, then the app name.
            case R.id.share: {
                Intent intent = null;
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.showsUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Get the text for the share intent
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    // Nothing playing but we have a share button, so get app name
                    nowPlaying = getString(R.string.listening_to, AppIds.getAppName(this, appNameResId));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                handled = true;
                break;
            }

            // handled stays false for both shuffle items, so the base class's
            // onOptionsItemSelected is called as well.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Sends the service's stop action when there is a service; the item counts as handled
            // either way.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play gives the playlist to the service and starts at the playlist's current index,
            // or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pridetix.dj.kemarin.seventen.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist. Otherwise
                // they just move the playlist's current index and redraw the list, and no playback
                // starts.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The button toggles between the two modes; any mode other than SEQUENTIAL turns
                // shuffle off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each step
                // shows its own toast.
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Checks the current repeat mode and shuffle mode menu items
     * @param menu menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Find the shuffle item and its submenu
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Find the selected shuffle submenu item in the shuffle submenu
                Playlist.ShuffleMode mode = getShuffleMode();
                int id;
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                switch (mode) {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;
                    default:
                        id = R.id.shuffle_mode_on;
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    // Check the item if found
                    item.setChecked(true);
                }
            }
        }

        // Find the repeat item and its submenu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Find the selected repeat item in the repeat submenu
                int id;
                Playlist.RepeatMode mode = getRepeatMode();
                // An unknown repeat mode checks the off item, the same as OFF.
                switch (mode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    // Check the item if found
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView, so onPrepareDialog and onSaveInstanceState
                // can reach its text views and scroll view.
                trackInfoView = LayoutInflater.from(Audio478638.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio478638.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear showingTrackInfo, so a later recreation
                                // neither restores the dialog nor forces a fresh playlist load.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(Audio478638.this);
                progressDialog.setMessage(Audio478638.this
                        .getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so a late result is not
                // shown. With no task running, the cancel only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The mode comes from the stored name, or SEQUENTIAL when none is stored. The playlist,
        // then the service, then SEQUENTIAL are used only when no mode came from preferences.
        // valueOf throws for a stored string that is not a constant.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Try to get shuffle mode from preferences
            String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_SHUFFLE_MODE, defaultMode));
        }

        // Shuffle mode will be null if we don't have preferences
        if (mode == null) {
            // Default to playlist, then service, then sequential
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Mirrors getShuffleMode: a stored name or OFF from preferences, otherwise the playlist's,
        // the service's or OFF.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Try to get repeat mode from preferences
            String defaultMode = Playlist.RepeatMode.OFF.name();
            mode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, defaultMode));
        }

        // Repeat mode will be null if we don't have preferences
        if (mode == null) {
            // Default to playlist, then service, then off
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing on another playlist still shows Play, because the flag is combined with
        // isPlayingThisPlaylist. Exactly one of the two buttons is visible at a time.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(!isPlaying ? View.VISIBLE : View.GONE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(!isPlaying ? View.GONE : View.VISIBLE);
        }
    }

    private void refreshPlaybackUi() {
        // Set up the seek bar
        seekBar = findViewById(R.id.seekbar);
        // The seek bar is looked up again on every call because onStop sets it to null; without
        // it, nothing here runs.
        if (seekBar != null) {
            // When the service is missing or on another playlist, the controls are reset to idle
            // and show "no track", unless a status restored after recreation waits for the
            // service and the playlist to be back.
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                if ((statusText == null) || ((audioService != null) && (playlist != null))) setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is shown only when no title view is cached, no status
                    // exists, or the status is the no-track text. An error or now-playing text
                    // already shown is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String timeString = null;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    int duration = audioService.getDuration();
                    // Example: a duration of -1 shows 0:00 as the total; other values go through
                    // TimeFormatter.format.
                    timeString = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeString);
                    // progressUpdater starts only while playing, and it stops rescheduling itself
                    // once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh. A drag seeks the service only when it
                // plays this playlist, but the time text follows the thumb in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // Reapply colors whenever the toolbar swatch is ready
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        // A defined title color also becomes the controls background. The body color then sets the
        // icon and text tints, with COLOR_UNDEFINED falling back to the theme.
        if (titleTextColor != COLOR_UNDEFINED) {
            this.toolbarColor = titleTextColor;
            // Also recolor the music controls background
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    private void applyThemeColors(int bodyColor) {
        // Compute the active and inactive colors
        if (bodyColor == COLOR_UNDEFINED) {
            // With no color given, the toolbar theme's primary color becomes activeColor. If the
            // theme does not resolve, activeColor keeps its current value, starting from its field
            // initializer.
            int themeRes = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                Context themedContext = ThemeUtils.createThemedContext(this, themeRes);
                bodyColor = ThemeUtils.getPrimaryColor(themedContext);
                this.activeColor = bodyColor;
            }
        } else {
            this.activeColor = bodyColor;
        }
        // inactiveColor starts equal to activeColor and becomes a blend of it when the theme
        // resolves.
        this.inactiveColor = this.activeColor;
        int themeRes = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            Context themedContext = ThemeUtils.createThemedContext(this, themeRes);
            this.inactiveColor = ThemeUtils.blendColor(themedContext, this.activeColor);
        }

        ImageView playView      = findViewById(R.id.play);
        ImageView pauseView     = findViewById(R.id.pause);
        TextView trackTitle     = findViewById(R.id.track_title);
        TextView timeCurrent    = findViewById(R.id.time_current);
        ImageView prevButton    = findViewById(R.id.prev);
        ImageView nextButton    = findViewById(R.id.next);
        ImageView shuffleInd    = findViewById(R.id.indicator_shuffle);
        ImageView repeatInd     = findViewById(R.id.indicator_repeat);
        TextView timeTotal      = findViewById(R.id.time_total);

        // Shuffle and repeat start with the inactive tint and every other control with the active
        // one; the indicator updaters then retint those two by mode.
        if (playView     != null) playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        if (pauseView    != null) pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        if (trackTitle   != null) trackTitle.setTextColor(this.activeColor);
        if (timeCurrent  != null) timeCurrent.setTextColor(this.activeColor);
        if (prevButton   != null) prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        if (nextButton   != null) nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        if (shuffleInd   != null) shuffleInd.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        if (repeatInd    != null) repeatInd.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        if (timeTotal    != null) timeTotal.setTextColor(this.activeColor);
    }

    /**
     * Receives the outcome of an info fetch for one item; a fetched page goes to the activity, a
     * failure only records the URL.
     */
    static final class TrackInfoCallbackImpl implements TrackInfoCallback {
        /**
         * The activity whose fields and dialogs the callback updates, and the item being looked
         * up.
         */
        final Audio478638 activity;
        final AudioItem item;

        TrackInfoCallbackImpl(final Audio478638 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Goes through showTrackInfo, which clears the pending lookup and posts the dialog to the
         * activity's handler.
         */
        @Override
        public final void onFetched(final ShoutcastInfo info) {
            this.activity.showTrackInfo(this.item, info);
        }

        @Override
        public final void onFailed(final String url, final int code) {
            // ERROR_NOT_STATUS_PAGE falls through into ERROR_NOT_FETCHED; both store the URL; any
            // other code leaves lastBadStatusUrl unchanged.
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
        final Audio478638 activity;
        final AudioItem item;

        LocalTrackInfoCallbackImpl(final Audio478638 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTagsLoaded(final TrackTags tags) {
            // The progress dialog is removed before the track info dialog is shown, so both are
            // never up together.
            this.activity.removeDialog(DIALOG_PROGRESS);
            // resetTrackInfo runs first so nothing from the previous track survives. Null tags
            // leave artist, album and year empty.
            this.activity.resetTrackInfo();
            this.activity.trackInfoTitle = this.item.title;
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
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            // updateTrackInfo copies the found tags onto the pending item and ends the lookup
            // before the dialog opens at the top.
            this.activity.updateTrackInfo();
            this.activity.showingTrackInfo = true;
            this.activity.prepareTrackInfoDialog();
            this.activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when the asset cannot be opened. It shows the info dialog with only the title and
     * description, as a lookup that found no tags would.
     */
    static final class LocalTrackInfoFailureRunnable implements Runnable {
        final Audio478638 activity;
        final AudioItem item;

        LocalTrackInfoFailureRunnable(final Audio478638 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // The progress dialog is removed first, then the track info dialog is shown last,
            // after the fields are set.
            this.activity.removeDialog(DIALOG_PROGRESS);
            this.activity.resetTrackInfo();
            this.activity.prepareTrackInfoDialog();
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            // The catch block in onPrepareDialog already cleared pendingItem, so here
            // updateTrackInfo copies nothing and only clears currentTask.
            this.activity.updateTrackInfo();
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Closes the progress dialog and shows a long toast saying track info could not be obtained.
     */
    static final class NoPendingItemRunnable implements Runnable {
        /**
         * Holds only the activity, since there is no item to describe.
         */
        final Audio478638 activity;

        NoPendingItemRunnable(final Audio478638 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Because this runs from a post, it runs after onPrepareDialog has returned; the
            // progress dialog is removed and the failure is shown as a long toast.
            this.activity.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

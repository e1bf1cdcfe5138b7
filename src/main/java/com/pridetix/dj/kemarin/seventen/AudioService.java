/*
 * Plays one held Playlist through a single MediaPlayer, with all work on the main thread. Commands
 * arrive as start intents. play skips unselectable tracks, sets the data source from the assets or
 * a URL, and prepares asynchronously. onPrepared starts the track and onCompletion advances. Every
 * state change goes through setState, which copies the state into playlist.state, broadcasts it,
 * and moves the service into or out of the foreground. Playlist managers hand over new playlist
 * instances through static methods that post to the main thread. A PLAY for a playlist that is not
 * held stays pending until that playlist loads, and stopIfIdle ends the service only when it is
 * stopped, unbound and has nothing pending.
 */
package com.pridetix.dj.kemarin.seventen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a single MediaPlayer. The screens bind to it (START) and
 * send it PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; it reports through local broadcasts.
 * Playback goes on after the screen unbinds; the service stops itself once stopped and unbound.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing runs from prepareAsync until onPrepared. hasTrack counts only Playing and Paused
     * as having a track.
     */
    public enum State {Stopped, Preparing, Playing, Paused}

    private static final String ACTION_PREFIX = "com.pridetix.dj.kemarin.seventen.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String EXTRA_PREFIX = "com.pridetix.dj.kemarin.seventen.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.pridetix.dj.kemarin.seventen.broadcast.";

    private static final String CHANNEL_ID = "audio_playback";

    // The running service, for the playlist managers' static calls; main thread only
    private static AudioService instance;

    // Index played by PLAY when the playlist has no current track
    public int startIndex;

    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;
    private State state = State.Stopped;
    private Playlist playlist;
    // The item being played; null when stopped
    private AudioItem currentItem;
    private boolean restart;
    /**
     * True between onBind or onRebind and onUnbind; while it is set, stopIfIdle keeps the service
     * alive.
     */
    private boolean bound;

    // A download-and-play request for a playlist not yet held: played once that playlist loads
    private String pendingPlaylistId;
    /**
     * Taken from TRACK_INDEX, so it is -1 when the request named no track.
     */
    private int pendingIndex = -1;

    /**
     * Called by a PlaylistManager on its worker thread with a newly loaded instance of a playlist.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posting moves takePlaylist onto the thread of the player callbacks and intents. The
        // instance check runs only when the post executes, so a service destroyed in between
        // receives nothing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ((instance != null) && (loaded != null)) {
                    // Only a loaded instance can answer a pending request; an expanded one, passed
                    // with false, never does.
                    instance.takePlaylist(loaded, true);
                }
            }
        });
    }

    /**
     * Called by a PlaylistManager on its worker thread after it expanded a playlist.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ((instance != null) && (expanded != null)) {
                    instance.takePlaylist(expanded, false);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The player is made on the main thread, so its callbacks arrive on the main thread too
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Notification channels exist only from Android O; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first, so playlist callbacks that were posted before destruction and run
        // afterwards do nothing.
        instance = null;
        player.release();
        if (playlist != null) {
            // Resets the shared playlist state, so rows drawn from it no longer mark a track once
            // the service is gone.
            playlist.state = State.Stopped;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return new ServiceBinder<>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        // A stopped service with nothing pending ends when the last screen unbinds; a playing one
        // keeps running.
        stopIfIdle();
        // true asks for onRebind when a screen binds again
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Ignored while Preparing, so onPrepared still starts that track.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            // When advance reports no next track, current playback continues unchanged.
            if ((playlist != null) && playlist.advance(Playlist.AdvanceType.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            previousTrack();
        }
        // Runs after every command, so a STOP with no screen bound also ends the service.
        stopIfIdle();
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Without a playlist id, the request applies to the playlist already held.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            // Download and play for a playlist the service does not hold: have it loaded first
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // With no load intent, the request waits for any load of that id to arrive, and
            // meanwhile pendingPlaylistId keeps stopIfIdle from stopping the service.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Clearing the id lets stopIfIdle stop the service, since no load is coming.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index >= 0) {
            // Resumes only when paused on the same track, matched by URL and title. When paused on
            // item 2, PLAY of index 2 resumes, while PLAY of index 4 starts track 4.
            boolean loaded = (state == State.Paused) && AudioItem.equalItems(currentItem, playlist.getItem(index));
            if (loaded && !restart) {
                resume();
            } else {
                play(index);
            }
        } else if (state == State.Paused) {
            resume();
        } else if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            play(playlist.getCurrentIndex());
        } else {
            play(startIndex);
        }
    }

    /**
     * Plays the previous playable track; with none before it (the first track without
     * ALL_TRACKS), the current track starts over.
     */
    private void previousTrack() {
        if (playlist == null) {
            return;
        }
        int current = playlist.getCurrentIndex();
        // At most size steps back, so a playlist with no selectable track cannot loop forever; the
        // loop also ends when previous() finds nothing earlier.
        for (int n = 0; (n < playlist.size()) && playlist.previous(); n++) {
            if (playlist.isSelectable(playlist.getCurrentIndex())) {
                break;
            }
        }
        if (!playlist.isSelectable(playlist.getCurrentIndex())) {
            // The original index is restored; play then starts from it, or moves forward if it is
            // not selectable either.
            playlist.setCurrentIndex(current);
        }
        play(playlist.getCurrentIndex());
    }

    /**
     * Plays the track at index, or the next playable one after it in play order.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // At most size advances. For example, if index 1 is not selectable and index 2 is, one
        // advance leads to track 2.
        for (int n = 0; (n < playlist.size()) && !playlist.isSelectable(playlist.getCurrentIndex()); n++) {
            if (!playlist.advance(Playlist.AdvanceType.MANUAL)) {
                break;
            }
        }
        if (!playlist.isSelectable(playlist.getCurrentIndex())) {
            // No selectable track was found, so playback stops instead.
            stopPlayback();
            return;
        }
        AudioItem item = playlist.getCurrentItem();
        // Compared before currentItem is replaced, so restarting the same track sends no
        // TRACK_CHANGED.
        boolean trackChanged = !AudioItem.equalItems(item, currentItem);
        // MediaPlayer accepts a data source only in its Idle state, which reset returns it to.
        player.reset();
        currentItem = item;
        if (trackChanged) {
            broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
        }
        try {
            if (item.isLocal()) {
                // A local url is an asset path under playlist.folder when that is set: folder
                // "music" and url "a.mp3" open "music/a.mp3".
                String path = ((playlist.folder == null) || playlist.folder.isEmpty()) ? item.url : playlist.folder + "/" + item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The finally block closes the descriptor even when setDataSource throws.
                    fd.close();
                }
            } else {
                player.setDataSource(item.url);
            }
        } catch (IOException e) {
            // A failure to open the asset or set the source stops playback and broadcasts ERROR
            // with the title.
            fail(item);
            return;
        }
        // Set before prepareAsync because onPrepared starts playback only while Preparing; a STOP
        // in between leaves the prepared track silent.
        setState(State.Preparing);
        sendNowPlayingText(getTrackTitle());
        player.prepareAsync();
    }

    private void resume() {
        player.start();
        setState(State.Playing);
    }

    private void stopPlayback() {
        player.reset();
        // With currentItem cleared, the next play of the same track still broadcasts
        // TRACK_CHANGED, and getTrackTitle gives "".
        currentItem = null;
        setState(State.Stopped);
        sendNowPlayingText("");
    }

    /**
     * The error comes after the stop broadcasts, so the screen is left showing the message.
     */
    private void fail(AudioItem item) {
        stopPlayback();
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, item != null ? item.title : ""));
        broadcastManager.sendBroadcast(intent);
    }

    private void stopIfIdle() {
        // All three must hold: nothing is playing, no screen is bound, and no playlist load is
        // awaited.
        if ((state == State.Stopped) && !bound && (pendingPlaylistId == null)) {
            stopSelf();
        }
    }

    /**
     * Takes a new instance of the playlist it holds, keeping the current track; an instance that
     * lacks the current track is not taken. A loaded playlist also answers a pending download and
     * play request.
     */
    private void takePlaylist(Playlist newPlaylist, boolean loaded) {
        boolean pending = loaded && (newPlaylist.id != null) && newPlaylist.id.equals(pendingPlaylistId);
        // A different playlist replaces the held one outright, and its own current index is kept.
        if (pending && !newPlaylist.isSamePlaylist(playlist)) {
            playlist = newPlaylist;
        } else if ((newPlaylist != playlist) && newPlaylist.isSamePlaylist(playlist)) {
            AudioItem track = (currentItem != null) ? currentItem : playlist.getCurrentItem();
            int index = -1;
            if (track != null) {
                index = newPlaylist.indexOf(track);
                if (index == -1) {
                    index = newPlaylist.indexOfUrl(track.url);
                }
            }
            // When the new instance lacks the current track, the held instance stays, so playback
            // carries on undisturbed.
            if ((track == null) || (index != -1)) {
                if (index != -1) {
                    newPlaylist.setCurrentIndex(index);
                }
                // Copies the state so rows drawn from the new instance show the right mark.
                newPlaylist.state = state;
                playlist = newPlaylist;
            }
        }
        if (pending) {
            pendingPlaylistId = null;
            // Plays pendingIndex on whichever instance is held now, including the old one when the
            // new instance was not taken.
            play(pendingIndex);
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_STATE, newState.name());
        // Always 0 here.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
        // Stopped leaves the foreground and may end the service; every other state refreshes the
        // foreground notification with the current title.
        if (newState == State.Stopped) {
            stopForeground(true);
            stopIfIdle();
        } else {
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle());
        // A tap opens the activity only when the playlist names one, and the activity gets
        // fromNotification set to true.
        if ((playlist != null) && (playlist.className != null)) {
            Intent intent = new Intent().setClassName(this, playlist.className);
            intent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Receivers' intent filters must list CATEGORY_DEFAULT to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void sendNowPlayingText(String text) {
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Once stopped, the state is no longer Preparing and the finished preparation is ignored.
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // An AUTOMATIC advance follows the repeat and shuffle modes of the playlist; when it finds
        // no next track, playback stops.
        if ((playlist != null) && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Handled here, so onCompletion does not follow
        fail(currentItem);
        return true;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * With restart set, PLAY of the paused track starts it over instead of resuming.
     */
    public void setRestart(boolean restart) {
        this.restart = restart;
    }

    public State getPlaybackState() {
        return state;
    }

    /**
     * Milliseconds; -1 when no track is prepared.
     */
    public int getPosition() {
        // MediaPlayer gives a position and a duration only once prepared, so both Preparing and
        // Stopped give -1.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * Milliseconds; -1 when no track is prepared.
     */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public String getTrackTitle() {
        return ((currentItem != null) && (currentItem.title != null)) ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return (state == State.Playing) || (state == State.Paused);
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return (currentItem != null) && !currentItem.isLocal();
    }

    public void seekTo(int ms) {
        // Seeks are dropped unless a track is prepared, and only a seek that is performed is
        // broadcast.
        if (hasTrack()) {
            player.seekTo(ms);
            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // With no playlist held, the mode is dropped.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // These defaults are reported while no playlist is held.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}

/*
 * Drives the Audio478638 screen by tapping rows, clicking buttons and choosing menu items, then
 * checks both the views and the AudioService that Host keeps. Every interaction helper ends in
 * Host.idle(), so starts, binds and callbacks have finished before any assertion. Time passes only
 * through Host.advance(), and since each track lasts Host.DURATION_MS, tests can predict exactly
 * when one ends. Several tests swap ShadowMediaPlayer data for chosen sources to provoke failures
 * or record what was played.
 */
package com.pridetix.dj.kemarin.seventen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Playback from the Audio478638 screen through the real AudioService. The expanded playlist is
 * Chime A, Chime C (local), Long Bell (remote), Example Radio (live), Chime E (local), Remote Gong.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Kept so playbackGoesOnWhenScreenIsLeft can drive the screen through pause, stop and destroy.
     */
    private ActivityController<Audio478638> controller;
    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume; the idle that follows lets
        // any service start or bind it made finish.
        controller = Robolectric.buildActivity(Audio478638.class).setup();
        activity = controller.get();
        Host.idle();
    }

    private View row(int index) {
        // Rows are the children of the RecyclerView's first child view, and index is the child
        // position there.
        return ((ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    private void tap(int index) {
        row(index).performClick();
        Host.idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    private void menu(int id) {
        // Calls onOptionsItemSelected directly with the item from the shadow's options menu,
        // without showing the menu.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
        Host.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean marked(int index) {
        // A row counts as marked when its row_status view is visible.
        return row(index).findViewById(R.id.row_status).getVisibility() == View.VISIBLE;
    }

    /**
     * Null once Host has destroyed the service, which the stop and error tests allow for.
     */
    private static AudioService service() {
        return Host.service(AudioService.class);
    }

    private static String current() {
        return service().getTrackTitle();
    }

    /** Plays tracks to their end and returns the titles that followed, until playback stopped. */
    private static List<String> playToEnd(int max) {
        List<String> titles = new ArrayList<>();
        for (int n = 0; (n < max) && service().isPlaying(); n++) {
            Host.advance(Host.DURATION_MS + 200);
            titles.add(service().isPlaying() ? current() : "stopped");
        }
        return titles;
    }

    @Test
    public void tapPlaysTrackAndShowsIt() {
        tap(1);
        assertTrue(service().isPlaying());
        assertEquals("Chime C", text(R.id.track_title));
        // 0:10 is DURATION_MS of 10000 ms shown as minutes and seconds; after the 3000 ms advance
        // below, the elapsed time reads 0:03.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:10", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(Host.DURATION_MS, seekBar.getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(marked(1));
        assertFalse(marked(0));
        Host.advance(3000);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void pausePlayAndStop() {
        tap(0);
        Host.advance(2000);
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // While paused the elapsed time blinks: it must be hidden 600 ms into the pause and
        // visible again 500 ms later.
        Host.advance(600);
        boolean hidden = !shown(R.id.time_current);
        Host.advance(500);
        assertTrue(hidden && shown(R.id.time_current));

        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals("Chime A", current());
        // Resuming keeps the 2 s position reached before the pause.
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(shown(R.id.pause));

        menu(R.id.stop);
        // Stopping may already have let Host destroy the service, so null counts as stopped.
        assertTrue(service() == null || service().isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertTrue(shown(R.id.play));
        assertFalse(marked(0));
    }

    @Test
    public void nextAndPrevious() {
        tap(1);
        click(R.id.next);
        assertEquals("Long Bell", current());
        assertEquals("Long Bell", text(R.id.track_title));
        assertTrue(marked(2));
        click(R.id.prev);
        assertEquals("Chime C", current());
        assertEquals("Chime C", text(R.id.track_title));
        // From Chime C, prev goes to Chime A; pressing prev again on Chime A after 2 s of play
        // leaves Chime A, back at 0:00.
        click(R.id.prev);
        Host.advance(2000);
        click(R.id.prev);
        assertEquals("Chime A", current());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void localTracksPlayFromAssetsOthersByUrl() {
        List<DataSource> sources = new ArrayList<>();
        // Logs every data source looked up while keeping the DURATION_MS length for all of them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(Host.DURATION_MS, 0);
        });
        tap(1);
        click(R.id.next);
        click(R.id.next);
        // LinkedHashSet drops repeated lookups of one source and keeps first-seen order, leaving
        // one entry per track played: Chime C, Long Bell, Example Radio.
        List<DataSource> played = new ArrayList<>(new LinkedHashSet<>(sources));
        assertEquals(3, played.size());
        // A local track is not looked up under its bare file name; the remote and live tracks are
        // looked up by their URLs.
        assertNotEquals(DataSource.toDataSource("chime_c.wav"), played.get(0));
        assertEquals(DataSource.toDataSource("https://audio.example.com/tones/long_bell.mp3"), played.get(1));
        assertEquals(DataSource.toDataSource("http://stream.example.com:8000/"), played.get(2));
        assertEquals("Example Radio", text(R.id.track_title));
    }

    @Test
    public void seekBarDragSeeks() {
        tap(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 4000 ms would, with fromUser true.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        Host.idle();
        assertEquals(4000, service().getPosition());
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void notificationReopensScreen() {
        tap(0);
        // contentIntent of the last notification passed to startForeground.
        PendingIntent pending = shadowOf(service()).getLastForegroundNotification().contentIntent;
        Intent intent = shadowOf(pending).getSavedIntent();
        assertEquals(Audio478638.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void playbackGoesOnWhenScreenIsLeft() {
        tap(1);
        // Tears the screen down fully; the service must keep playing for 2 s alone, and a newly
        // built screen must show its track, state and position.
        controller.pause().stop().destroy();
        Host.idle();
        Host.advance(2000);
        assertTrue(service().isPlaying());

        activity = Robolectric.buildActivity(Audio478638.class).setup().get();
        Host.idle();
        assertEquals("Chime C", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertTrue(marked(1));
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        tap(4);
        // From Chime E the next track plays and, with default repeat, playback stops at its end.
        assertEquals(List.of("Remote Gong", "stopped"), playToEnd(5));

        tap(5);
        // In single repeat, Remote Gong restarts at each end.
        menu(R.id.repeat_mode_single);
        assertEquals(List.of("Remote Gong", "Remote Gong"), playToEnd(2));

        menu(R.id.repeat_mode_all);
        // Repeat-all wraps from the last track, Remote Gong, to Chime A, then Chime C.
        assertEquals(List.of("Chime A", "Chime C"), playToEnd(2));
    }

    @Test
    public void shuffleOrderPlaysEveryTrackOnceThenStops() {
        // Starting from Example Radio with shuffle on, the five other tracks must follow and
        // "stopped" must come sixth; adding the start title back gives six distinct titles, the
        // whole playlist.
        tap(3);
        menu(R.id.shuffle_mode_on);
        List<String> titles = playToEnd(7);
        assertEquals("stopped", titles.remove(5));
        assertEquals(5, titles.size());
        titles.add("Example Radio");
        assertEquals(6, new HashSet<>(titles).size());
    }

    @Test
    public void failingSourceShowsError() {
        // Setting the Long Bell source throws IOException, so playing it fails at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://audio.example.com/tones/long_bell.mp3"), new IOException());
        tap(2);
        assertTrue(service() == null || service().isStopped());
        assertEquals("Unable to play Long Bell", text(R.id.track_title));
        assertTrue(shown(R.id.play));

        ShadowMediaPlayer.MediaInfo dying = new ShadowMediaPlayer.MediaInfo(Host.DURATION_MS, 0);
        // The stream reports server-died 1000 ms in, so by 1500 ms the error text has replaced its
        // title.
        dying.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://stream.example.com:8000/"), dying);
        tap(3);
        assertEquals("Example Radio", text(R.id.track_title));
        Host.advance(1500);
        assertTrue(service() == null || service().isStopped());
        assertEquals("Unable to play Example Radio", text(R.id.track_title));
    }

    /**
     * Playlist with the given id and "New", the file names used for three of the track arrays and
     * every type local.
     */
    private static Playlist playlist(String id, String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "local");
        return new Playlist.PlaylistExpander(id, "New").addTracks(files, files, files, types).build();
    }

    @Test
    public void serviceTakesNewInstanceOfItsPlaylist() {
        tap(1);
        Playlist held = service().getPlaylist();
        // Neither another id's expansion nor a load for the same id may replace the service's
        // playlist.
        AudioService.onPlaylistExpanded(playlist("other", "chime_c.wav"));
        AudioService.onPlaylistLoaded(playlist(held.id, "chime_a.wav", "chime_e.wav"));
        Host.idle();
        assertSame(held, service().getPlaylist());

        Playlist renewed = playlist(held.id, "chime_e.wav", "chime_c.wav", "chime_a.wav");
        // An expansion with the same id does replace it, keeping the playing state and moving the
        // current index to chime_c.wav, index 1 here, so next plays chime_a.wav.
        AudioService.onPlaylistExpanded(renewed);
        Host.idle();
        assertSame(renewed, service().getPlaylist());
        assertEquals(1, renewed.getCurrentIndex());
        assertEquals(AudioService.State.Playing, renewed.state);
        click(R.id.next);
        assertEquals("chime_a.wav", current());
    }
}

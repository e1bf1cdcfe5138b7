/*
 * Runs one set of tests against three PlaylistManager services, one per screen, each given as a
 * class plus accessors for its static playlist and status. Jobs are sent as explicit intents whose
 * action and broadcast names include the screen name, and every local broadcast the manager sends
 * is recorded in heard. setUp clears the manager's playlist so each test starts without one. run()
 * starts all its intents before a single Host.idle(), so they reach the service together, and each
 * test then checks the broadcasts in order, the resulting playlist and the final status.
 */
package com.pridetix.dj.kemarin.seventen;

import static com.pridetix.dj.kemarin.seventen.PlaylistManagerStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Each PlaylistManager's jobs, run as the app starts them: startService, then Host.idle().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Name of the playlist file in app-private storage, used by save, load and expand.
     */
    private static final String FILE = "playlist.json";
    /**
     * Extra keys are this prefix plus a name; unlike actions and broadcasts they carry no screen
     * name.
     */
    private static final String EXTRA = "com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Audio478646 exposes its playlist as the loaded playlist, the other two as the current
        // playlist.
        return asList(new Object[]{"Audio478526", Audio478526_PlaylistManager.class,
                        (Consumer<Playlist>) Audio478526_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio478526_PlaylistManager::getCurrentPlaylist,
                        (Function<ContextWrapper, PlaylistManagerStatus>) Audio478526_PlaylistManager::getStatus},
                new Object[]{"Audio478638", Audio478638_PlaylistManager.class,
                        (Consumer<Playlist>) Audio478638_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio478638_PlaylistManager::getCurrentPlaylist,
                        (Function<ContextWrapper, PlaylistManagerStatus>) Audio478638_PlaylistManager::getStatus},
                new Object[]{"Audio478646", Audio478646_PlaylistManager.class,
                        (Consumer<Playlist>) Audio478646_PlaylistManager::setLoadedPlaylist,
                        (Supplier<Playlist>) Audio478646_PlaylistManager::getLoadedPlaylist,
                        (Function<ContextWrapper, PlaylistManagerStatus>) Audio478646_PlaylistManager::getStatus});
    }

    private final String name;
    private final Class<?> manager;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> playlist;
    private final Function<ContextWrapper, PlaylistManagerStatus> status;
    /**
     * Broadcasts received, in arrival order.
     */
    private final List<String> heard = new ArrayList<>();
    private Application app;

    public PlaylistManagerTest(String name, Class<?> manager, Consumer<Playlist> setPlaylist,
                               Supplier<Playlist> playlist, Function<ContextWrapper, PlaylistManagerStatus> status) {
        this.name = name;
        this.manager = manager;
        this.setPlaylist = setPlaylist;
        this.playlist = playlist;
        this.status = status;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + broadcast);
        }
        // With this category, broadcasts that carry CATEGORY_DEFAULT still match, as do those with
        // no categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Keeps the action suffix plus the STATUS extra, e.g.
                // broadcast.PLAYLIST_NOT_LOADED with STATUS NOT_FOUND is stored as
                // "PLAYLIST_NOT_LOADED NOT_FOUND".
                heard.add(intent.getAction().replace(prefix() + "broadcast.", "") + (status != null ? " " + status : ""));
            }
        }, filter);
        setPlaylist.accept(null);
    }

    private String prefix() {
        return "com.pridetix.dj.kemarin.seventen." + name + ".PlaylistManager.";
    }

    private int array(String kind) {
        // Id of the array named like Audio478638_track_files; getIdentifier gives 0 when no such
        // array exists.
        return app.getResources().getIdentifier(name + "_track_" + kind, "array", app.getPackageName());
    }

    private Intent intent(String action, String filename) {
        // Explicit intent to the manager class with the FILENAME extra, which may be null, as for
        // CANCEL.
        return new Intent(prefix() + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent load(long maxAge) {
        // MAX_AGE_MILLISECS limits how old the saved file may be to still load.
        return intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        // Expands from the screen's four resource arrays and asks for a save afterwards.
        return intent("EXPAND", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", array("files")).putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
    }

    private void run(Intent... intents) {
        for (Intent intent : intents) {
            // Host only queues these; nothing runs until the idle() below, so every intent reaches
            // onStartCommand before any job finishes.
            app.startService(intent);
        }
        Host.idle();
    }

    /** The screen's own playlist, built directly from its arrays. */
    private Playlist fixed() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = name;
        Playlist fixed = expander.withResources(app, array("files"), array("titles"), array("descriptions"), array("types")).build();
        // Selects the second track, so the playlist is not at its default position.
        fixed.setCurrentIndex(1);
        return fixed;
    }

    @Test
    public void savedPlaylistLoadsBack() {
        Playlist saved = fixed();
        // Saved from the manager's playlist, which is then cleared, so only the loaded copy can
        // satisfy matches.
        setPlaylist.accept(saved);
        run(intent("SAVE", FILE));
        setPlaylist.accept(null);
        run(load(60000));
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);
        assertTrue(saved.matches(playlist.get()));
        assertEquals(FRESH, status.apply(app));
    }

    @Test
    public void missingStaleAndBrokenFilesAreNotLoaded() throws Exception {
        run(load(0));
        setPlaylist.accept(fixed());
        run(intent("SAVE", FILE));
        // The 5 ms sleep makes the saved file older than the 1 ms allowed next, so it is STALE
        // rather than loaded.
        Thread.sleep(5);
        run(load(1));
        // Mode 0 replaces the file with an unparseable "{", so the next load finds a file but
        // fails to read it.
        try (OutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("{".getBytes());
        }
        run(load(0));
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_NOT_LOADED ERROR_LOADING"), heard);
        // The status is that of the last job run.
        assertEquals(ERROR_LOADING, status.apply(app));
    }

    @Test
    public void expandReplacesTheResourceReferenceAndSaves() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = name;
        // A playlist with only the screen's id, held by both the manager and a directly created
        // AudioService.
        Playlist current = expander.build();
        setPlaylist.accept(current);
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        audio.get().setPlaylist(current);
        run(expand());
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(SAVED, status.apply(app));
        Playlist expanded = playlist.get();
        int tracks = app.getResources().getStringArray(array("files")).length;
        // The expanded list has one more item than the files array, every item is selectable and
        // the item at the last file's index is local.
        assertEquals(tracks + 1, expanded.size());
        for (int i = 0; i < expanded.size(); i++) {
            assertTrue(expanded.isSelectable(i));
        }
        assertTrue(expanded.getItem(tracks - 1).isLocal());
        assertEquals(name, expanded.id);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        // The saved file parses back to the same playlist.
        assertTrue(expanded.matches(loader.getPlaylist(app)));
        // The audio service holding the playlist takes the expanded one
        assertSame(expanded, audio.get().getPlaylist());
        audio.destroy();
    }

    @Test
    public void failuresAnswerErrorWithTheStatus() {
        // SAVE with no playlist, EXPAND without resource ids and LOAD of an empty file name each
        // answer ERROR with their own status; ERROR_LOADING, the last, is what status reports.
        run(intent("SAVE", FILE), intent("EXPAND", FILE), intent("LOAD", ""));
        assertEquals(asList("ERROR ERROR_SAVING", "ERROR ERROR_EXPANDING", "ERROR ERROR_LOADING"), heard);
        assertEquals(ERROR_LOADING, status.apply(app));
    }

    @Test
    public void cancelEndsRunningLoadAndExpandAsCancelled() {
        Playlist current = fixed();
        setPlaylist.accept(current);
        run(intent("SAVE", FILE));
        // CANCEL reaches onStartCommand of the same instance before the queued jobs reach its worker
        run(intent("CANCEL", null), load(0), expand());
        // Only the save is heard before CANCEL ends the load and the expansion, and the playlist
        // set beforehand stays in place.
        assertEquals(asList("PLAYLIST_SAVED", "ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard);
        assertEquals(CANCELLED_EXPANDING, status.apply(app));
        assertSame(current, playlist.get());
    }
}

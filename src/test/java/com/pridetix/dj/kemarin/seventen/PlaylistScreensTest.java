/*
 * Runs the same three tests once for each of two screens, each paired with the four titles it must
 * list in row order. setUp registers a local broadcast receiver that appends the suffix of each
 * playlist action it hears to heard, in arrival order. start() then launches the screen the way
 * the launcher would, through its MAIN/LAUNCHER entry. The tests compare heard and the titles read
 * from the recycler's rows, play a tapped track, and open a track's info from a long click.
 */
package com.pridetix.dj.kemarin.seventen;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The screens Audio478526 and Audio478646, each started from its launcher entry.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each entry is the screen's simple class name and its expected row titles, so row(2) in
        // the tap test is the third title, for example Low Beep for Audio478526.
        return asList(new Object[]{"Audio478526", asList("Bell G", "Church Bell", "Low Beep", "Harbour Bell")},
                new Object[]{"Audio478646", asList("Beep D", "Beep Radio", "High Ding", "Sweep")});
    }

    private final String screen;
    private final List<String> titles;
    /**
     * The receiver from setUp writes to this list, and a test clears it before a second start, so
     * each assertion sees the broadcasts of one start only.
     */
    private final List<String> heard = new ArrayList<>();
    private Application app;
    private ActivityController<? extends Activity> controller;

    public PlaylistScreensTest(String screen, List<String> titles) {
        this.screen = screen;
        this.titles = titles;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED")) {
            // A full action is the prefix plus a name, for example
            // com.pridetix.dj.kemarin.seventen.Audio478526.PlaylistManager.broadcast.PLAYLIST_LOADED;
            // the receiver cuts the same prefix off again.
            filter.addAction(prefix() + name);
        }
        // An intent matches a filter only if each of its categories is in the filter, so this lets
        // broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(prefix().length()));
            }
        }, filter);
    }

    private String prefix() {
        return getClass().getPackage().getName() + "." + screen + ".PlaylistManager.broadcast.";
    }

    /**
     * Starts the screen's component as the launcher does, from its MAIN/LAUNCHER entry.
     */
    private void start() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            // Only the launcher entry whose class name ends in the screen name is built; if none
            // matches, controller stays null and the row helpers fail.
            if (info.activityInfo.name.endsWith("." + screen)) {
                // setClassName makes the launcher intent explicit for that class while keeping its
                // MAIN action and LAUNCHER category, and setup() brings the activity to a resumed,
                // visible state.
                controller = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class),
                        main.setClassName(app, info.activityInfo.name)).setup();
            }
        }
        Host.idle();
    }

    private View row(int position) {
        // The recycler's first child holds the rows, and getChildAt returns null past its last
        // child, which is how rows() knows where to stop.
        return ((ViewGroup) ((ViewGroup) controller.get().findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    private List<Object> rows(Function<View, Object> column) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; row(i) != null; i++) {
            values.add(column.apply(row(i)));
        }
        return values;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsItsPlaylistExpandedFirstAndLoadedAfter() throws Exception {
        start();
        assertEquals(asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(titles, rows(row -> text(row, R.id.row_title)));

        // The first activity is taken down fully, so the second start builds a new one, and heard
        // then holds only what that start sends.
        controller.pause().stop().destroy();
        heard.clear();
        start();
        assertEquals(asList("PLAYLIST_LOADED"), heard);
        assertEquals(titles, rows(row -> text(row, R.id.row_title)));
    }

    @Test
    public void tapPlaysTheTrackAndMarksItsRow() throws Exception {
        start();
        row(2).performClick();
        Host.idle();
        AudioService service = Host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(titles.get(2), service.getCurrentItem().title);
        // isShown needs the view and all its ancestors to be visible, and only the tapped row at
        // index 2 may show its status.
        assertEquals(asList(false, false, true, false), rows(row -> row.findViewById(R.id.row_status).isShown()));
    }

    @Test
    public void trackInfoOfALocalFile() throws Exception {
        start();
        row(0).performLongClick();
        Host.idle();
        // The long click opens a list dialog, and its first item is the one that leads to the
        // track info dialog checked below.
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Host.idle();
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals(titles.get(0), text(info, R.id.title_text));
        assertEquals(text(row(0), R.id.row_description), text(info, R.id.description_text));
        assertTrue(info.findViewById(R.id.description_text).isShown());
    }
}

/*
 * Launches Audio478638 through its launcher intent and drives it as a user would. It covers the
 * action bar, track rows, shuffle and repeat indicators, options menu items, the long-press track
 * dialog, share intents, and recreation with a restored dialog. Helpers reach rows through the
 * recycler's first child, fire menu items through the window's options panel, and read the latest
 * started intent, toast or alert dialog. launch() also relaunches mid-test after the controller is
 * destroyed, so a test can check which modes outlive the activity.
 */
package com.pridetix.dj.kemarin.seventen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio478638Test {

    private ActivityController<Audio478638> controller;
    private Audio478638 activity;

    @Before
    public void launch() {
        Context app = RuntimeEnvironment.getApplication();
        // The intent carries ACTION_MAIN and CATEGORY_LAUNCHER and is limited to the app's
        // package. The loop keeps the resolved entry whose class is Audio478638, so the screen
        // starts with the intent its launcher entry gives.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo.name.equals(Audio478638.class.getName())) {
                intent.setClassName(app, info.activityInfo.name);
            }
        }
        // The component is set only inside the loop, so this fails when no launcher entry names
        // Audio478638.
        assertNotNull(intent.getComponent());
        // setup() takes the activity through create, start and resume before any check runs.
        controller = Robolectric.buildActivity(Audio478638.class, intent).setup();
        activity = controller.get();
        Host.idle();
    }

    @Test
    public void launcherEntryShowsTitleTracksAndNoTrack() {
        assertEquals("Chimes", activity.getActionBar().getTitle());
        // When started from the launcher, the screen shows no up arrow.
        assertEquals(0, activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        String[] titles = {"Chime A", "Chime C", "Long Bell", "Example Radio", "Chime E", "Remote Gong"};
        // The recycler's first child is the ViewGroup that holds the rows, the same path row()
        // takes; six titles mean six rows.
        assertEquals(titles.length, ((ViewGroup) activity.recyclerView.getChildAt(0)).getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
        }
        assertEquals("A short chime in C", text(row(1), R.id.row_description));
        assertEquals("No track", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /**
     * Lists a class name that does not resolve before a real screen. The up test then shows that
     * an unreachable first entry does not stop up from working when a later entry is reachable.
     */
    public static class Child extends Audio478638 {
        @Override
        public String[] getParentClassNamesArray() {
            return new String[]{"com.example.NotAScreen", Audio478526.class.getName()};
        }
    }

    @Test
    public void upShowsAndFinishesOnlyWhenAParentIsReachable() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Pressing home on the launcher screen, which has no parent, leaves it running.
        assertFalse(activity.isFinishing());
        Activity child = Robolectric.buildActivity(Child.class).setup().get();
        assertNotEquals(0, child.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        shadowOf(child).clickMenuItem(android.R.id.home);
        assertTrue(child.isFinishing());
    }

    @Test
    public void indicatorsToggleShuffleAndCycleRepeatWithToastsAndColours() {
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        ImageView play = activity.findViewById(R.id.play);
        String[] toasts = {"Shuffle is on", "Shuffle is off"};
        for (int i = 0; i < 2; i++) {
            shuffle.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // play's colour filter serves as the "on" colour. The first click turns shuffle on and
            // matches it; the second turns it off and no longer matches.
            assertEquals(i == 0, play.getColorFilter().equals(shuffle.getColorFilter()));
        }
        toasts = new String[]{"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        // Repeat cycles from off to the current track, then to all tracks, then back to off. The
        // single-track icon shows only in the first state, and the off state shares the all-tracks
        // icon but not play's colour.
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(i < 2, play.getColorFilter().equals(repeat.getColorFilter()));
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void menuSetsModesShowsThemCheckedAndLaunchesKeepThem() {
        // Shuffle is set through the menu and repeat through one indicator click, which from off
        // gives single-track repeat.
        select(R.id.shuffle_mode_on);
        activity.findViewById(R.id.indicator_repeat).performClick();
        // Destroying and relaunching checks that both modes outlast the activity: the menu checks
        // and the shuffle indicator must still show them.
        controller.pause().stop().destroy();
        launch();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        ImageView play = activity.findViewById(R.id.play);
        assertEquals(play.getColorFilter(), ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        select(R.id.repeat_mode_all);
        select(R.id.shuffle_mode_off);
        // Called directly so that the menu's checked states reflect the two selections just made
        // before they are asserted.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        // The repeat mode reached the AudioService as well as the menu.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void shareSendsNowPlayingTextOrAppNameAndTrackText() {
        select(R.id.share);
        // With nothing playing, the shared text holds only the app name.
        assertEquals("Listening to Seventen", sent());
        // Tapping row 2 starts Long Bell, so the menu's share then names that track and its URL.
        row(2).performClick();
        Host.idle();
        select(R.id.share);
        assertEquals("Listening to Long Bell https://audio.example.com/tones/long_bell.mp3", sent());
        // Sharing from a row's long-press menu covers that row's track, here Chime C at position
        // 1, and its text holds only the title.
        pick(contextMenu(1), "Share");
        assertEquals("Listening to Chime C", sent());
    }

    @Test
    public void refreshSpinsUntilExpandedOrErrorAndGotoCurrentTrackToasts() {
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        select(R.id.refresh);
        // A refresh puts an action view on the item while it runs, and the view is gone once the
        // pending work has run.
        assertNotNull(refresh.getActionView());
        Host.idle();
        assertNull(refresh.getActionView());
        select(R.id.refresh);
        // Clearing the current playlist before the second refresh completes makes that refresh end
        // the other way. The spinner must still go, and the list must still hold six tracks.
        Audio478638_PlaylistManager.setCurrentPlaylist(null);
        Host.idle();
        assertNull(refresh.getActionView());
        assertEquals(6, activity.recyclerView.getAdapter().getItemCount());
        select(R.id.goto_current_track);
        // goto_current_track with nothing playing only shows a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOffersTheTrackMenu() {
        AlertDialog menu = contextMenu(0);
        assertEquals("Chime A", shadowOf(menu).getTitle());
        // Row 0's dialog is titled with its track and lists five entries in this order.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"), titles(menu));
        // With the phone type set to none, the ringtone entry is no longer offered.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(titles(contextMenu(0)).contains("Set as ringtone"));
    }

    @Test
    @Config(shadows = PlatformDialogs.class)
    public void recreationKeepsListPositionStatusTextAndTrackInfo() throws IOException {
        // Makes setting the Long Bell data source throw IOException, so tapping row 2 fails and
        // the title view shows the unable-to-play status, which must survive recreation.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://audio.example.com/tones/long_bell.mp3"), new IOException());
        row(2).performClick();
        Host.idle();
        String status = "Unable to play Long Bell";
        assertEquals(status, text(activity.getWindow().getDecorView(), R.id.track_title));
        // Opens the Track info dialog for Chime A, which PlatformDialogs lets the platform
        // restore.
        pick(contextMenu(0), "Track info");
        Host.idle();
        // Scrolls so that row 3 is at the top, the position expected to come back after
        // recreation.
        activity.recyclerView.scrollTo(0, row(3).getTop());
        Host.idle();
        controller.recreate();
        activity = controller.get();
        // The status is checked right after recreation and again after pending work runs, so
        // neither the restore nor later updates may replace it.
        assertEquals(status, text(activity.getWindow().getDecorView(), R.id.track_title));
        Host.idle();
        assertEquals(status, text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(3, activity.layoutManager.findFirstCompletelyVisibleItemPosition());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog showing after recreation is the restored Track info dialog for Chime A.
        assertEquals("Chime A", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
    }

    /**
     * Lets the platform manage the activity's dialogs, so that they are saved and restored with it.
     */
    @Implements(Activity.class)
    public static class PlatformDialogs extends ShadowActivity {
        @RealObject
        Activity real;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Calls Activity's own showDialog rather than this shadow, so the dialog becomes one
            // the activity manages and saves with its state.
            return reflector(Dialogs.class, real).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            // Removal takes the same route, so the activity's own removeDialog handles it.
            reflector(Dialogs.class, real).removeDialog(id);
        }
    }

    @ForType(value = Activity.class, direct = true)
    interface Dialogs {
        boolean showDialog(int id, Bundle args);

        void removeDialog(int id);
    }

    private View row(int position) {
        // Only rows that are laid out are children, so a position past the visible rows yields
        // null from getChildAt.
        return ((ViewGroup) activity.recyclerView.getChildAt(0)).getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void select(int id) {
        // Fires the item through the window's options panel, as a user pick does, so
        // onOptionsItemSelected receives the menu's real item.
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
    }

    private String sent() {
        // Each call takes the next started activity off the queue, so successive shares are read
        // in the order they happened.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private AlertDialog contextMenu(int position) {
        // performLongClick returns true only when a listener handled the press; the menu is then
        // the latest alert dialog.
        assertTrue(row(position).performLongClick());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> titles(AlertDialog menu) {
        Adapter adapter = shadowOf(menu).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The dialog's adapter items are the MenuItems themselves, so the titles keep menu
            // order.
            titles.add(((MenuItem) adapter.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private static void pick(AlertDialog menu, String title) {
        // The dialog is clicked by position, so the title's index in titles() picks the entry.
        shadowOf(menu).clickOnItem(titles(menu).indexOf(title));
    }
}

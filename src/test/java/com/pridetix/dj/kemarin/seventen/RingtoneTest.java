/*
 * Tests setting the ringtone, notification and alarm defaults from the context menu of
 * Audio478638, and SetRingtoneService with a remote track. setUp installs the in-memory Media
 * provider, mounts external storage, opens the activity and lets it write settings. The helpers
 * pick a menu item by group and position, press dialog buttons, and answer the storage permission
 * request. assertToneSet then checks that the type's default points at the newest provider row,
 * that the row is flagged and no longer pending, and that its file holds the asset's bytes.
 */
package com.pridetix.dj.kemarin.seventen;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * TYPES and FLAGS line up with the menu groups: group g sets type TYPES[g - 1] and expects
     * flag FLAGS[g - 1], so group 3 is the alarm.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final String[] FLAGS = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Application app;
    private Audio478638 activity;
    private Media media;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The provider answers both at authority media and at 0@media, the authority with a user
        // prefix, so content URIs of either form reach the same rows.
        media = Robolectric.setupContentProvider(Media.class, "media");
        ShadowContentResolver.registerProviderInternal("0@media", media);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Audio478638.class).setup().get();
        Host.idle();
        // Every test starts with settings writable and the storage permission not yet granted;
        // each test switches these as it needs.
        canWrite(true);
    }

    @Test
    public void eachTypeIsSetThroughSettingsAndStorageSteps() throws Exception {
        for (int group = 1; group <= 3; group++) {
            // Each pass starts with storage denied and settings not writable, so both steps must
            // run, settings first and storage after.
            shadowOf(app).denyPermissions(STORAGE);
            canWrite(false);
            select(group, 0);
            click(BUTTON_POSITIVE);
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            canWrite(true);
            // The result code 0 is RESULT_CANCELED, and the test still expects the flow to go on,
            // because canWrite(true) ran just before.
            shadowOf(activity).receiveResult(settings.intent, 0, null);
            answer(true);
            assertToneSet(group);
        }
    }

    @Test
    public void afterRationaleOrAlreadyGrantedSetsTheTone() throws Exception {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        // With the rationale flag set, choosing the alarm at position 1 first shows an explanation
        // dialog, and its positive button leads to the permission request.
        select(3, 1);
        click(BUTTON_POSITIVE);
        answer(true);
        assertToneSet(3);
        // Storage is granted and settings are writable now, so each group sets its tone at once.
        for (int group = 1; group <= 3; group++) {
            select(group, 0);
            assertToneSet(group);
        }
    }

    @Test
    public void refusalsSetNothing() {
        canWrite(false);
        select(1, 0);
        // The negative button and cancel both drop the attempt, so no settings screen is opened.
        click(BUTTON_NEGATIVE);
        select(2, 0);
        cancel();
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        select(3, 0);
        click(BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // Coming back from settings while writing is still refused ends the attempt before storage
        // is asked for.
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        canWrite(true);
        select(1, 0);
        answer(false);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        select(2, 0);
        click(BUTTON_NEGATIVE);
        select(3, 0);
        cancel();
        // Only the first of these three selections sends a permission request, with code 1; the
        // refusals after it send none, and nothing is stored.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNoTone();
    }

    @Test
    public void checksRefuseWithAMessage() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        select(1, 3);
        // Position 3 is the live stream, refused with the type's name in the message, and position
        // 99 has no item.
        assertToast(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone));
        select(2, 99);
        assertToast(R.string.error_could_not_get_selected_item);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(3, 0);
        assertToast(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound));
        assertNoTone();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With no phone radio, only the ringtone type is refused; the notification type is still
        // set.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertToast(R.string.unable_to_set_ringtone_on_wifi);
        select(2, 0);
        assertToneSet(2);
    }

    @Test
    public void serviceDownloadsARemoteTrackAndDropsAFailedCopy() throws Exception {
        // Port 0 lets the system pick a free port. Only /bell.mp3 answers, with three bytes; any
        // other path gets 404 with length -1, which sends no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/bell.mp3");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? 3 : -1);
            exchange.getResponseBody().write(found ? new byte[]{1, 2, 3} : new byte[0]);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            setRemote(base + "bell.mp3");
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
            assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(media.file(set).toPath()));
            // A failed download leaves the alarm default unchanged and leaves only one row, the
            // first download's, in the provider.
            setRemote(base + "gone.mp3");
            assertEquals(set, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
            assertEquals(1, media.rows.size());
        } finally {
            server.stop(0);
        }
    }

    private void setRemote(String url) {
        // The extras are named by the service's full class name plus a key, and AudioItem takes
        // the title, url, description and source.
        String extra = "com.pridetix.dj.kemarin.seventen.SetRingtoneService.";
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(extra + "AUDIO_ITEM", new AudioItem("Bell", url, "", AudioItem.Source.REMOTE))
                .putExtra(extra + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        Host.idle();
    }

    private void canWrite(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void select(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        // The item id is the row position, and the group id is the tone type, from group 1
        // (ringtone) to group 3 (alarm).
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        Host.idle();
    }

    private void cancel() {
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Host.idle();
    }

    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.idle();
    }

    /** The system's answer to the storage permission request, through the activity's result. */
    private void answer(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        if (granted) {
            // The grant comes before the result is delivered, so any check the activity makes
            // while handling the result already sees the permission.
            shadowOf(app).grantPermissions(STORAGE);
        }
        // The permission request was recorded as an activity started for result; answering it with
        // the names and results extras, one result per permission, hands the answer to the
        // activity.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE).putExtra(
                        PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{granted ? PERMISSION_GRANTED : PERMISSION_DENIED}));
        Host.idle();
    }

    private void assertToast(int id, Object... args) {
        assertEquals(app.getString(id, args), ShadowToast.getTextOfLatestToast());
    }

    private void assertToneSet(int group) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[group - 1]);
        // The type's default must point at the newest row, the one inserted last.
        assertEquals(media.lastId, ContentUris.parseId(uri));
        ContentValues row = media.rows.get(media.lastId);
        assertTrue(row.getAsBoolean(FLAGS[group - 1]));
        assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        byte[] track;
        // DISPLAY_NAME names the asset the track came from, and that asset's bytes must match the
        // row's file exactly.
        try (InputStream in = app.getAssets().open(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))) {
            track = in.readAllBytes();
        }
        assertArrayEquals(track, Files.readAllBytes(media.file(uri).toPath()));
    }

    private void assertNoTone() {
        for (int type : TYPES) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
        assertTrue(media.rows.isEmpty());
    }

    /** Stand-in for the system's media provider: rows in memory, each row's file in the cache folder. */
    public static class Media extends ContentProvider {
        /**
         * Rows are keyed by id. lastId starts at 0 and only grows, so the first insert gets id 1
         * and the ids of deleted rows are never reused.
         */
        final Map<Long, ContentValues> rows = new HashMap<>();
        private long lastId;

        File file(Uri uri) {
            // Each row's file sits in the cache folder, named by its id; for example, id 4 uses
            // media4.
            return new File(getContext().getCacheDir(), "media" + ContentUris.parseId(uri));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores a copy of the values, so later changes by the caller do not reach the stored
            // row.
            rows.put(++lastId, new ContentValues(values));
            return ContentUris.withAppendedId(uri, lastId);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            rows.get(ContentUris.parseId(uri)).putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return (rows.remove(ContentUris.parseId(uri)) != null) ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            return (row != null) ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns the mode string into flags. The w and rw modes include create, so a
            // file appears on its first write, while r on a missing file throws
            // FileNotFoundException.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }
    }
}

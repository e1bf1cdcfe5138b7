/*
 * Tests the track info dialog, opened through context menu group 6, on three screens. setUp starts
 * a local HTTP server whose /7.html page returns one comma-separated status line; the server
 * counts hits and can hold its answer on a latch. Tests point list items at this server or
 * register tags for the media metadata retriever. trackInfo then opens the dialog and returns its
 * six sections joined by a bar, and each test compares that string.
 */
package com.pridetix.dj.kemarin.seventen;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info from the context menu of the three screens: live status, tags, failures, cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The expected status text for the page body below: 12 listeners, 9 unique, peak 30, maximum
     * 100 and bitrate 128 match its comma-separated values, and Song A is the last value.
     */
    private static final String STATUS = "Server is online\nListeners: 12 (9 unique)\nPeak listeners: 30\n"
            + "Maximum listeners: 100\nBitrate: 128 kbps";
    /**
     * The order of the dialog's sections in the string that trackInfo builds, from the title first
     * to the description last.
     */
    private static final int[] TEXTS = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
            R.id.shoutcast_text, R.id.description_text};

    private HttpServer server;
    private String url;
    /**
     * status, gate and hits are shared with the server's handler threads, which is why they are
     * volatile fields and an atomic counter.
     */
    private volatile int status = 200;
    /**
     * A count of 0 lets await return at once; one test sets a count of 1 to hold the response
     * until it counts down.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private final AtomicInteger hits = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
            byte[] body = "<html><body>12,1,30,100,9,128,Song A</body></html>".getBytes(StandardCharsets.UTF_8);
            // The body is the same for every status; with 404, none of its values may show.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // Opening the gate first releases any handler that is still waiting, so no handler thread
        // stays blocked after stop.
        gate.countDown();
        server.stop(0);
    }

    @Test
    public void liveStreamShowsServerStatus() {
        // A live title section holds the item title, a blank line and the song from the page;
        // artist, album and year stay hidden, and the status fills the shoutcast section.
        live(Audio478638.class, 3, "Example Radio\n\nSong A|-|-|-|" + STATUS + "|A live stream|", 200);
        live(Audio478526.class, 1, "Church Bell\n\nSong A|-|-|-|" + STATUS + "|A church bell on the web|", 200);
        live(Audio478646.class, 1, "Beep Radio\n\nSong A|-|-|-|" + STATUS + "|Beeps streamed live|", 200);
    }

    @Test
    public void failedStatusPageIsRememberedAndNotFetchedAgain() {
        // After a 404, only the title and the description show.
        live(Audio478638.class, 3, "Example Radio|-|-|-|-|A live stream|", 404);
        live(Audio478526.class, 1, "Church Bell|-|-|-|-|A church bell on the web|", 404);
        live(Audio478646.class, 1, "Beep Radio|-|-|-|-|Beeps streamed live|", 404);
    }

    @Test
    public void localTrackShowsTagsOfItsAsset() throws Exception {
        local(Audio478638.class, 0, "chime_a.wav", "Chime A|Ann|Tones|2020|-|A bright chime in A|");
        local(Audio478526.class, 0, "bell_g.wav", "Bell G|Ann|Tones|2020|-|A slow bell in G|");
        local(Audio478646.class, 0, "beep_d.wav", "Beep D|Ann|Tones|2020|-|A plain beep in D|");
    }

    @Test
    public void remoteTrackShowsTagsOfItsUrl() {
        Audio478638 activity = open(Audio478638.class);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(activity, 2).url, new HashMap<>()),
                METADATA_KEY_ARTIST, "Bo");
        // Only the artist tag exists for this url, so the album and year sections stay hidden.
        assertEquals("Long Bell|Bo|-|-|-|A bell recording on the web|", trackInfo(activity, 2));
    }

    @Test
    public void unopenableAssetShowsTitleAndDescriptionAlone() {
        unopenable(Audio478638.class, "Chime A|-|-|-|-|A bright chime in A|");
        unopenable(Audio478526.class, "Bell G|-|-|-|-|A slow bell in G|");
        unopenable(Audio478646.class, "Beep D|-|-|-|-|A plain beep in D|");
    }

    @Test
    public void cancellingProgressCancelsLookup() {
        gate = new CountDownLatch(1);
        Audio478638 activity = open(Audio478638.class);
        // Item 3 keeps its source, the live stream on this screen, but now looks up the held
        // server page, so the progress dialog stays up.
        item(activity, 3).url = url;
        activity.onContextItemSelected(menuItem(3));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        // The main looper runs the cancel before the gate opens, so the lookup is cancelled while
        // its request is still waiting.
        shadowOf(Looper.getMainLooper()).idle();
        gate.countDown();
        Host.idle();
        // The progress dialog is still the latest one, so no info dialog opened once the held
        // response came back.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void progressBackWithoutPendingItemShowsToast() {
        // Dialog id 3 is shown without a track having been chosen first, and this must end in the
        // toast below.
        open(Audio478638.class).showDialog(3);
        Host.idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    private void live(Class<? extends Activity> screen, int position, String expected, int status) {
        this.status = status;
        hits.set(0);
        Activity activity = open(screen);
        item(activity, position).url = url;
        item(activity, position).source = AudioItem.Source.LIVE;
        assertEquals(expected, trackInfo(activity, position));
        assertEquals(expected, trackInfo(activity, position));
        // After a 200, each of the two opens fetches the page again, but a 404 is remembered, so
        // the page is hit only once.
        assertEquals(status == 200 ? 2 : 1, hits.get());
    }

    private void local(Class<? extends Activity> screen, int position, String asset, String expected) throws Exception {
        Activity activity = open(screen);
        String source;
        try (AssetFileDescriptor fd = activity.getAssets().openFd(asset)) {
            // Metadata is keyed by the data source the app will use. Opening the asset gives its
            // start offset, and the transform turns any file descriptor source into asset@ plus
            // its offset, so both sides form the same key.
            source = "asset@" + fd.getStartOffset();
        }
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2020");
        assertEquals(expected, trackInfo(activity, position));
        // The artist tag is also written back into the list item.
        assertEquals("Ann", item(activity, position).artist);
    }

    private void unopenable(Class<? extends Activity> screen, String expected) {
        Activity activity = open(screen);
        item(activity, 0).url = "missing.wav";
        assertEquals(expected, trackInfo(activity, 0));
    }

    private static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        Host.idle();
        return activity;
    }

    private static AudioItem item(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Tests change fields of the returned item before asking for info and expect the screen to
        // look up the changed values.
        return ((AudioListAdapter) list.getAdapter()).getItem(position);
    }

    private static RoboMenuItem menuItem(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        // Group 6 is the track info group in these tests, and the item id is the row position.
        item.setGroupId(6);
        return item;
    }

    /**
     * Asks for the track's info and returns the dialog's sections, "-" for a hidden one.
     */
    private static String trackInfo(Activity activity, int position) {
        activity.onContextItemSelected(menuItem(position));
        Host.idle();
        // Reads the newest dialog, which must be showing; dismissing it after reading lets the
        // next call find its own dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringBuilder shown = new StringBuilder();
        for (int id : TEXTS) {
            TextView text = (TextView) dialog.findViewById(id);
            // Each section adds its text, or - when hidden, followed by |, so the six sections end
            // with a trailing |.
            shown.append(text.getVisibility() == View.VISIBLE ? text.getText() : "-").append('|');
        }
        dialog.dismiss();
        return shown.toString();
    }
}

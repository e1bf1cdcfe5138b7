package com.pridetix.dj.kemarin.seventen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Package prefix of every action, broadcast and extra name the tests build.
     */
    private static final String X = "com.pridetix.dj.kemarin.seventen.";
    private static final String AUDIO = "a.mp3";

    private final List<Intent> heard = new ArrayList<>();
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Every request gets these 100,000 bytes, all set to 7, with the length sent up front, so a
     * download can be compared byte for byte.
     */
    private final byte[] body = new byte[100_000];
    private Context app;
    private HttpServer server;
    private AudioCacheService svc;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        Arrays.fill(body, (byte) 7);
        // The registry of maps is static, so it outlives the application of a test.
        for (String name : new String[]{"c.dat", "o.dat", "Audio478638_cache.dat"}) {
            // Covers every cache file name the tests load, including the one Audio478638 uses.
            AudioCacheService.putCache(name, null);
        }
        // Port 0 lets the system pick a free port, and url() reads it back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Audio needs both an .mp3 path and the Accept header, so page.html, or an .mp3
            // requested without that header, comes back as text/html.
            boolean audio = path.endsWith(".mp3") && "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html");
            // Paths under /missing get a 404, still with the full body length announced.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    out.write(body, 0, 1000);
                    // Flushing puts the first 1000 bytes on the wire, so the download is running
                    // when the cancel arrives.
                    out.flush();
                    // substring(1) drops the leading slash, so url() rebuilds the URL the test
                    // requested.
                    cancelFromServerThread(url(path.substring(1)));
                    // The rest is still sent after the cancel, and cancelStopsRunningDownload
                    // expects no file even so.
                    out.write(body, 1000, body.length - 1000);
                } else {
                    out.write(body);
                }
            }
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        // Listens for each AudioCache broadcast action; statuses() reads only STATUS_CHANGE.
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction(X + "AudioCache.broadcast." + name);
        }
        filter.addAction(X + "FileDownloader.broadcast.PROGRESS");
        // A filter matches only when it holds every category of the intent, so broadcasts that
        // carry CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once, without waiting on open exchanges.
        server.stop(0);
    }

    /**
     * Ends by clearing heard, so a test sees only the broadcasts its own steps cause.
     */
    private void bind() {
        connect();
        svc.setCurrentFile("c.dat");
        Host.idle();
        heard.clear();
    }

    private void connect() {
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Reaches the service object through the binder's serviceRef; svc stays null until
                // this callback has run.
                svc = (AudioCacheService) ((ServiceBinder<?>) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        Host.idle();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent start(String action, String key, String value) {
        // Builds an explicit intent to AudioCacheService with an action formed from X and no data.
        Intent intent = new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(X + "extra." + key, value);
        return intent;
    }

    private void run(Intent intent) {
        app.startService(intent);
        Host.idle();
    }

    /**
     * Returns the latest broadcast whose action ends with name, or null when none was heard.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : heard) {
            if (intent.getAction().endsWith(name)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Collects the STATUS_CHANGE statuses for one URL in broadcast order, for example QUEUED,
     * DOWNLOADING, DOWNLOADED.
     */
    private List<String> statuses(String url) {
        List<String> list = new ArrayList<>();
        for (Intent intent : heard) {
            if (intent.getAction().endsWith("STATUS_CHANGE") && url.equals(intent.getStringExtra(X + "extra.FILE"))) {
                list.add(intent.getStringExtra(X + "extra.STATUS"));
            }
        }
        return list;
    }

    private AudioCacheMap readFile(String name) throws IOException {
        // A separate map that only reads the file, so its entries can be checked apart from the
        // service's.
        AudioCacheMap map = new AudioCacheMap(null);
        try (InputStream in = app.openFileInput(name)) {
            map.read(in);
        }
        return map;
    }

    private void writeFile(String name, String url, CacheItem.CacheStatus status, boolean persistent) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // The entry names gone.mp3, a file no test creates; the persistent flag and then the
        // status are set after it.
        map.setFilename(url, "gone.mp3");
        map.setDownloaded(url, persistent);
        map.setStatus(url, status);
        try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    /**
     * Host.idle() waits on the downloader's worker, so the main thread cannot deliver a cancel
     * while the body is held back: this thread does it, as Android's main thread would.
     */
    private void cancelFromServerThread(String url) {
        // Runs on the server's thread while the response is half sent.
        svc.cancelDownload(url);
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        // Hands the most recently started service intent straight to FileDownloader's
        // onStartCommand, so it is handled now rather than once the main thread is free.
        Host.service(FileDownloader.class).onStartCommand(started.get(started.size() - 1), 0, 0);
    }

    private File download(String name) {
        run(start("DOWNLOAD", "FROM_URI", url(name)));
        // The path the download would have, whether or not the file exists.
        return new File(svc.getCachePath(url(name)));
    }

    @Test
    public void downloadGoesThroughQueueIntoCacheAndSaves() throws IOException {
        bind();
        String url = url(AUDIO);
        Intent play = new Intent(app, Audio478638.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With AUTOPLAY and a PendingIntent for Audio478638, a finished download starts that
        // screen, as asserted below.
        Intent intent = start("DOWNLOAD", "FROM_URI", url).putExtra(X + "extra.AUTOPLAY", true)
                .putExtra(X + "extra.AUTOPLAY_INTENT", PendingIntent.getActivity(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        run(intent);

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertNotNull(last("PROGRESS"));
        // The file named in DOWNLOADED must hold exactly the served bytes and sit in a fresh map's
        // directory.
        File file = new File(last("DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(new AudioCacheMap(null).getDirectory(), file.getParent());
        assertEquals(Audio478638.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // A finished download also saves the current cache file, and the saved c.dat lists the URL
        // as cached.
        assertEquals("c.dat", last("SAVED").getStringExtra(X + "extra.FILENAME"));
        assertTrue(readFile("c.dat").isCached(url));

        // A second request for the same URL is answered from the cache: ALREADY_IN_CACHE names the
        // same path, and the server still counts one hit.
        run(start("DOWNLOAD", "FROM_URI", url));
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
        assertEquals(1, hits.get());
    }

    @Test
    public void refusedAndFailedDownloadsLeaveNoFile() {
        bind();
        // page.html is refused as text/html and missing.mp3 fails with 404. Both end in ERROR,
        // with no file and nothing cached.
        for (String name : new String[]{"page.html", "missing.mp3"}) {
            File file = download(name);
            assertEquals(CacheItem.CacheStatus.ERROR, svc.getItem(url(name)).status);
            assertTrue(last("ERROR").getStringExtra(X + "extra.FILE").length() > 0);
            assertFalse(file.exists());
            assertFalse(svc.isCached(url(name)));
        }
    }

    @Test
    public void cancelStopsRunningDownload() {
        bind();
        File file = download("slow.mp3");
        // The download ends CANCELLED, the partial file is removed, and the cache directory is
        // left empty.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(url("slow.mp3")));
        assertFalse(file.exists());
        assertEquals(0, file.getParentFile().list().length);
    }

    @Test
    public void deleteRemovesFileAndResetsItem() {
        bind();
        File file = download(AUDIO);
        run(start("DELETE", "FROM_URI", url(AUDIO)));
        assertFalse(file.exists());
        // Deleting broadcasts the removed path and puts the item back to READY.
        assertEquals(file.getPath(), last("DELETED").getStringExtra(X + "extra.TO_PATH"));
        assertFalse(svc.isCached(url(AUDIO)));
        assertEquals(CacheItem.CacheStatus.READY, svc.getItem(url(AUDIO)).status);
    }

    @Test
    public void missingFilesAreErrorsOrResets() {
        bind();
        // At this point LOAD_CACHE of c.dat yields ERROR, the missing-file case.
        run(start("LOAD_CACHE", "FILENAME", "c.dat"));
        assertNotNull(last("ERROR"));

        File file = download(AUDIO);
        // The file is deleted behind the service's back. DELETE then broadcasts no DELETED, yet
        // the item is still reset to READY and no longer counts as cached.
        assertTrue(file.delete());
        heard.clear();
        run(start("DELETE", "FROM_URI", url(AUDIO)));
        assertNull(last("DELETED"));
        assertFalse(svc.isCached(url(AUDIO)));
        assertEquals(CacheItem.CacheStatus.READY, svc.getItem(url(AUDIO)).status);
    }

    @Test
    public void saveWritesAndLoadMergesCacheFile() throws IOException {
        bind();
        svc.setStatus("u", CacheItem.CacheStatus.PAUSED);
        // An empty FILENAME saves to the current file, c.dat, and the saved entry keeps its PAUSED
        // status.
        run(start("SAVE_CACHE", "FILENAME", ""));
        assertEquals("c.dat", last("SAVED").getStringExtra(X + "extra.FILENAME"));
        assertEquals(CacheItem.CacheStatus.PAUSED, readFile("c.dat").getStatus("u"));

        writeFile("c.dat", "w", CacheItem.CacheStatus.DOWNLOADED, true);
        // Loading merges rather than replaces: w from the file becomes cached, while u keeps the
        // status set before.
        run(start("LOAD_CACHE", "FILENAME", "c.dat"));
        assertEquals("c.dat", last("LOADED").getStringExtra(X + "extra.FILENAME"));
        assertTrue(svc.isCached("w"));
        assertEquals(CacheItem.CacheStatus.PAUSED, svc.getItem("u").status);
    }

    @Test
    public void statusChangedWhileSavingStaysPending() throws IOException {
        // Lands a moment after the saver wrote the file, before the service hears SAVED
        IntentFilter saved = new IntentFilter(X + "AudioCacheSaver.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Acts only while u is PAUSED, that is, on the first save. It spins for about 2
                // ms, then marks u PLAYING after the saver has written the file.
                if (svc.getItem("u").status == CacheItem.CacheStatus.PAUSED) {
                    for (long now = System.currentTimeMillis(); System.currentTimeMillis() < now + 2; ) {
                    }
                    svc.setStatus("u", CacheItem.CacheStatus.PLAYING);
                }
            }
        }, saved);
        bind();
        svc.setStatus("u", CacheItem.CacheStatus.PAUSED);
        run(start("SAVE_CACHE", "FILENAME", ""));
        // The second save asks for ONLY_IF_CHANGED. PLAYING in the file shows the late change was
        // still counted as unsaved.
        run(start("SAVE_CACHE", "FILENAME", "").putExtra(X + "extra.ONLY_IF_CHANGED", true));
        assertEquals(CacheItem.CacheStatus.PLAYING, readFile("c.dat").getStatus("u"));
    }

    @Test
    public void entriesBeforeTheFirstCacheFileAreKept() throws IOException {
        // c.dat exists before the service binds, and u is set before setCurrentFile, so the load
        // must keep entries made earlier.
        writeFile("c.dat", "w", CacheItem.CacheStatus.DOWNLOADED, true);
        connect();
        svc.setStatus("u", CacheItem.CacheStatus.PAUSED);
        svc.setCurrentFile("c.dat");
        Host.idle();
        assertTrue(svc.isCached("w"));
        assertEquals(CacheItem.CacheStatus.PAUSED, svc.getItem("u").status);
    }

    @Test
    public void otherCacheFileIsMergedAndDeletedOnce() throws IOException {
        bind();
        writeFile("old.dat", "w", CacheItem.CacheStatus.DOWNLOADED, true);
        // Merges old.dat, a cache file that is not the current one, and then deletes it.
        svc.loadIfNotFound("old.dat");
        Host.idle();
        assertTrue(svc.isCached("w"));
        assertFalse(app.getFileStreamPath("old.dat").exists());

        writeFile("old.dat", "v", CacheItem.CacheStatus.DOWNLOADED, true);
        // A second call for the same name loads nothing, so v from the rewritten old.dat is not
        // added.
        svc.loadIfNotFound("old.dat");
        Host.idle();
        assertFalse(svc.hasItem("v"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
        bind();
        String url = url(AUDIO);
        svc.startDownload(url);
        // Switches to o.dat while the download started under c.dat is still pending. The result is
        // recorded in c.dat, not in the current map.
        svc.setCurrentFile("o.dat");
        Host.idle();
        File file = new File(last("DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));
        assertTrue(file.exists());
        assertFalse(svc.hasItem(url));
        AudioCacheMap other = readFile("c.dat");
        assertTrue(other.isCached(url));
        // c.dat's entry points at the same downloaded file.
        assertEquals(file.getPath(), other.getPath(url));
    }

    @Test
    public void audio478638BindsCacheAndSyncsPlaylist() throws IOException {
        String bell = "https://audio.example.com/tones/long_bell.mp3";
        // Audio478638's cache file lists the bell as downloaded and not persistent, and its
        // gone.mp3 is never created; audio_cache.dat holds w.
        writeFile("Audio478638_cache.dat", bell, CacheItem.CacheStatus.DOWNLOADED, false);
        writeFile("audio_cache.dat", "w", CacheItem.CacheStatus.DOWNLOADED, true);
        Robolectric.buildActivity(Audio478638.class).setup();
        Host.idle();
        AudioCacheService service = Host.service(AudioCacheService.class);
        assertTrue(service.hasItem(bell));
        // The bell entry stays, but with status NONE.
        assertEquals(CacheItem.CacheStatus.NONE, service.getItem(bell).status);
        assertTrue(service.isCached("w"));
        // audio_cache.dat has been merged in, since w is cached, and then deleted.
        assertFalse(app.getFileStreamPath("audio_cache.dat").exists());
    }

    @Test
    public void alreadyCachedDownloadLeavesForegroundAndLaterDownloadsSave() throws IOException {
        bind();
        download(AUDIO);
        download(AUDIO);
        assertNotNull(last("ALREADY_IN_CACHE"));
        // An ALREADY_IN_CACHE answer takes the service out of the foreground, and the next
        // download must still save c.dat with its path.
        assertTrue(shadowOf(svc).isForegroundStopped());

        File file = download("b.mp3");
        assertTrue(file.exists());
        assertEquals(file.getPath(), readFile("c.dat").getPath(url("b.mp3")));
    }

    /**
     * Audio478638's arrays without their last entry, the resource one: the screen builds its
     * playlist at once, as an app without resource tracks does.
     */
    @Implements(Resources.class)
    public static class DirectPlaylist extends ShadowResources {
        @RealObject
        private Resources real;

        @ForType(Resources.class)
        interface Real {
            @Direct
            String[] getStringArray(int id);
        }

        @Implementation
        protected String[] getStringArray(int id) {
            // @Direct calls the real getStringArray rather than this shadow again.
            String[] items = reflector(Real.class, real).getStringArray(id);
            // Only the four Audio478638 track arrays are cut, so they all keep the same length.
            boolean screen = id == R.array.Audio478638_track_files || id == R.array.Audio478638_track_titles
                    || id == R.array.Audio478638_track_descriptions || id == R.array.Audio478638_track_types;
            return screen ? Arrays.copyOf(items, items.length - 1) : items;
        }
    }

    @Test
    @Config(shadows = DirectPlaylist.class)
    public void coldStartSyncsDirectPlaylistOnceCacheFileLoads() throws IOException {
        String stream = "http://stream.example.com:8000/";
        String bell = "https://audio.example.com/tones/long_bell.mp3";
        AudioCacheMap map = new AudioCacheMap(null);
        // Four entries: the stream is persistent with a missing file, chime_c.wav is downloaded
        // with a missing file, the bell is downloaded with there.mp3 created below, and
        // chime_a.wav is queued.
        map.setFilename(stream, "gone.mp3");
        map.setDownloaded(stream, true);
        map.setFilename("chime_c.wav", "gone.mp3");
        map.setStatus("chime_c.wav", CacheItem.CacheStatus.DOWNLOADED);
        map.setFilename(bell, "there.mp3");
        map.setStatus(bell, CacheItem.CacheStatus.DOWNLOADED);
        map.setStatus("chime_a.wav", CacheItem.CacheStatus.QUEUED);
        File there = new File(map.getDirectory(), "there.mp3");
        // mkdirs runs first so that createNewFile has a directory to create the file in.
        there.getParentFile().mkdirs();
        assertTrue(there.createNewFile());
        try (OutputStream out = app.openFileOutput("Audio478638_cache.dat", Context.MODE_PRIVATE)) {
            map.write(out);
        }
        // autoDownload is static, so finally resets it and later tests do not start downloads.
        CachePreferences.autoDownload = true;
        try {
            Robolectric.buildActivity(Audio478638.class).setup();
            Host.idle();
        } finally {
            CachePreferences.autoDownload = false;
        }
        AudioCacheService service = Host.service(AudioCacheService.class);
        // After the cold start, only the bell, whose file exists, stays cached; the stream is not
        // cached and chime_c.wav drops to NONE.
        assertFalse(service.isCached(stream));
        assertEquals(CacheItem.CacheStatus.NONE, service.getItem("chime_c.wav").status);
        assertTrue(service.isCached(bell));
        // The queued asset name is handed to the downloader, which can't fetch it.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), statuses("chime_a.wav"));
    }
}

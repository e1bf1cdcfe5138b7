/*
 * Runs one download at a time on the IntentService worker thread and reports each step as a local
 * broadcast. A cancel request is caught early in onStartCommand on the main thread, which records
 * a cancel time per URL in a concurrent map. onHandleIntent checks that map before starting and
 * again before writing each chunk. A download checks its extras and skips an existing complete
 * file. Otherwise it streams the body into a "partial_" file beside the target, sending progress
 * every 64 KiB, and renames it into place only once complete. Every broadcast copies FROM_URI,
 * TO_PATH and AUDIO_CACHE_FILENAME from the request so receivers can tell downloads apart.
 */
package com.pridetix.dj.kemarin.seventen;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL at a time into a file and reports through local broadcasts
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR).
 */
public class FileDownloader extends IntentService {

    /**
     * A request with this action records a cancel time for its FROM_URI instead of downloading
     * anything.
     */
    private static final String ACTION_CANCEL = "com.pridetix.dj.kemarin.seventen.FileDownloader.action.CANCEL";
    /**
     * Each event's action is this prefix plus its name, e.g. BROADCAST + "ERROR".
     */
    private static final String BROADCAST = "com.pridetix.dj.kemarin.seventen.FileDownloader.broadcast.";
    /**
     * Request extras and broadcast extras share this prefix, so a receiver reads the same keys the
     * caller wrote.
     */
    private static final String EXTRA = "com.pridetix.dj.kemarin.seventen.extra.";

    /** Progress is broadcast at most once per this many bytes. */
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * Latest cancel time per URL. A download whose TIMESTAMP is not after it is cancelled, so a
     * later download of the same URL is not.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * Set in onCreate, before any intent is handled, and used from the worker thread by every
     * broadcast helper.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        // The name IntentService gives its worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread, because onHandleIntent only runs after the
        // running download ends. The intent still goes on to the queue so its start id is
        // counted; onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA + "FROM_URI");
            if (url != null) {
                // A cancel without TIMESTAMP uses the current time, which covers every request of
                // that URL already queued or running. Only the largest time is kept: cancels at
                // 100 and then 50 leave 100.
                long time = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
                Long previous = cancelTimes.get(url);
                if (previous == null || previous < time) {
                    cancelTimes.put(url, time);
                }
            }
        }
        // Queues every intent, cancels included, for onHandleIntent and returns IntentService's
        // start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already applied in onStartCommand; a null intent can arrive when the system
        // restarts the service.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A missing or empty source or target gets an ERROR with no ERROR_MESSAGE.
        if (url == null || url.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcast("ERROR", intent, null);
            return;
        }
        // A request without TIMESTAMP reads 0, so any recorded cancel of its URL with a time of 0
        // or more stops it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(url, timestamp)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        // Sent even when the file already exists, in which case DOWNLOADED follows at once.
        broadcast("DOWNLOADING", intent, null);

        File toFile = new File(toPath);
        boolean overwrite = intent.getBooleanExtra(EXTRA + "OVERWRITE", false);
        if (!overwrite && toFile.exists()) {
            // Files are only put in place whole (see below), so an existing one is complete.
            broadcastDownloaded(intent);
            return;
        }

        // The prefix keeps the extension, since shared storage may refuse a file whose type does
        // not fit its folder.
        File tempFile = new File(toFile.getParentFile(), "partial_" + toFile.getName());
        // Declared outside the try so the finally block can disconnect it on every path.
        URLConnection connection = null;
        try {
            connection = new URL(url).openConnection();
            // Timeouts are in milliseconds: 15 s to connect and 30 s of silence between reads
            // before an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.connect();

            // Non-HTTP connections have no status code and skip this check; for HTTP, any code
            // other than 200 is an error carrying the code.
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    broadcast("ERROR", intent, getString(R.string.download_error_http, code));
                    return;
                }
            }
            // May be null; isUnacceptable lets a null type through.
            String contentType = connection.getContentType();
            if (isUnacceptable(contentType, intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                broadcast("ERROR", intent, getString(R.string.download_error_mime_type, contentType));
                return;
            }

            // -1 when the server sends no length.
            long total = connection.getContentLengthLong();
            if (total < 0) {
                // Unknown length; 0 shows an empty progress bar.
                total = 0;
            }
            // bytes counts what has been written; reported holds the byte count at the last
            // PROGRESS.
            long bytes = 0;
            long reported = 0;
            boolean cancelled = false;
            // Both streams are closed when this block ends, before the partial file is renamed or
            // deleted.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before each write, so a cancel stops the loop after at most one more
                    // read, and that chunk is dropped.
                    if (isCancelled(url, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    // With 8192-byte reads this fires every 8 reads (65536 bytes); a remainder
                    // under one step sends no PROGRESS, and DOWNLOADED follows instead.
                    if (bytes - reported >= PROGRESS_STEP) {
                        reported = bytes;
                        broadcastProgress(intent, bytes, total);
                    }
                }
            }
            if (cancelled) {
                tempFile.delete();
                broadcast("CANCELLED", intent, null);
                return;
            }
            // The target only appears through this rename; on failure the partial file is removed
            // and the message carries the target path.
            if (!tempFile.renameTo(toFile)) {
                tempFile.delete();
                broadcast("ERROR", intent, getString(R.string.download_error_io, toPath));
                return;
            }
            broadcastDownloaded(intent);
        } catch (IOException e) {
            tempFile.delete();
            broadcast("ERROR", intent, getString(R.string.download_error_io, String.valueOf(e.getMessage())));
        } finally {
            // Runs on every exit, including the early returns above.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /**
     * Inclusive: with a cancel at 1000, a request stamped 1000 is cancelled and one stamped 1001
     * is not.
     */
    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        return cancelTime != null && timestamp <= cancelTime;
    }

    /**
     * Compares the MIME type without parameters such as "; charset=utf-8".
     */
    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable) {
        if (contentType == null || unacceptable == null) {
            return false;
        }
        // E.g. "Audio/MPEG; charset=x" becomes "audio/mpeg" and is compared case-insensitively
        // with each trimmed list entry.
        String mimeType = contentType;
        int semicolon = mimeType.indexOf(';');
        if (semicolon >= 0) {
            mimeType = mimeType.substring(0, semicolon);
        }
        mimeType = mimeType.trim().toLowerCase(Locale.ROOT);
        for (String type : unacceptable) {
            if (type != null && mimeType.equals(type.trim().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * IntentFilter matching needs every category of the intent in the filter, so receivers must
     * list CATEGORY_DEFAULT.
     */
    private Intent createBroadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    /**
     * Sends DOWNLOADING, CANCELLED or ERROR; errorMessage, when not null, goes in ERROR_MESSAGE.
     */
    private void broadcast(String name, Intent request, String errorMessage) {
        Intent intent = createBroadcast(name, request);
        if (errorMessage != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * TOTAL_BYTES is 0 when the length is unknown.
     */
    private void broadcastProgress(Intent request, long bytes, long total) {
        Intent intent = createBroadcast("PROGRESS", request);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * AUTOPLAY is false when the request lacks it, and AUTOPLAY_INTENT is added only when the
     * request carried one.
     */
    private void broadcastDownloaded(Intent request) {
        Intent intent = createBroadcast("DOWNLOADED", request);
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        broadcastManager.sendBroadcast(intent);
    }
}

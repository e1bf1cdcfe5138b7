package com.pridetix.dj.kemarin.seventen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's Shoutcast status page (scheme://host:port/7.html) in the background and
 * hands the result to its callback on the main thread.
 */
public class TrackInfoLoader extends InfoTask<String, ShoutcastInfo> {

    // Codes given to TrackInfoCallback.onFailed
    static final int ERROR_NOT_FETCHED = -1;
    static final int ERROR_NOT_STATUS_PAGE = -3;

    // Shoutcast servers serve 7.html to browsers only; other clients get the stream
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    private static final int TIMEOUT_MILLIS = 10000;
    // A status page is a few hundred bytes; anything longer is something else (e.g. audio)
    private static final int MAX_PAGE_BYTES = 8192;

    private final TrackInfoCallback callback;
    // Set in the background, read in onPostExecute (AsyncTask makes them visible)
    private String url;
    /**
     * Stays 0 when a page was parsed.
     */
    private int errorCode;

    public TrackInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        // Only the first URL is used.
        url = urls[0];
        String html;
        try {
            html = fetchStatusPage(url);
        } catch (IOException e) {
            errorCode = ERROR_NOT_FETCHED;
            return null;
        }
        // A body too long to be a page is reported as not a status page, the same as one that does
        // not parse.
        ShoutcastInfo info = (html != null) ? ShoutcastInfo.parse(html) : null;
        if (info == null) {
            errorCode = ERROR_NOT_STATUS_PAGE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            callback.onFetched(info);
        } else {
            // On failure the callback always gets onFailed first, then onFetched with the shared
            // empty info.
            callback.onFailed(url, errorCode);
            callback.onFetched(ShoutcastInfo.empty());
        }
    }

    /**
     * Returns the body of the stream server's 7.html, or null when it is too long to be one.
     */
    private static String fetchStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        URLConnection opened = page.openConnection();
        // Only http and https can be asked; any other scheme counts as not fetched (-1).
        if (!(opened instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + page);
        }
        HttpURLConnection connection = (HttpURLConnection) opened;
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            // Any answer other than 200 is reported as not fetched, not as a wrong page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + page);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                    // Checked after each chunk, so no more than 9216 bytes (8192 plus one 1024
                    // buffer) are held before giving up.
                    if (body.size() > MAX_PAGE_BYTES) {
                        return null;
                    }
                }
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } finally {
            // Runs even when the status check throws, so the connection is always released.
            connection.disconnect();
        }
    }
}

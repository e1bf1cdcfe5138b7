package com.pridetix.dj.kemarin.seventen;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies it to the
 * shared Ringtones, Notifications or Alarms folder, registers it in MediaStore and makes it the
 * default of its type. Tells the result with a local broadcast, RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.pridetix.dj.kemarin.seventen.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onHandleIntent(Intent intent) {
        // ERROR unless setTone completes, so a null intent or any failure reports ERROR.
        String result = BROADCAST_ERROR;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // Without a type extra, the track becomes the ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            try {
                setTone(item, folder, type);
                result = BROADCAST_RINGTONE_SET;
            } catch (Exception e) {
                // Storage, network, MediaStore or settings failure (e.g. a SecurityException
                // without WRITE_SETTINGS): the screen only needs to know that it failed
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        // A receiver's filter must list CATEGORY_DEFAULT to match this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setTone(AudioItem item, String folder, int type) throws IOException {
        if ((item == null) || (item.url == null) || (item.url.length() == 0)) {
            throw new IOException("No track");
        }
        String fileName = item.isLocal() ? new File(item.url).getName() : Uri.parse(item.url).getLastPathSegment();
        if ((fileName == null) || (fileName.length() == 0)) {
            throw new IOException("No file name in " + item.url);
        }
        // Characters that shared storage (FAT-like) does not accept in a file name
        fileName = fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
        // The type comes from the extension only. A name without a dot is rejected.
        String mimeType = getMimeType(fileName);
        if (mimeType == null) {
            throw new IOException("Unknown audio type of " + fileName);
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, ((item.title != null) && (item.title.length() > 0)) ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Exactly one flag is true for the three known types. Any other type sets none and is
        // stored under Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri = saveToMediaStore(item, folder, type, fileName, values);

        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        // The platform ignores, without an error, a URI whose type the media provider does not
        // report as audio, so the setting is read back
        if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
            throw new IOException("The default sound was not changed to " + uri);
        }
    }

    /**
     * MediaStore creates the file in the shared folder (scoped storage) and gives a stream to fill
     * it; the entry stays hidden (pending) until the copy is complete.
     */
    private Uri saveToMediaStore(AudioItem item, String folder, int type, String fileName, ContentValues values)
            throws IOException {
        ContentResolver resolver = getContentResolver();
        // IS_PENDING 1 keeps the entry hidden until the update below sets it to 0.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryName(type) + "/");
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        // RELATIVE_PATH, IS_PENDING and VOLUME_EXTERNAL_PRIMARY need Android 10 (API 29) or later.
        Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (uri == null) {
            throw new IOException("MediaStore did not take " + fileName);
        }
        boolean copied = false;
        try {
            OutputStream out = resolver.openOutputStream(uri);
            if (out == null) {
                throw new IOException("Cannot write " + uri);
            }
            copyTrack(item, folder, out);
            copied = true;
        } finally {
            // On any failure the half-written entry is deleted so no pending entry is left behind.
            // The exception still propagates.
            if (!copied) {
                resolver.delete(uri, null, null);
            }
        }
        ContentValues done = new ContentValues();
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, done, null, null);
        return uri;
    }

    /**
     * Any type other than notification or alarm goes to Ringtones.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        // "Song.MP3" gives "mp3", which MimeTypeMap maps to "audio/mpeg".
        String extension = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Copies a local track from the assets (folder/url, or url without a folder) or downloads a
     * remote one into out, and closes out.
     */
    private void copyTrack(AudioItem item, String folder, OutputStream out) throws IOException {
        InputStream in = null;
        try {
            if (item.isLocal()) {
                String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.url : item.url;
                in = getAssets().open(path);
            } else {
                URLConnection opened = new URL(item.url).openConnection();
                // Rejects URLs that are not http or https, such as file URLs. HTTPS connections
                // are HttpURLConnections too.
                if (!(opened instanceof HttpURLConnection)) {
                    throw new IOException("Not an HTTP URL: " + item.url);
                }
                HttpURLConnection connection = (HttpURLConnection) opened;
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // Redirects between http and https are not followed, so they arrive here as a
                // non-200 code and fail.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
                }
                in = connection.getInputStream();
            }
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Nested finally so out is closed even when in.close throws.
            try {
                if (in != null) {
                    in.close();
                }
            } finally {
                out.close();
            }
        }
    }
}

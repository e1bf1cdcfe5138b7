/*
 * Keeps an ordered list of audio items, a current index and, when shuffling, a separate play order
 * that maps play positions to item indexes. advance and previous turn the current index into a
 * position, step it, wrap or stop according to the repeat mode, and map the position back. The
 * order array is rebuilt lazily whenever its length no longer matches the item count.
 * PlaylistLoader saves and restores the whole playlist as JSON in private app storage with a save
 * time. PlaylistExpander builds a playlist from parallel string arrays, replacing each resource
 * reference with the tracks listed in an M3U file. Reading an asset M3U needs the static
 * application context, which hasResourceTracks, PlaylistLoader.load, PlaylistExpander's Context
 * constructor and withResources store.
 */
package com.pridetix.dj.kemarin.seventen;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio items with a current track, shuffle order and repeat mode.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /**
     * OFF stops at either end, ONE_TRACK replays the track on an automatic advance, and ALL_TRACKS
     * wraps around.
     */
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * AUTOMATIC: build() replaces resource references with the tracks they list.
     */
    public enum ExpandMode {AUTOMATIC}

    /**
     * MANUAL is a skip by the user; AUTOMATIC is the end of a track, where ONE_TRACK repeats it.
     */
    public enum AdvanceType {MANUAL, AUTOMATIC}

    // Application context, for reading playlist files from the assets during expansion
    private static Context appContext;

    /**
     * These fields are written by toJson and restored by fromJson; state is not written, so a
     * loaded playlist starts with the Stopped default.
     */
    public String id;
    public String folder;
    public String className;
    public String name;
    public String title;
    public String artwork;
    public String description;
    public String category;
    public String type;
    public int flags;
    public String sourceType;
    public String sourceName;
    public String sourceTypeGroup;
    public String sourceLocation;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State state = AudioService.State.Stopped;

    /**
     * Filled only by build and fromJson; the public methods only read it.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex stores any value unchecked, and getCurrentItem
     * then returns null for an out-of-range one.
     */
    private int currentIndex = -1;
    // Play order while shuffling: order[n] is the index of the n-th track to play
    private int[] order;

    Playlist() {
    }

    /**
     * Stores the application context, not the given one, so the static field does not hold on to
     * an activity.
     */
    private static void remember(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /**
     * A valid index is not enough: the item must also report itself playable.
     */
    public boolean isSelectable(int index) {
        return isValidIndex(index) && items.get(index).isPlayable();
    }

    /**
     * Returns the first item whose matches accepts the argument, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null url returns -1 without scanning.
     */
    public int indexOfUrl(String url) {
        for (int i = 0; (url != null) && (i < items.size()); i++) {
            if (url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    public String urlAt(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids never count as the same.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    public boolean isSameOrder(Playlist other) {
        // Two playlists that are not shuffling both give null and count as the same order; on a
        // shuffling playlist this call can create a new order.
        return (other != null) && java.util.Arrays.equals(playOrder(), other.playOrder());
    }

    /**
     * The same playlist with the same tracks and current track, so nothing needs to be looked up.
     */
    public boolean matches(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        // Shuffle order and modes are not compared; only the id, size, current index and each item
        // pair are.
        if (!isSamePlaylist(other) || (other.size() != size()) || (other.currentIndex != currentIndex)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.equalItems(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        // Integer.valueOf makes remove drop the value, not the element at that position. E.g. 4
        // items, current 2, shuffled [3,2,0,1] gives [2,3,0,1]; with current -1 nothing is removed
        // and the order stays fully random.
        Collections.shuffle(indexes);
        if (indexes.remove(Integer.valueOf(currentIndex))) {
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        // A missing order, or one sized for a different item count, is replaced by a fresh
        // shuffle.
        if ((order == null) || (order.length != items.size())) {
            shuffle();
        }
        return order;
    }

    /**
     * Turns an item index into a play position: itself when sequential, its slot in the order when
     * shuffling, or -1 when the index is not there.
     */
    private int positionOf(int index, int[] playOrder) {
        if (playOrder == null) {
            return index;
        }
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private void moveTo(int position, int[] playOrder) {
        // Turns a play position back into an item index.
        currentIndex = (playOrder == null) ? position : playOrder[position];
    }

    /**
     * Moves to the next track in play order. Returns false when there is none: the end of the
     * list without ALL_TRACKS, or an empty list.
     */
    public boolean advance(AdvanceType type) {
        if (items.isEmpty()) {
            return false;
        }
        // On an automatic advance ONE_TRACK keeps the same index and returns true so the track is
        // played again.
        if ((type != AdvanceType.MANUAL) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        int[] playOrder = playOrder();
        // E.g. order [2,3,0,1] with current 3: position 1, next position 2, which is item 0.
        int next = positionOf(currentIndex, playOrder) + 1;
        // Without a valid current track, playback starts at the first play position.
        if (!isValidIndex(currentIndex)) {
            next = 0;
        } else if (next >= items.size()) {
            // At the last position, OFF and ONE_TRACK (on a manual skip) stop here and leave the
            // current track unchanged.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        moveTo(next, playOrder);
        return true;
    }

    /**
     * Moves to the previous track in play order; from the first it wraps with ALL_TRACKS and
     * otherwise stays.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] playOrder = playOrder();
        // E.g. order [2,3,0,1] with current 2: position 0 gives -1, which with ALL_TRACKS wraps to
        // position 3, item 1.
        int prev = positionOf(currentIndex, playOrder) - 1;
        if (!isValidIndex(currentIndex)) {
            prev = 0;
        } else if (prev < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            prev = items.size() - 1;
        }
        moveTo(prev, playOrder);
        return true;
    }

    /**
     * True when a track type names a resource reference, so the playlist must be expanded.
     */
    public static boolean hasResourceTracks(Context context, int typesRes, int filesRes) {
        remember(context);
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // The arrays are paired by index and only the shorter length is checked; empty file
        // entries do not count.
        for (int i = 0; (i < types.length) && (i < files.length); i++) {
            if ((AudioItem.Source.fromType(types[i]) == AudioItem.Source.RESOURCE) && (files[i].length() > 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The shared empty item stands for "no track" in comparisons; it must keep its blank fields.
     */
    public static void checkConsistency() {
        // Compares by value, so any non-blank url or title in the shared item throws.
        AudioItem empty = AudioItem.empty();
        if (!"".equals(empty.url) || !"".equals(empty.title)) {
            throw new IllegalStateException("The shared empty audio item was changed");
        }
    }

    /**
     * JSONObject.put with a null value leaves the key out, so null fields are missing from the
     * file, and fromJson's optString(key, null) restores them as null.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("folder", folder).put("className", className).put("name", name)
                .put("title", title).put("artwork", artwork).put("description", description)
                .put("category", category).put("type", type).put("flags", flags)
                .put("sourceType", sourceType).put("sourceName", sourceName)
                .put("sourceTypeGroup", sourceTypeGroup).put("sourceLocation", sourceLocation)
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex);
        if (order != null) {
            JSONArray jsonOrder = new JSONArray();
            for (int index : order) {
                jsonOrder.put(index);
            }
            json.put("order", jsonOrder);
        }
        JSONArray jsonItems = new JSONArray();
        for (AudioItem item : items) {
            jsonItems.put(new JSONObject().put("title", item.title).put("url", item.url)
                    .put("description", item.description).put("album", item.album)
                    .put("artist", item.artist).put("year", item.year)
                    .put("source", item.source.name()));
        }
        return json.put("items", jsonItems);
    }

    /**
     * shuffleMode, repeatMode, items with a source each, and currentIndex are required, and a
     * missing one throws JSONException; the other string fields default to null.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.folder = json.optString("folder", null);
        playlist.className = json.optString("className", null);
        playlist.name = json.optString("name", null);
        playlist.title = json.optString("title", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.description = json.optString("description", null);
        playlist.category = json.optString("category", null);
        playlist.type = json.optString("type", null);
        // A missing flags reads as 0.
        playlist.flags = json.optInt("flags");
        playlist.sourceType = json.optString("sourceType", null);
        playlist.sourceName = json.optString("sourceName", null);
        playlist.sourceTypeGroup = json.optString("sourceTypeGroup", null);
        playlist.sourceLocation = json.optString("sourceLocation", null);
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray jsonItems = json.getJSONArray("items");
        for (int i = 0; i < jsonItems.length(); i++) {
            JSONObject jsonItem = jsonItems.getJSONObject(i);
            AudioItem item = new AudioItem(jsonItem.optString("title", null), jsonItem.optString("url", null),
                    jsonItem.optString("description", null), AudioItem.Source.valueOf(jsonItem.getString("source")));
            item.album = jsonItem.optString("album", null);
            item.artist = jsonItem.optString("artist", null);
            item.year = jsonItem.optString("year", null);
            playlist.items.add(item);
        }
        playlist.currentIndex = json.getInt("currentIndex");
        // Without an order the array stays null, and playOrder shuffles again on first use if
        // shuffling.
        JSONArray jsonOrder = json.optJSONArray("order");
        if (jsonOrder != null) {
            playlist.order = new int[jsonOrder.length()];
            for (int i = 0; i < playlist.order.length; i++) {
                playlist.order[i] = jsonOrder.getInt(i);
            }
        }
        return playlist;
    }

    /**
     * Reads the whole stream into memory as UTF-8 and closes it, even on failure.
     */
    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private storage, with the time it
     * was saved.
     */
    public static class PlaylistLoader {

        public enum LoadState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Volatile so a state written by another thread, such as CANCELLED, is seen by load.
         */
        public volatile LoadState state = LoadState.PENDING;

        // When the file was saved, in milliseconds since the epoch
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it can't
         * be read or parsed. A cancel before the read leaves nothing loaded.
         */
        public void load(Context context, String filename) throws IOException {
            remember(context);
            // A loader cancelled before loading reads nothing and stays CANCELLED.
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            try {
                JSONObject json = new JSONObject(readAll(context.openFileInput(filename)));
                // A cancel during the read discards the parsed data, leaving the playlist and
                // timestamp unchanged.
                if (state == LoadState.CANCELLED) {
                    return;
                }
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                // Missing keys or bad JSON are reported as IOException, after the state is set to
                // FAILED.
                throw new IOException("Invalid playlist file " + filename, e);
            } catch (IOException e) {
                // FileNotFoundException from openFileInput is an IOException and also ends here.
                state = LoadState.FAILED;
                throw e;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Needs a loader built with a playlist, since toJson is called on it.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            OutputStream out = null;
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson());
                // MODE_PRIVATE replaces any existing file of that name.
                out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Unable to write playlist file " + filename, e);
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }

    /**
     * Builds a playlist from the track arrays, replacing each resource reference (an M3U file in
     * the assets or at a URL) with the tracks it lists.
     */
    public static class PlaylistExpander {

        private enum State {PENDING, RUNNING, DONE, CANCELLED}

        public String id;
        public String title;
        public String className;
        /**
         * AUTOMATIC is the only mode, so build always expands resource references.
         */
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String artwork;
        public String description;
        public String category;
        public String type;
        public int flags;
        public String sourceType;
        public String sourceName;
        public String sourceTypeGroup;
        public String sourceLocation;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so cancel from another thread is seen by build between tracks.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context) {
            remember(context);
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            remember(context);
            return addTracks(context.getResources().getStringArray(filesRes),
                    context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes),
                    context.getResources().getStringArray(typesRes));
        }

        /**
         * The four arrays are read in parallel, one entry per track.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // titles, descriptions and types must each have at least as many entries as files, or
            // the loop throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.Source.fromType(types[i])));
            }
            return this;
        }

        /**
         * Returns null when cancelled or when a resource reference can't be read.
         */
        public Playlist build() {
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = title;
            playlist.title = title;
            playlist.className = className;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.category = category;
            playlist.type = type;
            playlist.flags = flags;
            playlist.sourceType = sourceType;
            playlist.sourceName = sourceName;
            playlist.sourceTypeGroup = sourceTypeGroup;
            playlist.sourceLocation = sourceLocation;
            for (AudioItem track : tracks) {
                // The listed tracks take the reference's place: [A, ref of 3, B] becomes A, t1,
                // t2, t3, B.
                if ((track.source == AudioItem.Source.RESOURCE) && (expandMode == ExpandMode.AUTOMATIC)) {
                    try {
                        playlist.items.addAll(readPlaylistFile(track.url));
                    } catch (IOException e) {
                        e.printStackTrace();
                        state = State.DONE;
                        return null;
                    }
                } else {
                    playlist.items.add(track);
                }
                // Checked after each track, so a running M3U read finishes before the cancel takes
                // effect.
                if (state == State.CANCELLED) {
                    return null;
                }
            }
            state = State.DONE;
            return playlist;
        }

        /**
         * Reads an M3U file: each line that is not a comment is a track, titled by the #EXTINF line
         * before it. Web addresses are remote files, other entries are files in the assets.
         */
        private static List<AudioItem> readPlaylistFile(String location) throws IOException {
            InputStream in;
            // Only http and https addresses are fetched from the web; anything else is opened as
            // an asset path.
            if (location.startsWith("http://") || location.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
                // Any status other than 200 fails the read with the status and location in the
                // message.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + location);
                }
                in = connection.getInputStream();
            } else if (appContext != null) {
                in = appContext.getAssets().open(location);
            } else {
                // Reached when no method that stores a context has run yet.
                throw new IOException("No context to read " + location);
            }
            List<AudioItem> list = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            try {
                String entryTitle = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // E.g. "#EXTINF:123,Artist - Song" gives the title "Artist - Song"; a line
                    // without a comma clears it.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        entryTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        boolean remote = line.startsWith("http://") || line.startsWith("https://");
                        // Without a #EXTINF title the track is titled by its own line; the
                        // description is always empty.
                        list.add(new AudioItem(entryTitle != null ? entryTitle : line, line, "",
                                remote ? AudioItem.Source.REMOTE : AudioItem.Source.LOCAL));
                        // Reset so a title applies to only the next entry.
                        entryTitle = null;
                    }
                }
            } finally {
                // Closing the reader also closes the underlying asset or HTTP stream.
                reader.close();
            }
            return list;
        }

        /**
         * build checks this at its start and after each track and then returns null.
         */
        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}

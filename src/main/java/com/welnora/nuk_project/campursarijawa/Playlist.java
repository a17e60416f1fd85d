/*
 * A Playlist holds a fixed track list and a current index. next and previous walk a play order
 * that is either the list order or, in SHUFFLE mode, a permutation made on first need.
 * PlaylistExpander builds a Playlist from parallel string arrays and fetches remote M3U playlists
 * on the caller's thread. PlaylistLoader saves and loads a list as JSON in the app's private
 * files. Both helpers keep a LoadState in which setState never leaves CANCELLED, so a cancel from
 * another thread stops any later step from moving the state on.
 */
package com.welnora.nuk_project.campursarijawa;

import android.content.Context;
import android.content.res.Resources;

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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/** An ordered list of tracks with a current index, repeat and shuffle modes. */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum PlaylistSource { AUTOMATIC }

    private static final String TYPE_PLAYLIST = "playlist";
    /**
     * A single generator shared by every list's shuffle.
     */
    private static final Random RANDOM = new Random();

    public String id;
    public String name;
    public String description;
    public String author;
    public String category;
    public String version;
    /** Asset tracks are read from assets/folder/ (assets/ when null or empty). */
    public String folder;
    public String parentClassName;
    public PlaylistSource source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * An unmodifiable view, so the tracks cannot change after construction; build and fromJson
     * each pass in a list that nothing else holds.
     */
    private final List<AudioItem> items;
    /**
     * The build time, written to JSON and restored by load.
     */
    private long timestamp;
    /**
     * -1 means no current track. setCurrentIndex takes any value unchecked, and getCurrentItem
     * then returns null for one out of range.
     */
    private int currentIndex = -1;
    /** Shuffled play order (item indexes), made on first need; null means not shuffled yet. */
    private int[] order;

    private Playlist(List<AudioItem> items, long timestamp) {
        this.items = Collections.unmodifiableList(items);
        this.timestamp = timestamp;
    }

    /**
     * True when any entry of the types array is exactly "playlist", the entry type that setTracks
     * fetches over the network.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        return Arrays.asList(context.getResources().getStringArray(typesRes)).contains(TYPE_PLAYLIST);
    }

    /** Lists keep no derived state between calls, so there is nothing to bring up to date. */
    public static void syncState() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getLocation(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.location : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Compares with AudioItem.isSame and returns the first match, or -1 when there is none.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSame(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String location) {
        for (int i = 0; i < items.size(); i++) {
            // Entries with a null location never match, and a null argument always gives -1.
            if (items.get(i).location != null && items.get(i).location.equals(location)) {
                return i;
            }
        }
        return -1;
    }

    /** Same list: the same id (the same screen's playlist), whatever its content. */
    public boolean isSameList(Playlist other) {
        if (other == null) {
            return false;
        }
        // Two lists with null ids count as the same only when they are the same object.
        return other == this || id != null && id.equals(other.id);
    }

    /** Same list with the same tracks in the same list order and the same current track. */
    public boolean contentEquals(Object object) {
        if (!(object instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) object;
        // The shuffle order is not compared here; hasSameOrder does that separately.
        if (!isSameList(other) || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSame(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new play order taking every track once, starting with the current one. */
    public void shuffle() {
        int size = items.size();
        int[] newOrder = new int[size];
        for (int i = 0; i < size; i++) {
            newOrder[i] = i;
        }
        // Fisher–Yates shuffle: position i swaps with a random position from 0 to i, so every
        // permutation is equally likely.
        for (int i = size - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = swap;
        }
        // The current track is moved to the front. Example: size 4, current 2, shuffled [3,2,0,1]
        // becomes [2,3,0,1].
        if (isValidIndex(currentIndex)) {
            for (int i = 0; i < size; i++) {
                if (newOrder[i] == currentIndex) {
                    newOrder[i] = newOrder[0];
                    newOrder[0] = currentIndex;
                    break;
                }
            }
        }
        // The order is replaced as a whole, so after a reshuffle the current track sits at
        // position 0 and next() plays order[1].
        order = newOrder;
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Moves to the track that follows as the modes say and returns false when there is none (the
     * last track with repeat off or one). At a track's end, repeat one stays on the same track.
     */
    public boolean next(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        // Only a non-manual advance repeats; a MANUAL next moves on even with repeat one.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track playPosition returns -1, so this gives position 0, the first track
        // in play order.
        int position = playPosition() + 1;
        if (position >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Example: sequential, size 3, current 2, repeat all: position 3 wraps to 0.
            position = 0;
        }
        // In shuffle mode the position is mapped back to an item index through the order.
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the track before the current one; false at the first track unless repeating all. */
    public boolean previous() {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        int position = playPosition();
        // With no current track, previous() picks the first track in play order instead of
        // failing.
        if (position == -1) {
            position = 0;
        } else if (--position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wraps to the last position, for example position 2 of a three-track list.
            position = size - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // A query with a side effect: the first shuffled step builds the order here, so next and
        // previous always find one in SHUFFLE mode.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return true;
    }

    /** Position of the current track in the play order, or -1 without a current track. */
    private int playPosition() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        if (isShuffled()) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == currentIndex) {
                    return i;
                }
            }
        }
        return currentIndex;
    }

    private int indexAt(int position) {
        // The position must be from 0 to size - 1; next and previous wrap or return before calling
        // this.
        return isShuffled() ? order[position] : position;
    }

    /** Builds a playlist from the track string-arrays, fetching the entries of remote playlists. */
    public static class PlaylistExpander {
        public String identifier;
        public String name;
        public String description;
        public String author;
        public String category;
        public String version;
        public String parentClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() writes it from another thread while setTracks reads it in its
         * loops.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        /**
         * The remote fetch in progress, if any; cancel() disconnects it from another thread to end
         * a blocked read.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.identifier = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return setTracks(resources.getStringArray(filesRes),
                    resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes),
                    resources.getStringArray(typesRes));
        }

        /**
         * Adds the tracks; a `playlist` entry is fetched (extended M3U) and replaced by its entries.
         * Runs on the caller's thread; cancel() from another thread stops it.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // An expander cancelled before it starts returns at once and adds nothing.
            if (!setState(PlaylistLoader.LoadState.RUNNING)) {
                return this;
            }
            try {
                // The titles, descriptions and types arrays must be at least as long as files; a
                // shorter one throws ArrayIndexOutOfBoundsException, which the catch below
                // rethrows unless cancelled.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if (TYPE_PLAYLIST.equals(types[i])) {
                        addRemotePlaylist(files[i], descriptions[i]);
                    } else {
                        // Locale.US keeps the upper-casing free of locale rules such as the
                        // Turkish dotless i; a name with no matching Type throws
                        // IllegalArgumentException.
                        AudioItem.Type type = AudioItem.Type.valueOf(types[i].toUpperCase(Locale.US));
                        items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                    }
                }
                // Has no effect if cancel() came during the loop, so the state stays CANCELLED and
                // build returns null.
                setState(PlaylistLoader.LoadState.DONE);
            } catch (IOException e) {
                e.printStackTrace();
                // Tracks added before the failure stay in items, but build returns null for a
                // failed expansion.
                setState(PlaylistLoader.LoadState.FAILED);
            } catch (RuntimeException e) {
                // cancel() disconnects from another thread, which can fail a request under way unchecked.
                if (!isCancelled()) {
                    throw e;
                }
            }
            return this;
        }

        private void addRemotePlaylist(String location, String description) throws IOException {
            URL url = new URL(location);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Stored so that cancel() on another thread can disconnect this request.
            connection = conn;
            try {
                // Timeouts of 15 seconds apply to the connect and to each read.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + location);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                String line;
                String title = null;
                boolean live = false;
                // Cancellation is checked after each line is read, so at most one more line is
                // handled.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // #EXTINF:<duration>,<title>; a duration of -1 marks a live stream.
                        int comma = line.indexOf(',');
                        // Offset 8 skips the "#EXTINF:" tag. Example: "#EXTINF:-1,Radio" gives
                        // duration "-1", a live stream titled "Radio".
                        String duration = comma < 0 ? line.substring(8) : line.substring(8, comma);
                        live = duration.trim().startsWith("-1");
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A relative line is resolved against the playlist's own location, so a
                        // bare file name refers to the playlist's directory.
                        String entry = new URL(url, line).toString();
                        items.add(new AudioItem(live ? AudioItem.Type.STREAM : AudioItem.Type.URL,
                                entry, title != null ? title : entry, description));
                        // Reset so that an entry without its own #EXTINF is a URL track titled by
                        // its location.
                        title = null;
                        live = false;
                    }
                }
            } finally {
                // Cleared before disconnecting, so cancel() never disconnects a connection this
                // fetch has finished with.
                connection = null;
                conn.disconnect();
            }
        }

        /** The built list, or null when the expansion was cancelled or failed. */
        public Playlist build() {
            // An expander that was never run is neither cancelled nor failed, so it builds an
            // empty list.
            if (isCancelled() || state == PlaylistLoader.LoadState.FAILED) {
                return null;
            }
            // Copies the tracks and stamps the current time, so the list does not change if tracks
            // are added later.
            Playlist playlist = new Playlist(new ArrayList<>(items), System.currentTimeMillis());
            playlist.id = identifier;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.version = version;
            playlist.parentClassName = parentClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public void cancel() {
            // The state is set before disconnecting, so the loop that sees the failed read also
            // sees CANCELLED.
            state = PlaylistLoader.LoadState.CANCELLED;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        /** Sets the state unless cancelled; false when cancelled. */
        private synchronized boolean setState(PlaylistLoader.LoadState newState) {
            // CANCELLED is final; this check is what makes cancel() stick against the DONE or
            // FAILED that the worker sets later.
            if (state == PlaylistLoader.LoadState.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }
    }

    /** Reads and writes a playlist as JSON in the app's private files. */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread may set it to CANCELLED; load and save then
         * return without doing anything.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the list was built (ms since the epoch); known after load() or from the list. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * Wraps a list for saving; its timestamp is known at once, without a load.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.timestamp;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        /** Reads the file; FileNotFoundException when it does not exist, IOException when unreadable. */
        public void load(Context context, String filename) throws IOException {
            if (!setState(LoadState.RUNNING)) {
                return;
            }
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // The read comes before the cancel check, so one more buffer may be read after a
                // cancel.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                // A cancelled load keeps the earlier playlist, if any, and its state stays
                // CANCELLED.
                if (isCancelled()) {
                    return;
                }
                playlist = fromJson(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
                timestamp = playlist.timestamp;
                setState(LoadState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from an unknown enum name in the file; wrapping
                // it lets callers handle a single IOException.
                setState(LoadState.FAILED);
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }

        /**
         * Null before a successful load unless the loader was made from a list.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            if (!setState(LoadState.RUNNING)) {
                return;
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The whole JSON text is built in memory and written in one call.
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException("Cannot write playlist " + filename, e);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }

        private synchronized boolean setState(LoadState newState) {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // Android's JSONObject.put removes the key when the value is null, so null fields are
            // left out of the file and string() reads them back as null.
            json.put("timestamp", playlist.timestamp);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("version", playlist.version);
            json.put("folder", playlist.folder);
            json.put("parentClassName", playlist.parentClassName);
            json.put("source", playlist.source != null ? playlist.source.name() : null);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            JSONArray items = new JSONArray();
            // Only the tracks and the list's fields are saved; currentIndex, playerState and the
            // shuffle order are not, so a loaded list has no current track and reshuffles on first
            // need.
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("type", item.type.name());
                entry.put("location", item.location);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // The type is required and must name an AudioItem.Type, or load fails.
                AudioItem item = new AudioItem(AudioItem.Type.valueOf(entry.getString("type")),
                        string(entry, "location"), string(entry, "title"), string(entry, "description"));
                item.album = string(entry, "album");
                item.artist = string(entry, "artist");
                item.year = string(entry, "year");
                items.add(item);
            }
            // A missing timestamp makes getLong throw JSONException, which load turns into
            // IOException.
            Playlist playlist = new Playlist(items, json.getLong("timestamp"));
            playlist.id = string(json, "id");
            playlist.name = string(json, "name");
            playlist.description = string(json, "description");
            playlist.author = string(json, "author");
            playlist.category = string(json, "category");
            playlist.version = string(json, "version");
            playlist.folder = string(json, "folder");
            playlist.parentClassName = string(json, "parentClassName");
            String source = string(json, "source");
            playlist.source = source != null ? PlaylistSource.valueOf(source) : null;
            // Both modes are required; an unknown name throws IllegalArgumentException, which load
            // also wraps.
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            return playlist;
        }

        /**
         * Returns null for an absent key, the same as for a null field left out by toJson.
         */
        private static String string(JSONObject json, String key) throws JSONException {
            return json.has(key) ? json.getString(key) : null;
        }
    }
}

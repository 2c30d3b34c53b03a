/*
 * Holds an ordered list of sounds with a current index and repeat and shuffle modes, and moves
 * through that list. A playlist is made in one of two ways. PlaylistBuilder appends track arrays
 * and builds unless it is cancelled. Alternatively, a PlaylistFile's JSON object is filled by
 * load, or by its Playlist constructor for save to write. In both paths the private constructor
 * turns the four arrays into AudioItems. The shipped properties are read once into a static shared
 * by every instance and give the asset folder and the expandable flag.
 */
package com.garvevik.gorilla;

import android.content.Context;
import android.support.v4.util.ObjectsCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * An ordered list of sounds with a current index. The raw track arrays (files, titles,
 * descriptions and types) are kept beside the items made from them, so a playlist can be built on
 * and saved as it was given.
 */
public class Playlist {
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum PlaylistOrigin {MANUAL, FILE}

    /**
     * What moves the playlist on: the user, or the end of a track.
     */
    public enum PlaylistTrigger {MANUAL, TRACK_END}

    /**
     * Null until ensureLoaded first runs; after that it is kept for the process, empty or partly
     * filled when the resource is missing or its read fails.
     */
    private static Properties settings;

    public String id;
    public String name;
    public PlaylistOrigin origin = PlaylistOrigin.MANUAL;
    public String sourceKey;
    public String folder;
    public String tag;
    public String description;
    public String ownerClass;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public List<AudioItem> items;
    /**
     * Starts at -1 for an empty list and 0 otherwise; setCurrentIndex stores any value, so readers
     * go through getItem, which gives null outside the list.
     */
    public int trackIndex;
    /**
     * The arrays are kept as given, so titles, descriptions and types may be shorter than tracks;
     * items always has one entry per track.
     */
    public String[] tracks;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    private Playlist(String id, String name, String[] tracks, String[] titles, String[] descriptions,
                     String[] trackTypes) {
        this.id = id;
        this.name = name;
        this.folder = getAssetFolder();
        this.tracks = tracks;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
        List<AudioItem> list = new ArrayList<AudioItem>();
        // tracks must not be null, but the other arrays may be null or short; a missing entry
        // becomes a null field of its AudioItem.
        for (int i = 0; i < tracks.length; i++) {
            list.add(new AudioItem(tracks[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
        }
        // The synchronized wrapper makes each single call such as size or get atomic; iterating
        // over it still needs the caller to hold the list's lock.
        this.items = Collections.synchronizedList(list);
        // An empty playlist starts at -1, so getCurrentItem gives null and previous and advance
        // leave the index unchanged.
        this.trackIndex = list.isEmpty() ? -1 : 0;
    }

    Playlist(PlaylistBuilder builder) {
        // The builder keeps the arrays themselves, not copies, but addTracks always replaces them
        // with new arrays, so later additions never reach a playlist already built.
        this(builder.id, builder.name, builder.tracks, builder.titles, builder.descriptions, builder.trackTypes);
        origin = builder.origin;
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        ownerClass = builder.ownerClass;
    }

    /**
     * The playlist a loaded file holds.
     */
    public Playlist(PlaylistFile file, Context context) {
        // A missing array reads as empty, so a file without tracks gives an empty playlist with
        // index -1.
        this(file.json.optString("id", null), file.json.optString("name", null),
                strings(file.json, "tracks"), strings(file.json, "titles"),
                strings(file.json, "descriptions"), strings(file.json, "trackTypes"));
        JSONObject json = file.json;
        // valueOf throws IllegalArgumentException for a name that is no constant; a missing origin
        // gives FILE here, while built playlists start as MANUAL.
        origin = PlaylistOrigin.valueOf(json.optString("origin", PlaylistOrigin.FILE.name()));
        sourceKey = json.optString("sourceKey", null);
        tag = json.optString("tag", null);
        description = json.optString("description", null);
        ownerClass = json.optString("ownerClass", null);
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        // The stored index is taken only when it points into the items: a stored 5 with three
        // tracks keeps index 0. With the key missing, optInt gives back the current index, and the
        // line below then stores 0 over an index that was already 0, so nothing changes.
        if (isValidIndex(json.optInt("trackIndex", trackIndex))) {
            trackIndex = json.optInt("trackIndex");
        }
    }

    /**
     * Reads the shipped settings (playlist.properties beside this class) once.
     */
    public static synchronized void ensureLoaded() {
        // The method is synchronized and checks for null, so the resource is read at most once
        // even when threads race.
        if (settings == null) {
            Properties properties = new Properties();
            InputStream in = Playlist.class.getResourceAsStream("playlist.properties");
            try {
                if (in != null) {
                    properties.load(in);
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Assigned even after a failed read, so later calls never retry and the defaults of
            // the callers below apply.
            settings = properties;
        }
    }

    /**
     * Where the sounds of the track arrays lie in the app's assets, from the shipped settings.
     */
    public static String getAssetFolder() {
        ensureLoaded();
        return settings.getProperty("folder", "");
    }

    /**
     * True when the shipped settings make the list come through the playlist manager.
     */
    public static boolean isExpandable(Context context) {
        ensureLoaded();
        return Boolean.parseBoolean(settings.getProperty("expandable", "false"));
    }

    private static String entry(String[] array, int index) {
        // Gives null for a null array or an index past its end; the constructor only passes
        // indexes from 0 up.
        return (array != null && index < array.length) ? array[index] : null;
    }

    private static String[] strings(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        String[] result = new String[(array == null) ? 0 : array.length()];
        for (int i = 0; i < result.length; i++) {
            // A JSON null stays a Java null rather than becoming its text form, so it round-trips
            // with what PlaylistFile wrote.
            result[i] = array.isNull(i) ? null : array.optString(i);
        }
        return result;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    /**
     * A row can be played when it holds a sound.
     */
    public boolean isSelectable(int index) {
        AudioItem item = getItem(index);
        // An index outside the list is never selectable, because getItem gives null for it.
        return item != null && item.hasUrl();
    }

    public int getCurrentIndex() {
        return trackIndex;
    }

    public void setCurrentIndex(int index) {
        trackIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(trackIndex);
    }

    /**
     * Moves to the previous sound; at the first one, wraps to the last only when repeating all.
     */
    public boolean previous() {
        // With three tracks at index 0, ALL_TRACKS wraps to index 2; with OFF or ONE_TRACK the
        // method returns false and the index stays 0.
        if (trackIndex > 0) {
            trackIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            trackIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * Moves to the sound that comes next by the repeat mode: at a track's end ONE_TRACK stays on
     * it; after the last one ALL_TRACKS wraps to the first and OFF stops (false, index kept).
     */
    public boolean advance(PlaylistTrigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only at a track's end; a manual move still goes on, as does any
        // invalid current index.
        if (repeatMode == RepeatMode.ONE_TRACK && trigger != PlaylistTrigger.MANUAL && isValidIndex(trackIndex)) {
            return true;
        }
        // With three tracks, index 1 moves to 2. At index 2, ALL_TRACKS wraps to 0, while OFF
        // returns false and keeps index 2. An index of -1 on a non-empty list moves to 0.
        if (trackIndex + 1 < items.size()) {
            trackIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            trackIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * The same playlist, perhaps another copy of it: the same id and owner.
     */
    public boolean matches(Playlist other) {
        // ObjectsCompat.equals counts two nulls as equal, so two playlists with no id and no owner
        // match.
        return other != null && ObjectsCompat.equals(id, other.id) && ObjectsCompat.equals(ownerClass, other.ownerClass);
    }

    /**
     * Collects track arrays into a new playlist.
     */
    public static class PlaylistBuilder {
        public enum PlaylistSource {RESOURCES, PENDING, ACTIVE, BUILT, CANCELLED}

        public String id;
        public String name;
        public PlaylistOrigin origin = PlaylistOrigin.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        /**
         * volatile, so a cancel written on one thread is seen by isCancelled on another. The first
         * addTracks moves PENDING to ACTIVE, build moves ACTIVE to BUILT, and cancel sets
         * CANCELLED from any state.
         */
        public volatile PlaylistSource source = PlaylistSource.PENDING;
        public String[] tracks = new String[0];
        public String[] titles = new String[0];
        public String[] descriptions = new String[0];
        public String[] trackTypes = new String[0];

        public PlaylistBuilder(Context context) {
            // No id; the name comes from the app's string resources.
            this(null, context.getString(R.string.Audio71787_activity_title));
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Appends the four arrays, entry by entry, after the tracks already here.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (source == PlaylistSource.PENDING) {
                source = PlaylistSource.ACTIVE;
            }
            // The old track count fixes where new entries start in all four arrays, so entry i of
            // each lines up with track i. For example, with 3 tracks and 2 titles, adding 2 files
            // and 2 titles makes titles 5 long, with index 2 null and the new titles at 3 and 4.
            int count = tracks.length;
            this.tracks = append(tracks, files, count);
            this.titles = append(this.titles, titles, count);
            this.descriptions = append(this.descriptions, descriptions, count);
            this.trackTypes = append(trackTypes, types, count);
            return this;
        }

        private static String[] append(String[] head, String[] tail, int count) {
            // A longer head is cut to count, and a null tail adds nothing, so a null files array
            // leaves the tracks as they were.
            String[] result = new String[count + ((tail == null) ? 0 : tail.length)];
            System.arraycopy(head, 0, result, 0, Math.min(count, head.length));
            if (tail != null) {
                System.arraycopy(tail, 0, result, count, tail.length);
            }
            return result;
        }

        /**
         * The playlist, or null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // The builder stays usable after this call, so it may add more tracks and build again.
            Playlist playlist = new Playlist(this);
            // Only ACTIVE becomes BUILT, so a builder whose addTracks never ran stays PENDING
            // after building.
            if (source == PlaylistSource.ACTIVE) {
                source = PlaylistSource.BUILT;
            }
            return playlist;
        }

        public void cancel() {
            source = PlaylistSource.CANCELLED;
        }

        public boolean isCancelled() {
            return source == PlaylistSource.CANCELLED;
        }
    }

    /**
     * A playlist as a JSON file in the app's files folder.
     */
    public static class PlaylistFile {
        public enum State {PENDING, ACTIVE, DONE, CANCELLED, FAILED}

        /**
         * Read between chunks in load; because it is volatile, a cancel set on another thread
         * stops the read loop.
         */
        public volatile State state = State.PENDING;
        public long timestamp;
        /**
         * Package-private so that the Playlist(PlaylistFile, Context) constructor can read it.
         */
        JSONObject json = new JSONObject();

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            try {
                // org.json drops a key whose value put is given as null, so null fields are left
                // out and read back as null through optString's default; the timestamp is added
                // only by save.
                json.put("id", playlist.id).put("name", playlist.name).put("origin", playlist.origin.name())
                        .put("sourceKey", playlist.sourceKey).put("tag", playlist.tag)
                        .put("description", playlist.description).put("ownerClass", playlist.ownerClass)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("trackIndex", playlist.trackIndex)
                        .put("tracks", new JSONArray(java.util.Arrays.asList(playlist.tracks)))
                        .put("titles", new JSONArray(java.util.Arrays.asList(playlist.titles)))
                        .put("descriptions", new JSONArray(java.util.Arrays.asList(playlist.descriptions)))
                        .put("trackTypes", new JSONArray(java.util.Arrays.asList(playlist.trackTypes)));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file; FileNotFoundException when there is none, IOException when it is not a
         * playlist. A cancel during the read leaves the state CANCELLED.
         */
        public void load(Context context, String name) throws IOException {
            state = State.ACTIVE;
            InputStream in = context.openFileInput(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                // The cancel check runs before each read of up to 8192 bytes, so a cancel stops
                // the loop after at most one more chunk.
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // A cancelled read keeps the previous json and timestamp unchanged.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws when there is no timestamp, so such a file counts as not a
                // playlist; save always writes one.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist: " + name, e);
            }
            state = State.DONE;
        }

        /**
         * Writes the playlist with the time of saving.
         */
        public void save(Context context, String name) throws IOException {
            state = State.ACTIVE;
            timestamp = System.currentTimeMillis();
            OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                // put changes this object's json, so the timestamp stays there and a later load of
                // the written file reads the same value back.
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } finally {
                out.close();
            }
            state = State.DONE;
        }
    }
}

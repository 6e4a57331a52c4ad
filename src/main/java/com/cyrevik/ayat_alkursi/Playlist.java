/*
 * Holds one screen's tracks together with the current selection and the play modes, and carries
 * the code that creates and stores such lists. PlaylistBuilder makes the items from resource
 * arrays; for `playlist` entries it fetches .m3u lists over HTTP, and another thread can cancel
 * it. PlaylistFile writes a Playlist as JSON into private files through a temporary file and reads
 * it back with load() and then parse(). In a Playlist, next and previous step through a play order
 * that is either 0..n-1 or a stored permutation of the item indices; the moves and shuffle() run
 * under the object's lock.
 */
package com.cyrevik.ayat_alkursi;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current index, repeat and shuffle modes. The items keep the
 * order of the resource arrays; shuffling only sets a play order that next and previous follow.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /** Why the selection moves on: a user's next, or the end of the current track. */
    public enum AdvanceCause { MANUAL, COMPLETED }

    /** The asset sub-folder that `asset` tracks live in. */
    static final String ASSET_FOLDER = "audio";

    /**
     * Shared by every Playlist; shuffle() draws its permutations from it.
     */
    private static final Random random = new Random();

    public String id;
    public String title;
    public String folder;
    public String description;
    public String genre;
    public String author;
    public String imageUrl;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track. The field is volatile, so an index set by one thread is seen by
     * another without taking the lock that the moves use.
     */
    private volatile int currentIndex = -1;
    /** Play order while shuffled (indices into items); null = not shuffled yet. */
    private int[] order;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        // The items are copied into a private list, so later changes to the caller's list do not
        // reach this playlist or its play order.
        this.items = new ArrayList<AudioItem>(items);
    }

    /**
     * True when the track arrays hold an entry that must be fetched in the background (a remote
     * `playlist` entry), so the list goes through the playlist manager and its file.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        // The loop stops at the shorter array, and an entry typed `playlist` whose file is empty
        // does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PLAYLIST
                    && files[i] != null && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Consistency hook the screens call before a handover; there is nothing to check. */
    public static void checkState() {
    }

    /** Same logical list: same id. */
    public boolean isSameAs(Playlist other) {
        // Two lists whose ids are both null count as the same.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** The very same object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** Same items in the same (play) order. */
    public boolean sharesOrderWith(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.same(items.get(i), other.getItem(i))) {
                return false;
            }
        }
        // For a shuffled list with no order yet, or with an order that no longer fits its size,
        // taking the snapshot creates a new random order as a side effect; each list is locked
        // only while its own snapshot is taken.
        return Arrays.equals(orderSnapshot(), other.orderSnapshot());
    }

    private synchronized int[] orderSnapshot() {
        return playOrder();
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The index is not checked against the size: getCurrentItem returns null for an index outside
     * 0..size-1, and the moves then start from one end of the order.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == getCurrentIndex();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Exact string match: the first item with that uri wins, and a null uri finds nothing.
     */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The uri of item i, the key of its cache entry; null for a bad index. */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Makes a new random play order; the items keep their places. */
    public synchronized void shuffle() {
        // Collections.shuffle over 0..n-1 gives a permutation, so each index appears exactly once;
        // an empty list gives an empty order.
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            list.add(i);
        }
        Collections.shuffle(list, random);
        order = new int[list.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = list.get(i);
        }
    }

    /** Selects the track before the current one in play order, wrapping to the last. */
    public synchronized void moveToPrevious() {
        int[] playOrder = playOrder();
        if (playOrder.length == 0) {
            return;
        }
        // Example with order [2,0,1]: from 2 (position 0) the selection wraps to position 2 and
        // becomes 1; from -1, positionOf gives -1, which also selects the last entry, 1.
        int pos = positionOf(playOrder, currentIndex);
        pos = pos <= 0 ? playOrder.length - 1 : pos - 1;
        currentIndex = playOrder[pos];
    }

    /**
     * Selects the next track in play order. At the end of a track (COMPLETED) ONE_TRACK keeps the
     * current one, and with repeat OFF the end of the list leaves no current track (-1); otherwise
     * the selection wraps to the first track.
     */
    public synchronized void moveToNext(AdvanceCause cause) {
        int[] playOrder = playOrder();
        if (playOrder.length == 0) {
            return;
        }
        // ONE_TRACK keeps a valid current track only after a completion; a MANUAL next still moves
        // on, and with no current track the move goes ahead.
        if (cause == AdvanceCause.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // Example with order [2,0,1]: from 0 (position 1) the selection becomes 1. From 1
        // (position 2) the next position, 3, is past the end, so COMPLETED with repeat OFF clears
        // the selection to -1, while a MANUAL next wraps to 2. From -1 the position becomes 0,
        // which selects 2.
        int pos = positionOf(playOrder, currentIndex) + 1;
        if (pos >= playOrder.length) {
            if (cause == AdvanceCause.COMPLETED && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return;
            }
            pos = 0;
        }
        currentIndex = playOrder[pos];
    }

    /**
     * Callers hold the lock. A shuffled order is reused until its length differs from the item
     * count, and is then replaced; the sequential order is built anew on each call.
     */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    /**
     * Returns -1 when the index is not in the order; the two moves turn that into a start from one
     * end.
     */
    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a screen's list from the track arrays, or (in a playlist manager) expands them: each
     * `playlist` entry's remote .m3u list is fetched and its entries become `remote` tracks.
     */
    public static class PlaylistBuilder {
        /**
         * PENDING until addTracks runs, RUNNING while it runs, and DONE, FAILED or CANCELLED
         * afterwards; only cancel() sets CANCELLED.
         */
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public String path;
        public String id;
        public String title;
        public String description;
        public String genre;
        public String author;
        public String imageUrl;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;
        /**
         * The open fetch, published so that cancel() on another thread can disconnect it and
         * unblock a read.
         */
        private volatile HttpURLConnection connection;

        /** Screen side. */
        public PlaylistBuilder(Context context) {
        }

        /** Manager side: expands the list with this id and title. */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Tracks are added at most once: a second call, or a call after cancel() or build(),
            // returns without any change.
            if (state != State.PENDING) {
                return this;
            }
            state = State.RUNNING;
            // files sets the count: shorter titles and descriptions arrays are padded with "", and
            // a missing type is read from null. The loop stops as soon as a fetch fails or a
            // cancel arrives.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                AudioItem.TrackType type = AudioItem.TrackType.fromString(i < trackTypes.length ? trackTypes[i] : null);
                if (type == AudioItem.TrackType.PLAYLIST) {
                    try {
                        expand(files[i], description);
                    } catch (IOException | RuntimeException e) {
                        // a cancel's disconnect from another thread can surface as either
                        if (state == State.RUNNING) {
                            // Only a failure that a cancel did not cause marks the builder FAILED;
                            // a cancelled run keeps CANCELLED and the items gathered so far.
                            e.printStackTrace();
                            state = State.FAILED;
                        }
                    }
                } else {
                    items.add(new AudioItem(title, description, files[i], type));
                }
            }
            // A run that got through ends DONE; FAILED and CANCELLED are kept.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        /** Fetches an .m3u list; each entry becomes a `remote` track (title from #EXTINF). */
        private void expand(String address, String description) throws IOException {
            URL base = new URL(address);
            HttpURLConnection conn = (HttpURLConnection) base.openConnection();
            // Published before the state check below. cancel() sets the state first and reads this
            // field afterwards, so a cancel that found no connection yet is still caught by that
            // check.
            connection = conn;
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                if (state != State.RUNNING) {
                    return;
                }
                // Only 200 is accepted; the code is read again for the message.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + address);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                try {
                    String line;
                    String entryTitle = null;
                    while (state == State.RUNNING && (line = reader.readLine()) != null) {
                        line = line.trim();
                        // "#EXTINF:123,Morning" gives the title "Morning" to the next address
                        // line; without a comma the title is null.
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            String uri = new URL(base, line).toString();
                            if (entryTitle == null || entryTitle.length() == 0) {
                                // Without a title, the last path segment names the track: "x.mp3"
                                // in that example.
                                entryTitle = uri.substring(uri.lastIndexOf('/') + 1);
                            }
                            items.add(new AudioItem(entryTitle, description, uri, AudioItem.TrackType.REMOTE));
                            // Cleared so that a title applies to one entry only; other # lines
                            // leave a pending title in place.
                            entryTitle = null;
                        }
                    }
                } finally {
                    reader.close();
                }
            } finally {
                // Cleared before the disconnect, so a later cancel() does not reach a connection
                // that is already closed.
                connection = null;
                conn.disconnect();
            }
        }

        /** The built list (with no tracks if none were added); null when a remote list failed. */
        public Playlist build() {
            // A cancelled builder still builds a list, holding the items added before the cancel.
            if (state == State.FAILED) {
                return null;
            }
            // Building without addTracks marks the builder DONE, so a later addTracks adds
            // nothing.
            if (state == State.PENDING) {
                state = State.DONE;
            }
            Playlist playlist = new Playlist(id, title, items);
            playlist.folder = ASSET_FOLDER;
            playlist.description = description;
            playlist.genre = genre;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            // Null modes fall back to the defaults, so the built list never holds a null mode.
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            return playlist;
        }

        /** May be called from another thread while addTracks runs; drops a running fetch. */
        public void cancel() {
            state = State.CANCELLED;
            // Read once into a local, because expand may clear the field between the check and the
            // call.
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }
    }

    /**
     * A screen's playlist file (JSON in the app's private files) with the time it was saved.
     * load() reads it, parse() builds the list, save() writes one.
     */
    public static class PlaylistFile {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Setting CANCELLED from another thread stops a running load or save at its next check.
         */
        public volatile State state = State.PENDING;
        /** Save time, ms since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject document;

        /** For loading. */
        public PlaylistFile() {
            this.playlist = null;
        }

        /** For saving. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its timestamp; FileNotFoundException when there is none. */
        public void load(Context context, String fileName) throws IOException {
            // A cancel made before the call skips all reading, and the state stays CANCELLED.
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            InputStream in = context.openFileInput(fileName);
            try {
                Reader reader = new InputStreamReader(in, "UTF-8");
                char[] buffer = new char[4096];
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    // A cancel during reading returns with no document, so a later parse() throws.
                    if (state == State.CANCELLED) {
                        return;
                    }
                    text.append(buffer, 0, n);
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } finally {
                in.close();
            }
            // The text must be JSON with a numeric "timestamp". Otherwise the load ends FAILED,
            // unless it was cancelled, and document stays null.
            try {
                JSONObject doc = new JSONObject(text.toString());
                timestamp = doc.getLong("timestamp");
                document = doc;
                finish(State.DONE);
            } catch (JSONException e) {
                e.printStackTrace();
                finish(State.FAILED);
            }
        }

        /** Builds the list that load() read. */
        public Playlist parse(Context context) throws IOException {
            // parse() works only after a load that reached the document step.
            if (document == null) {
                throw new IOException("no playlist document loaded");
            }
            try {
                // Each track needs a "uri"; its title, description and type may be absent.
                JSONArray tracks = document.getJSONArray("items");
                List<AudioItem> list = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.optString("title", ""), t.optString("description", ""),
                            t.getString("uri"), AudioItem.TrackType.fromString(t.optString("type", null)));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    list.add(item);
                }
                Playlist p = new Playlist(document.optString("id", null), document.optString("title", null), list);
                p.folder = document.optString("folder", null);
                p.description = document.optString("description", null);
                p.genre = document.optString("genre", null);
                p.author = document.optString("author", null);
                p.imageUrl = document.optString("imageUrl", null);
                // A mode or player-state name that is not an enum constant throws
                // IllegalArgumentException, which is reported as a bad document like the JSON
                // errors.
                p.repeatMode = RepeatMode.valueOf(document.optString("repeatMode", RepeatMode.OFF.name()));
                p.shuffleMode = ShuffleMode.valueOf(document.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                p.playerState = AudioService.PlaybackState.valueOf(
                        document.optString("playerState", AudioService.PlaybackState.Stopped.name()));
                // The index is restored as stored, or -1 when absent.
                p.setCurrentIndex(document.optInt("currentIndex", -1));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("bad playlist document", e);
            }
        }

        /** Writes the list with the current time; a cancel before the end leaves the old file. */
        public void save(Context context, String fileName) throws IOException {
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;
            String text;
            try {
                // The JSON is built before any file is opened, so a failure here leaves no
                // temporary file.
                text = toJson(playlist).toString();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("cannot write playlist", e);
            }
            File target = context.getFileStreamPath(fileName);
            // Writing to a ".tmp" file and renaming it keeps the old playlist whole until the new
            // text is fully written.
            File temp = new File(target.getPath() + ".tmp");
            Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
            try {
                writer.write(text);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } finally {
                writer.close();
            }
            // A cancel during writing deletes the temporary file and returns, leaving the old file
            // in place and the state CANCELLED.
            if (state == State.CANCELLED) {
                temp.delete();
                return;
            }
            if (!temp.renameTo(target)) {
                temp.delete();
                state = State.FAILED;
                throw new IOException("cannot write " + target);
            }
            finish(State.DONE);
        }

        private JSONObject toJson(Playlist p) throws JSONException {
            JSONObject doc = new JSONObject();
            // Sets this object's timestamp, so after save() it equals the value written.
            timestamp = System.currentTimeMillis();
            doc.put("timestamp", timestamp);
            // With org.json, putting a null value removes the key, so null fields are absent from
            // the file, and the optString(…, null) reads in parse() give null again.
            doc.put("id", p.id);
            doc.put("title", p.title);
            doc.put("folder", p.folder);
            doc.put("description", p.description);
            doc.put("genre", p.genre);
            doc.put("author", p.author);
            doc.put("imageUrl", p.imageUrl);
            doc.put("repeatMode", p.repeatMode.name());
            doc.put("shuffleMode", p.shuffleMode.name());
            doc.put("playerState", p.playerState.name());
            doc.put("currentIndex", p.getCurrentIndex());
            JSONArray tracks = new JSONArray();
            for (int i = 0; i < p.size(); i++) {
                AudioItem item = p.getItem(i);
                JSONObject t = new JSONObject();
                t.put("title", item.title);
                t.put("description", item.description);
                t.put("uri", item.uri);
                t.put("type", item.trackType.name());
                t.put("artist", item.artist);
                t.put("album", item.album);
                t.put("year", item.year);
                tracks.put(t);
            }
            doc.put("items", tracks);
            return doc;
        }

        /** Ends in the given state unless cancelled meanwhile. */
        private synchronized void finish(State end) {
            if (state != State.CANCELLED) {
                state = end;
            }
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }
}

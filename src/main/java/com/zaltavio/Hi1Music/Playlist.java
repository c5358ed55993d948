/*
 * Models a playlist as its track list, a play order and a current index, and moves through it with
 * next and previous. In SHUFFLE, order is a permutation of item indexes, and playPosition and
 * itemAt convert between an item index and its place in that order; otherwise the place and the
 * index are the same. Builder makes a playlist from resource arrays, and Expander does the same
 * while fetching the tracks of remote .pls and .m3u files. File saves a playlist as JSON, which
 * the File constructor reads back.
 */
package com.zaltavio.Hi1Music;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with its play modes and the track that is current. The order list
 * holds item indexes in the order a shuffled list plays them.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC, USER }

    /**
     * MANUAL: the user asked for the next track. COMPLETED: the current track ended.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * The assets folder that bundled tracks live in.
     */
    static final String DEFAULT_FOLDER = "audio";

    String id;
    int version;
    String name;
    String title;
    String description;
    String genre;
    String artwork;
    String category;
    String folder = DEFAULT_FOLDER;
    String ownerClassName;
    PlaylistSource source = PlaylistSource.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Used only while shuffleMode is SHUFFLE and it has one entry per item; otherwise the list
     * order plays.
     */
    List<Integer> order = new ArrayList<Integer>();
    AudioService.State state = AudioService.State.Stopped;
    /** -1 until a track is made current. */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Builds the playlist that a Playlist.File has loaded. The context and format are those of the
     * caller; the file holds all that the list needs.
     */
    Playlist(File file, Context context, byte format) {
        // Needs json to have been set by File.load.
        JSONObject json = file.json;
        // write leaves null fields out, because JSONObject.put with a null value removes the key,
        // so these null fallbacks bring them back as null.
        id = json.optString("id", null);
        version = json.optInt("version");
        name = json.optString("name", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        genre = json.optString("genre", null);
        artwork = json.optString("artwork", null);
        category = json.optString("category", null);
        folder = json.optString("folder", DEFAULT_FOLDER);
        ownerClassName = json.optString("ownerClassName", null);
        // valueOf throws IllegalArgumentException for a name that matches no constant.
        source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        JSONArray jsonItems = json.optJSONArray("items");
        for (int i = 0; jsonItems != null && i < jsonItems.length(); i++) {
            JSONObject o = jsonItems.optJSONObject(i);
            // A missing type reads as WEB; artist, album and year stay null when absent.
            AudioItem item = new AudioItem(o.optString("uri"), o.optString("title"), o.optString("description"),
                AudioItem.Type.valueOf(o.optString("type", AudioItem.Type.WEB.name())));
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.year = o.optString("year", null);
            items.add(item);
        }
        JSONArray jsonOrder = json.optJSONArray("order");
        for (int i = 0; jsonOrder != null && i < jsonOrder.length(); i++) {
            order.add(jsonOrder.optInt(i));
        }
        // A missing or wrongly sized order falls back to 0..n-1, even for a SHUFFLE list, with no
        // reshuffle; for example, a saved [2, 0] for three items becomes [0, 1, 2].
        if (order.size() != items.size()) {
            resetOrder();
        }
        // A missing key reads as 0, while a saved -1, meaning nothing was current, fails
        // isValidIndex and leaves the index at -1.
        setCurrentIndex(json.optInt("currentIndex"));
    }

    /**
     * Kept for callers that check it before comparing playlists field by field: comparing is
     * always possible.
     */
    static boolean compareEnabled() {
        return true;
    }

    /**
     * The setting playlist_expandable: whether the list goes through the playlist manager.
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    boolean isSamePlaylist(Playlist other) {
        // A playlist without an id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    int size() {
        // A null items list counts as empty, which keeps the index checks below in range.
        return (items == null) ? 0 : items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return (item == null) ? null : item.uri;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Out-of-range indexes are ignored, so currentIndex is only ever -1 or an index that was
        // valid when it was set.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(int index) {
        // False for -1, so nothing counts as current before a track is chosen.
        return isValidIndex(index) && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track in play order. A MANUAL move and ALL_TRACKS wrap round at the end,
     * ONE_TRACK stays on the track that COMPLETED, and OFF stops after the last: then -1 is
     * returned and the current track is left as it was. Otherwise the new current index.
     */
    int next(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        // Returns the current index unchanged, which is -1 if no track was current.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return currentIndex;
        }
        // With no current track, playPosition gives -1 (in SHUFFLE, indexOf misses too), so the
        // move starts at the first place in play order.
        int position = playPosition(currentIndex) + 1;
        if (position >= size()) {
            // Example: three tracks with the current one at the last place. COMPLETED with OFF
            // returns -1, while MANUAL, or COMPLETED with ALL_TRACKS, goes to place 0.
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = itemAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order, wrapping round at the start.
     */
    int previous() {
        if (size() == 0) {
            return -1;
        }
        // From no current track, -1 - 1 is below 0, so previous starts at the last place. Example:
        // in SHUFFLE with order [2, 0, 1] and current 0, the place is 1 - 1 = 0, which is item 2.
        int position = playPosition(currentIndex) - 1;
        currentIndex = itemAt(position < 0 ? size() - 1 : position);
        return currentIndex;
    }

    /**
     * Gives the list a new random play order.
     */
    void shuffle() {
        // Resetting first makes order a full permutation of the current items even if tracks were
        // added or removed since. shuffleMode is not changed, so the new order plays only in
        // SHUFFLE, and the current index keeps pointing at the same track.
        resetOrder();
        Collections.shuffle(order);
    }

    private void resetOrder() {
        order = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
    }

    private boolean usesOrder() {
        // Falls back to list order when order is out of step with items, so itemAt never reads
        // past the end of order.
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.size() == size();
    }

    private int playPosition(int index) {
        // Turns an item index into its place in play order; the result is -1 when the index is not
        // in order.
        return usesOrder() ? order.indexOf(index) : index;
    }

    private int itemAt(int position) {
        // Turns a place in play order into an item index; position must be within 0..size-1.
        return usesOrder() ? order.get(position) : position;
    }

    /**
     * Gathers a playlist's fields and tracks, then builds it.
     */
    public static class Builder {
        public enum Origin { RESOURCES, FILE, WEB }

        final Context context;
        String id;
        int version;
        String title;
        String description;
        String genre;
        String artwork;
        String ownerClassName;
        Origin origin = Origin.RESOURCES;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Adds one track per entry of the four arrays. A file starting with "/" is a path on the
         * radio server that the radio_server setting names.
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // files, titles, descriptions and types must all be non-null; the last three may be
            // shorter than files.
            for (int i = 0; i < files.length; i++) {
                items.add(createItem(files, titles, descriptions, types, i));
            }
            return this;
        }

        AudioItem createItem(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            // Example: "/live" becomes the radio_server string joined directly to "/live"; other
            // entries are kept as they are.
            String file = files[i].startsWith("/") ? context.getString(R.string.radio_server) + files[i] : files[i];
            // A missing title or description gets no text, and a missing type passes null to
            // AudioItem.Type.parse.
            return new AudioItem(file, (i < titles.length) ? titles[i] : "",
                (i < descriptions.length) ? descriptions[i] : "",
                AudioItem.Type.parse((i < types.length) ? types[i] : null));
        }

        public Playlist build() {
            // name and category stay null, folder stays DEFAULT_FOLDER, and no track is current
            // until a caller sets one.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.version = version;
            playlist.title = title;
            playlist.description = description;
            playlist.genre = genre;
            playlist.artwork = artwork;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A copy, so tracks added to the builder afterwards do not reach this playlist.
            playlist.items = new ArrayList<AudioItem>(items);
            // order is filled for every playlist and shuffled only in SHUFFLE, so switching to
            // SHUFFLE later plays list order until shuffle is called.
            playlist.resetOrder();
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist from the track arrays, expanding each remote playlist file (.pls or .m3u)
     * into the tracks it lists. It runs on the playlist manager's worker thread and can be
     * cancelled from another.
     */
    public static class Expander extends Builder {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * volatile because cancel is called from a thread other than the one running expand.
         */
        volatile State state = State.PENDING;

        public Expander(String id, int version) {
            // Takes the context ConnectivityUtils keeps, so ConnectivityUtils.init must have run
            // first.
            super(ConnectivityUtils.getContext());
            this.id = id;
            this.version = version;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A remote playlist that can't be fetched is left out.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // When cancelled before it began, no tracks are added and the state stays CANCELLED.
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            // Cancel is checked only between entries, so a fetch in progress runs to its end
            // before the loop stops.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = createItem(files, titles, descriptions, types, i);
                if (isRemotePlaylist(item)) {
                    try {
                        // A fetched playlist is replaced by its tracks at its own place in the
                        // list.
                        items.addAll(fetchTracks(item));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    items.add(item);
                }
            }
            // Leaves CANCELLED in place when a cancel came during the loop, so build then returns
            // null.
            if (!isCancelled()) {
                state = State.DONE;
            }
            return this;
        }

        /**
         * A cancelled expansion builds nothing.
         */
        @Override
        public Playlist build() {
            return isCancelled() ? null : super.build();
        }

        static boolean isRemotePlaylist(AudioItem item) {
            // Example: a uri ending in "list.M3U?x=1" is lower-cased and cut at the '?', which
            // leaves ".m3u" at the end.
            String path = item.uri.toLowerCase();
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            // A PLAYLIST type counts whatever the extension, but only for an item that isWebUrl
            // accepts.
            return item.isWebUrl() && (item.type == AudioItem.Type.PLAYLIST || path.endsWith(".pls") || path.endsWith(".m3u"));
        }

        /**
         * Reads a .pls (FileN= and TitleN= lines) or an .m3u (a path per line, a title from the
         * #EXTINF line before it). Paths are taken relative to the playlist's own URL.
         */
        static List<AudioItem> fetchTracks(AudioItem playlistItem) throws IOException {
            URL base = new URL(playlistItem.uri);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            // Allows ten seconds for connecting and for each read, so a stalled server ends in an
            // IOException that expand skips.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            List<String> uris = new ArrayList<String>();
            List<String> titles = new ArrayList<String>();
            try {
                // Any code but 200, including other 2xx codes, is treated as a failure.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + base);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String pendingTitle = null;
                // Lines are read as .m3u until a "[playlist]" line, then as .pls for the rest of
                // the file.
                boolean pls = false;
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    int equals = line.indexOf('=');
                    if (line.equalsIgnoreCase("[playlist]")) {
                        pls = true;
                    } else if (pls && line.regionMatches(true, 0, "File", 0, 4) && equals > 4) {
                        setAt(uris, Integer.parseInt(line.substring(4, equals).trim()) - 1, new URL(base, line.substring(equals + 1).trim()).toString());
                    } else if (pls && line.regionMatches(true, 0, "Title", 0, 5) && equals > 5) {
                        setAt(titles, Integer.parseInt(line.substring(5, equals).trim()) - 1, line.substring(equals + 1).trim());
                    } else if (!pls && line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The title is the text after the first comma, so "#EXTINF:123,Some Song"
                        // gives "Some Song"; it applies only to the next path line.
                        pendingTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                        // titles grows along with uris, so a title and its path share an index.
                        titles.add(pendingTitle);
                        uris.add(new URL(base, line).toString());
                        // Cleared so that a title is not carried over to a later path that has no
                        // #EXTINF of its own.
                        pendingTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            for (int i = 0; i < uris.size(); i++) {
                String uri = uris.get(i);
                // Slots a .pls never filled are skipped, such as the second one when only File1
                // and File3 appear.
                if (uri == null) {
                    continue;
                }
                String title = (i < titles.size()) ? titles.get(i) : null;
                if (title == null || title.length() == 0) {
                    // Falls back to the last path segment, so ".../music/track.mp3" is titled
                    // "track.mp3".
                    title = uri.substring(uri.lastIndexOf('/') + 1);
                }
                // Each track's description is the title of the playlist entry it came from.
                tracks.add(new AudioItem(uri, title, playlistItem.title, AudioItem.Type.WEB));
            }
            return tracks;
        }

        private static void setAt(List<String> list, int index, String value) {
            // Pads with nulls so that .pls entries can be numbered in any order or with gaps.
            while (list.size() <= index) {
                list.add(null);
            }
            list.set(index, value);
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files, with the time it was saved.
     */
    public static class File {
        public enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that a CANCELLED state set from another thread is seen by the read loop.
         */
        volatile State state = State.IDLE;
        /**
         * Set only by load, from the saved JSON; write does not update it.
         */
        long timestamp;
        JSONObject json;
        private final Playlist playlist;

        public File() {
            // For loading only, because write reads the playlist's fields and needs the other
            // constructor.
            playlist = null;
        }

        public File(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when no such file was saved. A file that is not a saved
         * playlist leaves the state FAILED.
         */
        void load(Context context, String fileName) throws IOException {
            state = State.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in;
            try {
                in = context.openFileInput(fileName);
            } catch (FileNotFoundException e) {
                state = State.FAILED;
                // Rethrown after FAILED is set, so the caller learns the file is missing and the
                // state records it too.
                throw e;
            }
            try {
                byte[] buffer = new byte[8192];
                // Reads the whole file into memory and stops early once the state turns CANCELLED.
                for (int n = in.read(buffer); n > 0 && !isCancelled(); n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // A cancelled load parses nothing and leaves the state CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws when timestamp is missing, so JSON without it also ends as
                // FAILED.
                timestamp = json.getLong("timestamp");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        void write(DataOutputStream out) throws IOException {
            try {
                JSONObject o = new JSONObject();
                // The save time goes only into the JSON; load reads it back into timestamp.
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("version", playlist.version);
                o.put("name", playlist.name);
                o.put("title", playlist.title);
                o.put("description", playlist.description);
                o.put("genre", playlist.genre);
                o.put("artwork", playlist.artwork);
                o.put("category", playlist.category);
                o.put("folder", playlist.folder);
                o.put("ownerClassName", playlist.ownerClassName);
                o.put("source", playlist.source.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                // -1 is written when no track is current, and the Playlist constructor turns it
                // back into -1.
                o.put("currentIndex", playlist.currentIndex);
                JSONArray jsonItems = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // A null artist, album or year is left out of the object and read back as
                    // null.
                    jsonItems.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                o.put("items", jsonItems);
                o.put("order", new JSONArray(playlist.order));
                // Only the JSON bytes are written, with no length or terminator. The stream is
                // neither flushed nor closed here, because the caller owns it, and load expects
                // the file to hold just this one object.
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapped so callers handle a single IOException type for any failed save.
                throw new IOException(e);
            }
        }
    }
}

/*
 * Tracks each cached track by its source uri: its file path, cached flag, state, progress and
 * custom flag. Setters create an item on first use. setState reports changes to statusListener.
 * Replacing a path deletes the old file once no item refers to it, and reports the deletion to
 * deleteListener. read and write turn the whole map into a JSON array in the app's private files
 * and back, and merge folds a second map in.
 */
package com.zaltavio.Hi1Music;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items by the uri they are kept under. The cache service changes it on the main
 * thread while the saver writes it on its worker thread, so the items sit in a concurrent map. It
 * is stored in the app's files as a JSON array of items.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String filename, String path, boolean success);
    }

    /**
     * A shared map without a delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    DeleteListener deleteListener;
    StatusListener statusListener;
    /**
     * Keyed by the item's uri; every item that obtain or read adds is stored under its own uri.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) { this.deleteListener = deleteListener; }

    private CacheItem find(String uri) {
        // ConcurrentHashMap rejects null keys, so a null uri is answered here instead of being
        // passed to get.
        return (uri == null) ? null : items.get(uri);
    }

    /**
     * The item kept under the uri, added with state NONE if there is none yet. Null for a null uri.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = find(uri);
        if ((item == null) && (uri != null)) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    boolean isCached(String uri) {
        CacheItem item = find(uri);
        // An unknown uri counts as not cached.
        return (item != null) && item.cached;
    }

    boolean contains(String uri) { return find(uri) != null; }

    CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        // Unknown uris get CacheItem.empty() instead of null, so callers such as getState and
        // getPath can read fields directly.
        return (item != null) ? item : CacheItem.empty();
    }

    CacheItem.CacheItemState getState(String uri) { return getItem(uri).state; }

    /**
     * The status listener is told only when the state really changes. An item set to NONE is no
     * longer cached.
     */
    void setState(String uri, CacheItem.CacheItemState state) {
        CacheItem item = obtain(uri);
        // obtain runs first, so even a call that changes nothing leaves an item for the uri in the
        // map.
        if ((item == null) || (item.state == state)) { return; }
        item.state = state;
        if (state == CacheItem.CacheItemState.NONE) { item.cached = false; }
        if (statusListener != null) { statusListener.onStatusChanged(uri, state); }
    }

    String getPath(String uri) { return getItem(uri).path; }

    void setPath(String uri, String path) {
        CacheItem item = obtain(uri);
        if (item != null) { replacePath(item, path); }
    }

    /**
     * A file that no item refers to any more is deleted, and the delete listener is told.
     */
    private void replacePath(CacheItem item, String path) {
        final String oldPath = item.path;
        // A null path is stored as "", which the rest of the class treats as no path.
        item.path = (path == null) ? "" : path;
        // Nothing is deleted when there was no old path, when the path did not change, or when the
        // old file is already gone.
        if ((oldPath.length() == 0) || oldPath.equals(item.path) || !new File(oldPath).exists()) { return; }
        for (CacheItem other : items.values()) {
            // Another item still points at the file, so it stays.
            if (oldPath.equals(other.path)) { return; }
        }
        // Captured for the callback, which runs after the deletion finishes.
        final String uri = item.uri;
        // The file is deleted by FileDeleteTask and success is reported later through the lambda;
        // a null deleteListener means the result is dropped.
        new FileDeleteTask(success -> {
            if (deleteListener != null) { deleteListener.onDeleted(uri, oldPath, success); }
        }).execute(oldPath);
    }

    /**
     * A file in getDirectory() named after the uri's last segment. A name that another uri's file
     * already has gets the uri's hash in front.
     */
    String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // Characters outside letters, digits, dot, underscore and hyphen become "_", so a last
        // segment "my song.mp3" gives "my_song.mp3"; a uri with no last segment gives "track".
        name = ((name == null) || name.isEmpty()) ? "track" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        String path = new File(getDirectory(), name).getPath();
        for (CacheItem item : items.values()) {
            // Only a clash with a different uri counts, so a uri asking again for its own path
            // gets the same name back.
            if (path.equals(item.path) && !uri.equals(item.uri)) {
                // The prefixed name is not checked again for a clash.
                return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
            }
        }
        return path;
    }

    String getDirectory() {
        // A "Hi1Music" folder inside the shared public Music directory, not the app's private
        // storage.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Hi1Music").getPath();
    }

    void setCached(String uri, boolean cached) {
        CacheItem item = obtain(uri);
        if (item != null) { item.cached = cached; }
    }

    void setProgress(String uri, int progress) {
        CacheItem item = obtain(uri);
        if (item != null) { item.progress = progress; }
    }

    /**
     * Takes in the other map's items: theirs win, except that an item of theirs without a path
     * keeps this one's path and cached flag.
     */
    void merge(AudioCacheMap other) {
        // Merging a map into itself is skipped.
        if ((other == null) || (other == this)) { return; }
        for (CacheItem theirs : other.items.values()) {
            CacheItem item = obtain(theirs.uri);
            // An empty path from the other map keeps this item's file and cached flag, so a record
            // without a download does not wipe a local copy.
            if (theirs.path.length() > 0) {
                replacePath(item, theirs.path);
                item.cached = theirs.cached;
            }
            item.progress = theirs.progress;
            item.custom = theirs.custom;
            // The state goes last and through setState, so the status listener is told only if it
            // changed, and a NONE state clears the cached flag that was just copied.
            setState(theirs.uri, theirs.state);
        }
    }

    /**
     * Writes the items to the app's file of that name.
     */
    void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                // Each item becomes one JSON object; read expects exactly these key names, and the
                // state is stored by its enum name.
                array.put(new JSONObject().put("uri", item.uri).put("path", item.path).put("cached", item.cached)
                    .put("state", item.state.name()).put("progress", item.progress).put("custom", item.custom));
            }
        } catch (JSONException e) {
            // JSON failures are turned into IOException so callers handle a single exception type.
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier file of that name.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map that write stored. A missing file throws FileNotFoundException; a damaged one
     * IOException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
            // Lines are joined without their line breaks, which is harmless for JSON that write
            // produced on a single line.
            for (String line; (line = reader.readLine()) != null; ) { text.append(line); }
        }
        AudioCacheMap cache = new AudioCacheMap(null);
        try {
            JSONArray array = new JSONArray(text.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // uri and state must be present, while path, cached, progress and custom fall back
                // to empty, false, 0 and false.
                CacheItem item = new CacheItem(object.getString("uri"));
                item.path = object.optString("path");
                item.cached = object.optBoolean("cached");
                // A state name that is not an enum constant throws IllegalArgumentException, which
                // is reported as a damaged file.
                item.state = CacheItem.CacheItemState.valueOf(object.getString("state"));
                item.progress = object.optInt("progress");
                item.custom = object.optBoolean("custom");
                // Items go straight into the map, bypassing obtain and setState, so neither
                // listener hears about loaded items.
                cache.items.put(item.uri, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return cache;
    }
}

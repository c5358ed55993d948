package com.zaltavio.Hi1Music;

// Smallest form that compiles; the audio cache issue writes it.
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String filename, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    DeleteListener deleteListener;
    StatusListener statusListener;

    AudioCacheMap(DeleteListener deleteListener) { this.deleteListener = deleteListener; }

    boolean isCached(String uri) { return false; }
    boolean contains(String uri) { return false; }
    CacheItem getItem(String uri) { return CacheItem.empty(); }
    CacheItem.CacheItemState getState(String uri) { return CacheItem.CacheItemState.NONE; }
    void setState(String uri, CacheItem.CacheItemState state) { }
    String getPath(String uri) { return ""; }
    void setPath(String uri, String path) { }
    String createPath(String uri) { return ""; }
    String getDirectory() { return ""; }
    void setCached(String uri, boolean cached) { }
    void setProgress(String uri, int progress) { }
    void merge(AudioCacheMap other) { }
}

/*
 * Holds what the audio cache tracks for one uri: the file it was saved to, whether it is cached,
 * its state and its download progress.
 */
package com.zaltavio.Hi1Music;

/**
 * One track the audio cache knows of: the uri it is kept under, where its downloaded file is, and
 * its state. fileName is the key the item is kept under, which is how callers look its path up.
 */
public class CacheItem {
    public enum CacheItemState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem("");
    String uri;
    String fileName;
    String path = "";
    boolean cached;
    CacheItemState state = CacheItemState.NONE;
    int progress;
    /** Added by the audio service for a file rather than downloaded by the cache. */
    boolean custom;

    CacheItem(String uri) {
        this.uri = uri;
        // Until it is changed, the key and the uri are the same string.
        this.fileName = uri;
    }

    /**
     * Stands in for an item the cache does not hold. It is shared, so callers only read it.
     */
    static CacheItem empty() { return EMPTY; }
}

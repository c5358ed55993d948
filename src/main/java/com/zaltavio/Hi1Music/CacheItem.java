package com.zaltavio.Hi1Music;

// Smallest form that compiles; the audio cache issue writes it.
public class CacheItem {
    public enum CacheItemState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();
    String uri;
    String fileName;
    String path;
    boolean cached;
    CacheItemState state = CacheItemState.NONE;
    int progress;
    boolean custom;

    static CacheItem empty() { return EMPTY; }
}

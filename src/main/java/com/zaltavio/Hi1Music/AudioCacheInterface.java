/*
 * Lists the cache operations that screens call. Tracks are named by uri for downloads and queries,
 * and by key or filename elsewhere.
 */
package com.zaltavio.Hi1Music;

import android.app.PendingIntent;

/**
 * What a screen asks of the audio cache: downloads, deletions and the state of cached tracks.
 */
public interface AudioCacheInterface {
    boolean download(String uri);

    /**
     * autoplayIntent goes with the request so the track can start once the download is done when
     * autoplay is true.
     */
    boolean queueDownload(String uri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent);

    boolean delete(String filename);

    boolean isCached(String uri);

    boolean isDownloaded(String uri);

    CacheItem getItem(String filename);

    String getFilePath(String filename);

    void setCached(String key, boolean cached);

    void setItemState(String key, CacheItem.CacheItemState state);

    void setProgress(String key, int progress);
}

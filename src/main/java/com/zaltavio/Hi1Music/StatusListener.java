/*
 * Callback that takes a cache file's name and its new CacheItemState.
 */
package com.zaltavio.Hi1Music;

/**
 * Told of each change of a cache item's state.
 */
public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.CacheItemState state);
}

/*
 * Loads a stored cache map on the service's worker thread. It reads the file, publishes the map
 * through AudioCacheService.registerCache unless the service was destroyed meanwhile, and reports
 * the outcome as a local broadcast. The broadcast's action carries the result as its suffix.
 */
package com.zaltavio.Hi1Music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers the map under that name and answers LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED (stopped before it registered the map), with FILENAME and
 * MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set on the main thread by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zaltavio.Hi1Music.extra.FILENAME");
        String result;
        try {
            AudioCacheMap cache = AudioCacheMap.read(this, filename);
            // Checked after the read, so a loader destroyed during a long read registers nothing.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to be
            // told apart from a damaged file.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // For example, a successful load sends the action
        // "com.zaltavio.Hi1Music.AudioCacheLoader.broadcast.LOADED".
        Intent localIntent = new Intent("com.zaltavio.Hi1Music.AudioCacheLoader.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.zaltavio.Hi1Music.extra.FILENAME", filename);
        // An intent without MERGE_AND_DELETE is answered with false.
        localIntent.putExtra("com.zaltavio.Hi1Music.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.zaltavio.Hi1Music.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}

/*
 * Updates a cache file that may not be loaded, on a worker thread in the foreground. It marks the
 * key as downloaded in the registered map of that name, else in the map read from the file, else
 * in a new empty map. It then writes the map back and broadcasts the result along with the
 * autoplay details of the original request.
 */
package com.zaltavio.Hi1Music;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: on SET_DOWNLOADED
 * it marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the registered map of
 * that name if there is one, else the file's) and writes that file. It answers SAVED with KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR or CANCELLED with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * It is started with startForegroundService, so it goes to the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (!"com.zaltavio.Hi1Music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) { return; }
        String filename = intent.getStringExtra("com.zaltavio.Hi1Music.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zaltavio.Hi1Music.extra.KEY");
        String path = intent.getStringExtra("com.zaltavio.Hi1Music.extra.PATH");
        String result = "CANCELLED";
        try {
            // A registered map is changed in place, so its holder sees the update right away as
            // well as on disk.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts a new map, and the write below creates the file.
                    cache = new AudioCacheMap(null);
                }
            }
            // Once cancelled, nothing is changed or written and the answer is CANCELLED.
            if (!cancelled) {
                // setPath comes first; if the key had a different file that no other item uses,
                // that file is deleted in the background.
                cache.setPath(key, path);
                cache.setCached(key, true);
                // setState with DOWNLOADED leaves the cached flag set on the line above, since
                // only NONE clears it.
                cache.setState(key, CacheItem.CacheItemState.DOWNLOADED);
                cache.write(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            // A damaged file, which read reports as IOException, or a failed write ends here.
            result = "ERROR";
        }
        Intent localIntent = new Intent("com.zaltavio.Hi1Music.AudioCacheUpdater.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.zaltavio.Hi1Music.extra.KEY", key);
        // PATH and the autoplay extras go out with every result, not just SAVED; a missing
        // AUTOPLAY is sent as false.
        localIntent.putExtra("com.zaltavio.Hi1Music.extra.PATH", path);
        localIntent.putExtra("com.zaltavio.Hi1Music.extra.AUTOPLAY", intent.getBooleanExtra("com.zaltavio.Hi1Music.extra.AUTOPLAY", false));
        Parcelable autoplayIntent = intent.getParcelableExtra("com.zaltavio.Hi1Music.extra.AUTOPLAY_INTENT");
        // The autoplay intent is copied only when the request had one, so receivers can tell its
        // absence from null.
        if (autoplayIntent != null) {
            localIntent.putExtra("com.zaltavio.Hi1Music.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}

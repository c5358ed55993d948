/*
 * Persists the registered cache map on a worker thread while running as a foreground service. It
 * looks up the map by filename through AudioCacheService.getCache, writes it with
 * AudioCacheMap.write and reports the outcome as a local broadcast. foregroundNotification also
 * serves AudioCacheUpdater, so both use one channel and one notification id.
 */
package com.zaltavio.Hi1Music;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to the app's file of that
 * name, and answers SAVED, ERROR or CANCELLED with FILENAME. A map no longer registered, or a
 * saver stopped before it wrote, gives CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Written by onDestroy on the main thread and read by the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * It is started with startForegroundService, so it goes to the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground soon after
        // starting or the system stops the app, so it is done before the work is queued.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zaltavio.Hi1Music.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Stays CANCELLED unless a write is attempted.
        String result = "CANCELLED";
        // The cancel flag is checked before writing; a write that has already begun runs to its
        // end.
        if ((cache != null) && !cancelled) {
            try {
                cache.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The outcome is the action's suffix, for example "...AudioCacheSaver.broadcast.SAVED".
        Intent localIntent = new Intent("com.zaltavio.Hi1Music.AudioCacheSaver.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.zaltavio.Hi1Music.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    /**
     * The notification of a cache service in the foreground, on the "audio_cache" channel that
     * AudioCacheService also posts to; the channel is made if it is missing.
     */
    static Notification foregroundNotification(Service service) {
        String title = service.getString(R.string.audio_manager_notification_channel);
        // Notification channels exist only from Android O, and earlier versions ignore the channel
        // id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            // The channel is made only when absent, since both cache services call this each time
            // they start.
            if (manager.getNotificationChannel("audio_cache") == null) {
                manager.createNotificationChannel(new NotificationChannel("audio_cache", title, NotificationManager.IMPORTANCE_LOW));
            }
        }
        // IMPORTANCE_LOW on the channel keeps the notification silent.
        return new NotificationCompat.Builder(service, "audio_cache")
            .setContentTitle(title)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setShowWhen(false)
            .build();
    }
}

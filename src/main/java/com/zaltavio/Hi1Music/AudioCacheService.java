/*
 * Keeps a map of downloaded audio items for the selected cache file, starts downloads through
 * FileDownloader, and has AudioCacheLoader and AudioCacheSaver read and write those maps,
 * reporting every change as a local broadcast. A static registry links each cache filename to its
 * map object, so getCache can return it by name. The instance state shared by the methods is the
 * selected map with its currentFilename, the pending URI set, and the active-download count that
 * keeps the foreground notification alive. The loadingFilename and savingFilename guards stop a
 * second load or save of the same file while one runs. Receivers registered in onCreate drive
 * these transitions, and downloads that finish for another cache file go to AudioCacheUpdater,
 * whose result broadcasts finish the count. When the last download ends, or the service is
 * destroyed, the lastChangeTime and lastSaveTime stamps decide whether the map is saved.
 */
package com.zaltavio.Hi1Music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
 implements AudioCacheInterface {
  /**
   * Static registry of filename to map, created on the first registerCache call; being static, its
   * maps stay reachable after this service instance is destroyed.
   */
  static private Map<String, AudioCacheMap> cacheMap;

  /**
   * Incremented each time queueDownload actually starts a download and decremented when a counted
   * download finishes, is cancelled or fails; at zero the map is saved if needed and the
   * foreground notification is removed.
   */
  private int activeDownloads;

  LocalBroadcastManager broadcaster;
  /**
   * lastChangeTime is stamped by the status listener and by completed loads, and lastSaveTime only
   * by a successful save of savingFilename; their order alone decides hasUnsavedChanges.
   */
  private long lastChangeTime, lastSaveTime;

  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Name of the file whose load is running, or empty; load() ignores a request for this same name,
   * and the loader receiver clears it on the matching outcome.
   */
  private String loadingFilename;

  private NotificationManager notificationManager;
  /**
   * URIs of downloads this service is waiting on; created lazily and reset to null whenever it
   * empties, so null means nothing is pending.
   */
  private Set<String> pendingDownloads;

  private AudioCacheSaverReceiver saverReceiver;
  /**
   * Name of the file whose save is running, or empty; startSave drops a second request for the
   * same name until the saver reports SAVED, CANCELLED or ERROR.
   */
  private String savingFilename;

  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Ignores a null or empty filename; a null cache removes the entry instead of storing it, so
   * registerCache("a", null) unregisters "a".
   */
  public static void registerCache(String filename, AudioCacheMap cache) {
    if ((filename == null) || (filename.length() <= 0)) { return; }
    if (cacheMap == null) { cacheMap = new ConcurrentHashMap<>(); }
    if (cacheMap == null) { return; }
    if (cache != null) { cacheMap.put(filename, cache); } 
    else { cacheMap.remove(filename); }
  }
  /**
   * Reads the boolean "notfound_" plus filename from the private "AudioCacheService" preferences,
   * defaulting to false; an empty name returns false, and the filename must not be null because
   * length() is called first.
   */
  static boolean isMarkedNotFound(Context context, String filename) {
    if (filename.length() <= 0) { return false; }
    boolean notFound = false;
    SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
    if (sp != null) { notFound = sp.getBoolean("notfound_" + filename, false); }
    return notFound;
  }
  /**
   * Name of the cache file the selected map belongs to; it is the fallback for SAVE_CACHE and
   * LOAD_CACHE and is stamped on each download request so later broadcasts can be matched to this
   * map.
   */
  String currentFilename = "";

  /**
   * Given to each map this service creates or selects; a successful delete broadcasts DELETED, a
   * failed one an ERROR whose localized message names the path.
   */
  private AudioCacheMap.DeleteListener deleteCallback = (filename, path, success) -> {
    if (success) { broadcastDeleted(filename, path); } 
    else { broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path)); }
  };
  /**
   * The selected map; selectCache and a merging load replace it, and onDestroy sets it to null,
   * after which the public queries return false, empty or CacheItem.empty().
   */
  AudioCacheMap cache = new AudioCacheMap(deleteCallback);
  private NotificationCompat.Builder notificationBuilder;
  /**
   * A file whose load waits for the running save; each saver outcome starts it with load() and
   * clears it, and load() also clears it when it starts that file directly.
   */
  private String queuedFilename = "";
  /**
   * Receives every status change after the local broadcast, when it is set.
   */
  private StatusListener externalListener;
  //Interface for callback
  private StatusListener statusListener = (fileName, state) -> {
    // Every item status change counts as an unsaved change, so the next saveIfChanged writes the
    // map; the state travels as its enum name in the STATUS extra.
    lastChangeTime = System.currentTimeMillis();
    Intent localIntent = new Intent();
    localIntent.setAction("com.zaltavio.Hi1Music.AudioCache.broadcast.STATUS_CHANGE");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.zaltavio.Hi1Music.extra.STATUS", state.name());
    localIntent.putExtra("com.zaltavio.Hi1Music.extra.FILE", fileName);
    broadcaster.sendBroadcast(localIntent);
    if (null != externalListener) { externalListener.onStatusChanged(fileName, state); }
  };

  /**
   * Called when the active-download count reaches zero and from onDestroy; with no change since
   * the last successful save it does nothing.
   */
  private void saveIfChanged() { //Save the current cache when it changes
    if (hasUnsavedChanges()) {
      startSave(currentFilename, cache);
    }
  }
  /**
   * The saver intent carries only the filename, so the map is put in the static registry first,
   * where getCache can find it under that name; a null or empty name, a null map, or a save
   * already running for that name ends here without starting anything.
   */
  private void startSave(String filename, AudioCacheMap cache) {
    if ((filename == null) || (filename.length() <= 0)) {
      return;
    }
    if ((cache != null) && !filename.equals(savingFilename)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      AudioCacheService.registerCache(filename, cache);
      intent.putExtra("com.zaltavio.Hi1Music.extra.FILENAME", filename);
      savingFilename = filename;
      ContextCompat.startForegroundService(this, intent);
    }
  }
  /**
   * Returns null for a null or empty name and before any map has been registered.
   */
  public static AudioCacheMap getCache(String filename) {
    if ((filename == null) || (filename.length() <= 0)) { return null; }
    return (cacheMap==null) ? null : cacheMap.get(filename);
  }
  /**
   * Sets the not-found flag read by isMarkedNotFound; apply() writes the change in the background.
   */
  private static void markNotFound(Context context, String filename) {
    if ((filename == null) || (filename.length() <= 0)) { return; }
    SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
    if (sp == null) { return; }
    SharedPreferences.Editor editor = sp.edit();
    if (editor == null) { return; }
    editor.putBoolean("notfound_" + filename, true);
    editor.apply();
  }
  /**
   * Example: a change stamped at 5000 ms and a save at 4000 ms gives true; at service start both
   * are 0, which gives false.
   */
  private boolean hasUnsavedChanges() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Built once and reused, so progress updates change the same notification; the "audio_cache"
   * channel id must match the channel that onCreate creates on Android O and later.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (null == notificationBuilder) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }
  /**
   * Being a set, adding a URI that is already tracked has no effect.
   */
  private void trackDownload(String fromUri) {
    if (null == pendingDownloads) { pendingDownloads = new ArraySet<>(); }
    pendingDownloads.add(fromUri);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Bound clients get this instance through the ServiceBinder and call its public methods
    // directly.
    ServiceBinder<AudioCacheService> binder = new ServiceBinder<>(this);
    return binder;
  }
  /**
   * Creates the notification channel, prepares the selected map, and registers the four receivers,
   * each only when its field is still null.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    IntentFilter filter;
    broadcaster = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    // On Android O and later a notification must name an existing channel, so the low-importance
    // "audio_cache" channel, without badge, lights or vibration, is created before any
    // startForeground.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = getString(R.string.audio_manager_notification_channel);
      NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // The field initializer already made a map, so this replaces it only when it is null or the
    // EMPTY sentinel; attaching the status listener is what lets item changes mark the map
    // unsaved.
    if ((cache==null) || (cache==AudioCacheMap.EMPTY)) { cache = new AudioCacheMap(deleteCallback); }
    cache.statusListener = statusListener;
    if (null == downloaderReceiver) {
      filter = new IntentFilter("com.zaltavio.Hi1Music.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.zaltavio.Hi1Music.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.zaltavio.Hi1Music.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.zaltavio.Hi1Music.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.zaltavio.Hi1Music.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (null != downloaderReceiver) {
        broadcaster.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (null == saverReceiver) {
      filter = new IntentFilter("com.zaltavio.Hi1Music.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.zaltavio.Hi1Music.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.zaltavio.Hi1Music.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (null != saverReceiver) {
        broadcaster.registerReceiver(saverReceiver, filter);
        // A fresh receiver starts with no save running, so the first startSave is not blocked.
        savingFilename = "";
      }
    }
    if (null == loaderReceiver) {
      filter = new IntentFilter("com.zaltavio.Hi1Music.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.zaltavio.Hi1Music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.zaltavio.Hi1Music.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.zaltavio.Hi1Music.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (null != loaderReceiver) {
        broadcaster.registerReceiver(loaderReceiver, filter);
        loadingFilename = "";
      }
    }
    if (null == updaterReceiver) {
      filter = new IntentFilter("com.zaltavio.Hi1Music.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.zaltavio.Hi1Music.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.zaltavio.Hi1Music.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (null != updaterReceiver) {
        broadcaster.registerReceiver(updaterReceiver, filter);
      }
    }
  }
  /**
   * Unregisters the receivers, saves pending changes, detaches the listeners that point at this
   * service, and drops the selected map.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      broadcaster.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcaster.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      broadcaster.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      broadcaster.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Runs before cache is set to null, because saveIfChanged hands the selected map to startSave.
    saveIfChanged();
    // The maps, the current one and those selected before it, can stay reachable through the
    // static registry, so their callbacks are detached from this destroyed service.
    if (cache != null) {
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    if (cacheMap != null) {
      for (AudioCacheMap registered : cacheMap.values()) {
        if (registered.statusListener == statusListener) { registered.statusListener = null; }
        if (registered.deleteListener == deleteCallback) { registered.deleteListener = null; }
      }
    }
    cache = null;
    super.onDestroy();
  }
  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }
  /**
   * The intent must carry an action, since getAction() is compared without a null check; START and
   * SET_ITEM change nothing here.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals("com.zaltavio.Hi1Music.AudioCache.action.START")) {
    } else if (action.equals("com.zaltavio.Hi1Music.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.zaltavio.Hi1Music.extra.FILENAME");
      // An empty or missing FILENAME falls back to the file of the selected map, if one is set.
      if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
        filename = currentFilename;
      }
      // With ONLY_IF_CHANGED, the save is skipped when no change is newer than the last successful
      // save.
      boolean onlyIfChanged = intent.getBooleanExtra("com.zaltavio.Hi1Music.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfChanged || hasUnsavedChanges()) { save(filename); }
    } else if (action.equals("com.zaltavio.Hi1Music.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.zaltavio.Hi1Music.extra.FILENAME");
      if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
        filename = currentFilename;
      }
      load(filename);
    } else if (action.equals("com.zaltavio.Hi1Music.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.zaltavio.Hi1Music.AudioCache.action.DOWNLOAD")) {
      String uri = intent.getStringExtra("com.zaltavio.Hi1Music.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.zaltavio.Hi1Music.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.zaltavio.Hi1Music.extra.AUTOPLAY", false);
      PendingIntent pendingIntent = intent.getParcelableExtra("com.zaltavio.Hi1Music.extra.AUTOPLAY_INTENT");
      queueDownload(uri, overwrite, autoplay, pendingIntent);
    } else if (action.equals("com.zaltavio.Hi1Music.AudioCache.action.DELETE")) {
      String uri = intent.getStringExtra("com.zaltavio.Hi1Music.extra.FROM_URI");
      delete(uri);
    }
    // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
    // start requests are still pending.
    return START_NOT_STICKY;
  }
  @Override
  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }
  /**
   * Returning true makes the system call onRebind rather than onBind when clients bind again.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    // All clients have unbound with unbindService()
    return true;
  }

  /**
   * Queues without overwriting, without autoplay and without an autoplay intent.
   */
  public final boolean download(String uri) {
    return queueDownload(uri, false, false, null);
  }
  /**
   * Returns true when the URI is already pending, when it is cached and its file exists (marked
   * READY and announced as ALREADY_IN_CACHE), or when a download is started. It returns false with
   * no map, an empty URI, or no connection.
   */
  public final boolean queueDownload(String uri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent) {
    if (isPending(uri)) { return true; } // Already pending, do nothing
    if ((cache != null) && (uri != null) && (uri.length() > 0)) {
      // A URI marked cached whose file is gone from disk falls through and is downloaded again.
      if (!overwriteExisting && cache.isCached(uri)) {
        String path = cache.getPath(uri);
        File file = new File(path);
        if (file.exists()) {
          cache.setState(uri, CacheItem.CacheItemState.READY);
          Intent localIntent = new Intent();
          localIntent.setAction("com.zaltavio.Hi1Music.AudioCache.broadcast.ALREADY_IN_CACHE");
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          localIntent.putExtra("com.zaltavio.Hi1Music.extra.FROM_URI", uri);
          localIntent.putExtra("com.zaltavio.Hi1Music.extra.TO_PATH", path);
          broadcaster.sendBroadcast(localIntent);
          return true;
        }
      }
      if (ConnectivityUtils.isConnected()) {
        // Counted and shown only when a download starts, so a refused one leaves no count or
        // notification behind.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The count and the foreground notification are tied together: each started download adds
        // one, and the notification goes away when the count falls back to zero.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        cache.setState(uri, CacheItem.CacheItemState.QUEUED);
        // Make sure the audio directory exists
        File dir = new File(cache.getDirectory());
        dir.mkdirs();
        // The target path is stored in the map before the downloader starts, and the intent reads
        // it back from there.
        String filePath = cache.createPath(uri);
        cache.setPath(uri, filePath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.zaltavio.Hi1Music.extra.FROM_URI", uri);
        intent.putExtra("com.zaltavio.Hi1Music.extra.TO_PATH", cache.getPath(uri));
        // Asks the downloader for audio and lists text/html as an unacceptable response type.
        intent.putExtra("com.zaltavio.Hi1Music.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.zaltavio.Hi1Music.extra.AUTOPLAY", autoplay);
        // Stamps the file that is current now, so the receiver can tell whether a later broadcast
        // belongs to the map selected at that time.
        intent.putExtra("com.zaltavio.Hi1Music.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.zaltavio.Hi1Music.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
          intent.putExtra("com.zaltavio.Hi1Music.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.zaltavio.Hi1Music.extra.OVERWRITE", false);
        ArrayList<String> strings = new ArrayList<>();
        strings.add("text/html");
        intent.putStringArrayListExtra("com.zaltavio.Hi1Music.extra.UNACCEPTABLE_MIME_TYPES", strings);
        startService(intent);
        // Tracked only after the download starts, so isPending blocks repeat requests for this URI
        // until it finishes, is cancelled or fails.
        trackDownload(uri);
        return true;
      }
    }
    return false;
  }
  /**
   * Uses the map's cached flag; isDownloaded below only checks that the map has an entry for the
   * URI.
   */
  public final boolean isCached(String uri) {
    return (cache != null) && cache.isCached(uri);
  }
  public final boolean isDownloaded(String uri) {
    return (cache != null) && cache.contains(uri);
  }

  /**
   * False when nothing is pending or the URI is null.
   */
  final boolean isPending(String uri) {
    return (pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri);
  }
  /**
   * An unregistered name gets a new map, registered at once, and its file is loaded
   * asynchronously, so entries of the previous map are not carried over. A registered map gets
   * this service's listeners and becomes current.
   */
  final void selectCache(String cacheFilename, boolean add) {
    AudioCacheMap audioCache = getCache(cacheFilename);
    if (audioCache == null) {
      cache = new AudioCacheMap(deleteCallback);
      cache.statusListener = statusListener;
      AudioCacheService.registerCache(cacheFilename, cache);
      load(cacheFilename);
    } else {
      audioCache.deleteListener = deleteCallback;
      audioCache.statusListener = statusListener;
      // With add, the map selected so far is merged into the registered one, unless they are the
      // same object.
      if (add && (cache != null) && (audioCache != cache)) {
        audioCache.merge(cache);
      }
      cache = audioCache;
    }
    currentFilename = cacheFilename;
  }
  final void load(String filename) {
    if ((filename == null) || (filename.length() <= 0)) { return; }
    // A repeat request for the file already loading is dropped until the loader reports back.
    if (filename.equals(loadingFilename)) { return; }
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.zaltavio.Hi1Music.extra.FILENAME", filename);
    loadingFilename = filename;
    startService(intent);
    // Starting this file directly makes a load queued for it behind a save redundant.
    if (filename.equals(queuedFilename)) {
      queuedFilename = "";
    }
  }
  final void save(String filename) {
    startSave(filename, cache);
  }
  public final void setCached(String key, boolean cached) {
    if (cache != null) { cache.setCached(key, cached); }
  }
  public final void setItemState(String key, CacheItem.CacheItemState state) {
    if (cache != null) { cache.setState(key, state); }
  }
  public final void setProgress(String key, int progress) {
    if (cache != null) { cache.setProgress(key, progress); }
  }
  /**
   * Handles loader results: a plain load is accepted only for the current file, while a
   * merge-and-delete load folds another file into the current map and retires that file.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.zaltavio.Hi1Music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.zaltavio.Hi1Music.extra.FILENAME");
        if ((filename != null) && (filename.length() > 0)) {
          // MERGE_AND_DELETE marks a load whose file should be absorbed into the current map and
          // then removed.
          boolean deleteFile = intent.getBooleanExtra("com.zaltavio.Hi1Music.extra.MERGE_AND_DELETE", false);
          if (deleteFile) {
            boolean deleted = false;
            // The current file is never merged into itself or deleted.
            if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFilename)) {
              AudioCacheMap otherCache = getCache(filename);
              if (otherCache != null) {
                if (otherCache != null) {
                  otherCache.deleteListener = deleteCallback;
                  otherCache.statusListener = statusListener;
                  // The loaded map takes over as the current map, with the entries of the map
                  // selected so far merged into it.
                  if ((otherCache != cache) && (cache != null)) {
                    otherCache.merge(cache);
                  }
                  cache = otherCache;
                  // The merged map is registered under the current name before the old name is
                  // removed, so it is reachable by name throughout.
                  AudioCacheService.registerCache(currentFilename, cache);
                }
                String path;
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the loaded file is looked for.
                File file = AudioCacheService.this.getFileStreamPath(filename);
                path = file.getAbsolutePath();
                if (file.exists()) {
                  // The delete result is not used; the map has already been merged and the file is
                  // marked not found regardless.
                  FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteFinished(boolean success) {
                    }
                  });
                  fdt.execute(path);
                }
                markNotFound(AudioCacheService.this, filename);
                if ((filename != null) && (filename.length() > 0) && (cacheMap != null)) {
                  cacheMap.remove(filename);
                }
                deleted = true;
              }
            }
            if (deleted) {
              // The merged map counts as changed, so the next saveIfChanged writes it under the
              // current name.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else if (filename.equals(currentFilename)) {
            // A plain load result is applied only while its file is still current; results for a
            // file deselected since then are dropped.
            selectCache(filename, true);
            if (filename.equals(queuedFilename)) {
              queuedFilename = "";
            }
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFilename = "";
          }
        }
      } else if ("com.zaltavio.Hi1Music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.zaltavio.Hi1Music.extra.FILENAME");
        // Only the load this service is waiting on is announced and clears the guard.
        if ((filename != null) && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      } else if ("com.zaltavio.Hi1Music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.zaltavio.Hi1Music.extra.FILENAME");
        boolean deleteFile = intent.getBooleanExtra("com.zaltavio.Hi1Music.extra.MERGE_AND_DELETE", false);
        // In merge mode a missing file is only recorded as not found, with no error broadcast.
        if (deleteFile) {
          markNotFound(AudioCacheService.this, filename);
          return;
        }
        if ((filename != null) && filename.equals(loadingFilename)) {
          broadcastGenericError();
          loadingFilename = "";
        }
      } else if ("com.zaltavio.Hi1Music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.zaltavio.Hi1Music.extra.FILENAME");
        boolean deleteFile = intent.getBooleanExtra("com.zaltavio.Hi1Music.extra.MERGE_AND_DELETE", false);
        // In merge mode loader errors are ignored.
        if (deleteFile) { return; }
        if ((filename != null) && filename.equals(loadingFilename)) {
          broadcastGenericError();
          loadingFilename = "";
        }
      }
    }
  }
  /**
   * Each saver outcome for the running save clears the guard and then starts the queued load, so a
   * load that waited behind the save runs after it ends.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.zaltavio.Hi1Music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.zaltavio.Hi1Music.extra.FILENAME");
        if ((filename != null) && filename.equals(savingFilename)) {
          // Only success moves lastSaveTime, so after a cancelled or failed save the changes still
          // count as unsaved.
          lastSaveTime = System.currentTimeMillis();
          Intent localIntent = new Intent();
          localIntent.setAction("com.zaltavio.Hi1Music.AudioCache.broadcast.SAVED");
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          localIntent.putExtra("com.zaltavio.Hi1Music.extra.FILENAME", filename);
          broadcaster.sendBroadcast(localIntent);
          savingFilename = "";
          if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
            load(queuedFilename);
            queuedFilename = "";
          }
        }
      } else if ("com.zaltavio.Hi1Music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.zaltavio.Hi1Music.extra.FILENAME");
        if ((filename != null) && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
            load(queuedFilename);
            queuedFilename = "";
          }
        }
      } else if ("com.zaltavio.Hi1Music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.zaltavio.Hi1Music.extra.FILENAME");
        if ((filename != null) && filename.equals(savingFilename)) {
          broadcastGenericError();
          savingFilename = "";
          if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
            load(queuedFilename);
            queuedFilename = "";
          }
        }
      }
    }
  }// AudioCache Saver Receiver
  /**
   * Handles AudioCacheUpdater results for downloads recorded in a cache file other than the
   * current one.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.zaltavio.Hi1Music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.zaltavio.Hi1Music.extra.KEY");
        if ((null != key) && (key.length() > 0)) {
          String path = intent.getStringExtra("com.zaltavio.Hi1Music.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("com.zaltavio.Hi1Music.extra.AUTOPLAY", false);
          // Fires the autoplay intent if one came with the result; a cancelled PendingIntent is
          // ignored.
          if (autoplay) {
            PendingIntent pendingIntent = intent.getParcelableExtra("com.zaltavio.Hi1Music.extra.AUTOPLAY_INTENT");
            if (pendingIntent != null) {
              try {
                pendingIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }
          // Only a download still pending here counts down; one already finished by the downloader
          // receiver is just announced again as DOWNLOADED.
          if (isPending(key)) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
            broadcastDownloaded(key, path);
            activeDownloads--;
            // The count is clamped at zero, so decrements for URIs that were only tracked and
            // never counted cannot push it below zero.
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, path);
          }
        }
      } else if ("com.zaltavio.Hi1Music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.zaltavio.Hi1Music.extra.KEY");
        // A cancelled or failed update releases the pending URI and the count without any
        // broadcast.
        if ((null != key) && (key.length() > 0) && isPending(key)) {
          pendingDownloads.remove(key);
          if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      } else if ("com.zaltavio.Hi1Music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.zaltavio.Hi1Music.extra.KEY");
        if ((null != key) && (key.length() > 0) && isPending(key)) {
          pendingDownloads.remove(key);
          if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  } // AudioCache Updater Receiver

  //Broadcast Listener
  private FileDownloaderReceiver downloaderReceiver;

  /**
   * Announces a cancelled load or save under the file's name.
   */
  final void broadcastCancelled(String filename) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.zaltavio.Hi1Music.AudioCache.broadcast.CANCELLED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.zaltavio.Hi1Music.extra.FILENAME", filename);
    broadcaster.sendBroadcast(localIntent);
  }

  /**
   * The URI goes in FROM_URI and the local path in TO_PATH, as in the other download broadcasts.
   */
  final void broadcastDeleted(String filename, String path) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.zaltavio.Hi1Music.AudioCache.broadcast.DELETED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.zaltavio.Hi1Music.extra.FROM_URI", filename);
    localIntent.putExtra("com.zaltavio.Hi1Music.extra.TO_PATH", path);
    broadcaster.sendBroadcast(localIntent);
  }

  /**
   * Sent for every completed download, whether or not it was counted here.
   */
  final void broadcastDownloaded(String filename, String path) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.zaltavio.Hi1Music.AudioCache.broadcast.DOWNLOADED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.zaltavio.Hi1Music.extra.FROM_URI", filename);
    localIntent.putExtra("com.zaltavio.Hi1Music.extra.TO_PATH", path);
    broadcaster.sendBroadcast(localIntent);
  }

  /**
   * Puts the message in ERROR_MESSAGE and the key it concerns in FILE.
   */
  final void broadcastErrorMessage(String filename, String errorMessage) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.zaltavio.Hi1Music.AudioCache.broadcast.ERROR");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.zaltavio.Hi1Music.extra.ERROR_MESSAGE", errorMessage);
    localIntent.putExtra("com.zaltavio.Hi1Music.extra.FILE", filename);
    broadcaster.sendBroadcast(localIntent);
  }

  /**
   * Sends an empty FILE and no ERROR_MESSAGE extra, unlike broadcastErrorMessage.
   */
  final void broadcastGenericError() {
    Intent localIntent = new Intent();
    localIntent.setAction("com.zaltavio.Hi1Music.AudioCache.broadcast.ERROR");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.zaltavio.Hi1Music.extra.FILE", "");
    broadcaster.sendBroadcast(localIntent);
  }

  /**
   * Announces that a load has been applied or merged into the current map.
   */
  final void broadcastLoaded(String filename) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.zaltavio.Hi1Music.AudioCache.broadcast.LOADED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.zaltavio.Hi1Music.extra.FILENAME", filename);
    broadcaster.sendBroadcast(localIntent);
  }

  /**
   * Returns false with no map, an empty key, no connection, or a key not marked cached. Otherwise
   * it returns true before the background delete has finished, and also when the stored path is
   * empty.
   */
  public final boolean delete(String filename) {
    if ((cache != null) && (filename != null) && (filename.length() > 0)) {
      boolean connected = ConnectivityUtils.isConnected();
      if (!connected) { return false; }
      if (cache.isCached(filename)) {
        final String path = cache.getPath(filename);
        if ((path != null) && (path.length() > 0)) {
          File file = new File(path);
          final String fileName = filename;
          // The callback reads the cache field when the delete finishes, so it updates whichever
          // map is current at that moment.
          if (file.exists()) {
            FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
              @Override
              public void onDeleteFinished(boolean success) {
                if (success) {
                  cache.setCached(filename, false);
                  cache.setState(filename, CacheItem.CacheItemState.READY);
                  broadcastDeleted(fileName, path);
                } else {
                  broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                }
              }
            });
            fdt.execute(path);
          } else {
            // A file already gone from disk only clears the cached flag and sets READY, with no
            // DELETED broadcast.
            cache.setCached(filename, false);
            cache.setState(filename, CacheItem.CacheItemState.READY);
          }
        }
      } else {
        return false;
      }
      return true;
    }
    return false;
  }
  /**
   * CacheItem.empty() stands in when no map is selected.
   */
  public final CacheItem getItem(String filename) {
    return (cache != null) ? cache.getItem(filename) : CacheItem.empty();
  }
  /**
   * Returns an empty string when no map is selected.
   */
  public final String getFilePath(String filename) {
    return (cache != null) ? cache.getPath(filename) : "";
  }
  /**
   * Matches FileDownloader broadcasts to the current map by the AUDIO_CACHE_FILENAME stamped at
   * queue time. A broadcast for another file is still handled when the current map holds its URI.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename = intent.getStringExtra("com.zaltavio.Hi1Music.extra.AUDIO_CACHE_FILENAME");
      // Relevant means the download was queued while the current file was selected.
      boolean relevant = ((filename != null) && filename.equals(currentFilename));
      if ("com.zaltavio.Hi1Music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String uri = intent.getStringExtra("com.zaltavio.Hi1Music.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (relevant || cache.contains(uri))) {
          String path = intent.getStringExtra("com.zaltavio.Hi1Music.extra.TO_PATH");
          cache.setState(uri, CacheItem.CacheItemState.DOWNLOADING);
          // Tracks downloads this service did not queue, such as ones announced for a URI the map
          // already holds; they enter the pending set without being counted.
          trackDownload(uri);
          Intent localIntent = new Intent();
          localIntent.setAction("com.zaltavio.Hi1Music.AudioCache.broadcast.DOWNLOADING");
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          localIntent.putExtra("com.zaltavio.Hi1Music.extra.FROM_URI", uri);
          localIntent.putExtra("com.zaltavio.Hi1Music.extra.TO_PATH", path);
          broadcaster.sendBroadcast(localIntent);
        }
      }
      if ("com.zaltavio.Hi1Music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String uri = intent.getStringExtra("com.zaltavio.Hi1Music.extra.FROM_URI");
        // An empty URI also skips the handoff to AudioCacheUpdater below.
        if ((uri == null) || (uri.length() <= 0)) { return; }
        if (relevant || cache.contains(uri)) {
          String path = intent.getStringExtra("com.zaltavio.Hi1Music.extra.TO_PATH");
          cache.setCached(uri, true);
          cache.setState(uri, CacheItem.CacheItemState.DOWNLOADED);
          boolean autoplay = intent.getBooleanExtra("com.zaltavio.Hi1Music.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent pendingIntent = intent.getParcelableExtra("com.zaltavio.Hi1Music.extra.AUTOPLAY_INTENT");
            if (pendingIntent != null) {
              try {
                pendingIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }
          // Computed before the URI leaves the set, since isPending reads the set and would be
          // false afterwards.
          boolean fromPendingDownloads = relevant || isPending(uri);
          if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
          }
          broadcastDownloaded(uri, path);
          // Only relevant or pending downloads count down; the clamp at zero covers URIs that were
          // tracked but never counted.
          if (fromPendingDownloads) {
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
        if (!relevant) {
          // Downloaded for another cache file: let the updater record it there
          String path = intent.getStringExtra("com.zaltavio.Hi1Music.extra.TO_PATH");
          // The handoff needs the owning file, the URI and the target path; without any of them
          // the download is recorded nowhere else.
          if ((filename != null) && !filename.isEmpty() && (uri != null) && !uri.isEmpty() && (path != null) && !path.isEmpty()) {
            Intent cacheUpdaterIntent = new Intent("com.zaltavio.Hi1Music.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
              // All downloader extras, autoplay ones included, are passed on, and then KEY, PATH
              // and the cache filename are set explicitly.
              cacheUpdaterIntent.putExtras(intent.getExtras());
            }
            cacheUpdaterIntent.putExtra("com.zaltavio.Hi1Music.extra.AUDIO_CACHE_FILENAME", filename);
            cacheUpdaterIntent.putExtra("com.zaltavio.Hi1Music.extra.KEY", uri);
            cacheUpdaterIntent.putExtra("com.zaltavio.Hi1Music.extra.PATH", path);
            ContextCompat.startForegroundService(AudioCacheService.this, cacheUpdaterIntent);
          }
        }
      } else if ("com.zaltavio.Hi1Music.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String uri = intent.getStringExtra("com.zaltavio.Hi1Music.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (relevant || cache.contains(uri))) {
          long progressBytes = intent.getLongExtra("com.zaltavio.Hi1Music.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.zaltavio.Hi1Music.extra.TOTAL_BYTES", 0);
          final String path = intent.getStringExtra("com.zaltavio.Hi1Music.extra.TO_PATH");
          String shortPath = "";
          if (path != null) {
            // Keeps the text after the last '/' or else the last '\'; "/music/a/song.mp3" gives
            // "song.mp3", and a path with neither separator is shown whole.
            int index = path.lastIndexOf('/');
            if (index < 0) { index = path.lastIndexOf('\\'); }
            if (index >= 0) {
              shortPath = path.substring(index + 1);
            } else {
              shortPath = path;
            }
          }
          // Byte counts are cast to int, so sizes beyond Integer.MAX_VALUE do not fit; reusing the
          // download notification id updates the foreground notification in place.
          Notification notification = getNotificationBuilder().setContentText(shortPath).setProgress((int)totalBytes, (int)progressBytes, false).build();
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("com.zaltavio.Hi1Music.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.zaltavio.Hi1Music.extra.FROM_URI");
        // A download queued before another cache was selected still counts down as pending.
        if ((uri != null) && (uri.length() > 0) && (relevant || cache.contains(uri) || isPending(uri))) {
          // The item state changes only when the current map owns or holds the URI, while the
          // count changes only for relevant or pending downloads.
          if (relevant || cache.contains(uri)) { cache.setState(uri, CacheItem.CacheItemState.CANCELLED); }
          if (relevant || isPending(uri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.zaltavio.Hi1Music.FileDownloader.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.zaltavio.Hi1Music.extra.FROM_URI");
        // A download queued before another cache was selected still counts down as pending.
        if ((uri != null) && (uri.length() > 0) && (relevant || cache.contains(uri) || isPending(uri))) {
          if (relevant || cache.contains(uri)) { cache.setState(uri, CacheItem.CacheItemState.ERROR); }
          // A downloader message is passed on with the URI in FILE; without one the generic error
          // is sent instead.
          String errorMessage = intent.getStringExtra("com.zaltavio.Hi1Music.extra.ERROR_MESSAGE");
          if ((errorMessage != null) && (errorMessage.length() > 0)) {
            Intent localIntent = new Intent();
            localIntent.setAction("com.zaltavio.Hi1Music.AudioCache.broadcast.ERROR");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.zaltavio.Hi1Music.extra.ERROR_MESSAGE", errorMessage);
            localIntent.putExtra("com.zaltavio.Hi1Music.extra.FILE", uri);
            broadcaster.sendBroadcast(localIntent);
          } else {
            broadcastGenericError();
          }
          // As with cancellation, a failed download releases its pending entry and, once none are
          // left, ends the foreground notification.
          if (relevant || isPending(uri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }
}

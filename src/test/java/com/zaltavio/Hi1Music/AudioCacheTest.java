/*
 * Robolectric tests of the audio cache as the user meets it. They cover downloading, queueing,
 * cancelling and deleting from a row's context menu, playback from the menu, loading and merging
 * cache files, syncing stored states on rebind, network rules, and intents sent to the service
 * when it is started rather than bound. Each test runs against a fresh Host and, where needed, a
 * local radio server whose file speed sets how fast a download moves. The cache's maps live in
 * statics for the whole process, so forget drops them before and after every test.
 */
package com.zaltavio.Hi1Music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import radio.RadioServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.zaltavio.Hi1Music.CacheItem.CacheItemState;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String EXTRA = "com.zaltavio.Hi1Music.extra.";
    /**
     * Replaced in the test that starts a second run of the app.
     */
    private Host host = new Host();
    /**
     * Set by open and used by restart, so restart needs open first.
     */
    private ActivityController<Audio530178> controller;
    private String server;
    private String bells;

    @Before
    public void setUp() {
        // Without this, a map registered by an earlier test would be picked up again.
        forget();
        server = host.app.getString(R.string.radio_server);
        bells = server + "/files/harbour_bells.wav";
    }

    @After
    public void tearDown() {
        host.close();
        forget();
    }

    /** The maps the cache keeps for as long as the app's process lives. */
    private static void forget() {
        // Every cache file name the tests use. A new name must be added here, or its map leaks
        // into later tests.
        for (String name : new String[] {"audio_cache.dat", "Audio530178_cache.dat", "other.dat", "started.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
    }

    private Audio530178 open() {
        controller = host.launch();
        Audio530178 screen = controller.get();
        // Waits until the playlist reaches SAVED, so its rows exist before a test opens their
        // menus.
        host.waitFor("list saved", () -> Audio530178_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        return screen;
    }

    /** Leaves the screen and comes back, so that it binds the cache again. */
    private void restart() {
        controller.pause().stop();
        host.run();
        controller.restart().resume();
        host.run();
    }

    private static Playlist playlist(Audio530178 screen) {
        // Reads the adapter's package-private playlist field, the same object the rows are bound
        // from.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private CacheItemState state(String uri) {
        return cache().getItem(uri).state;
    }

    private List<Intent> heard(String action) {
        List<Intent> intents = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // The filter lists CATEGORY_DEFAULT so that broadcasts carrying that category match. The
        // receiver is never unregistered, so the list keeps filling until the test ends. It must
        // be registered before the step whose broadcasts it should catch.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter);
        return intents;
    }

    private void setNetwork(NetworkInfo network) {
        // A null network means there is no active connection.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    private void start(String action, String extra, String value) {
        // For example, start("DOWNLOAD", "FROM_URI", uri) sends the action ending in
        // .action.DOWNLOAD with the extra ending in .extra.FROM_URI.
        host.app.startService(new Intent("com.zaltavio.Hi1Music.AudioCache.action." + action, null, host.app, AudioCacheService.class)
            .putExtra(EXTRA + extra, value));
    }

    /** Writes a cache file, as an earlier run would have, that holds the uri downloaded to a file. */
    private File writeCache(String filename, String uri, String name) throws Exception {
        // Built with null only to find the cache directory and to write the entries.
        AudioCacheMap cache = new AudioCacheMap(null);
        File file = new File(cache.getDirectory(), name);
        file.getParentFile().mkdirs();
        // Three bytes are enough, because the tests only check that the file exists and where it
        // is.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        cache.setPath(uri, file.getPath());
        cache.setCached(uri, true);
        cache.setState(uri, CacheItemState.DOWNLOADED);
        cache.write(host.app, filename);
        return file;
    }

    @Test
    public void downloadsTheRemoteFileFromItsContextMenu() throws Exception {
        // 8000 bytes a second slows the download enough for progress to be seen before it ends.
        host.startRadio().fileBytesPerSecond = 8000;
        Audio530178 screen = open();
        List<Intent> changes = heard("com.zaltavio.Hi1Music.AudioCache.broadcast.STATUS_CHANGE");
        host.choose(screen, 3, "Download");
        ShadowNotificationManager notifications = shadowOf((NotificationManager) cache().getSystemService(Context.NOTIFICATION_SERVICE));
        host.waitFor("progress shown", () -> {
            Notification shown = notifications.getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        assertEquals(16044, notifications.getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        host.waitFor("downloaded", () -> cache().isCached(bells));
        List<String> states = new ArrayList<>();
        // Only changes for this uri count, and they must come in exactly this order with no
        // repeats.
        for (Intent change : changes) {
            if (bells.equals(change.getStringExtra(EXTRA + "FILE"))) {
                states.add(change.getStringExtra(EXTRA + "STATUS"));
            }
        }
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        File file = new File(cache().getFilePath(bells));
        // The download lands in the cache directory with the stub file's exact bytes.
        assertEquals(cache().cache.getDirectory(), file.getParent());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/radio/files/harbour_bells.wav")), Files.readAllBytes(file.toPath()));
        // The finished download plays from its file
        AudioService audio = host.service(AudioService.class);
        host.waitFor("plays the download", audio::isPlaying);
        assertEquals(bells, audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());
    }

    @Test
    public void queuesCancelsAndDeletesADownload() throws Exception {
        RadioServer radio = host.startRadio();
        // Slower still, so cancelling catches a file that is only partly written.
        radio.fileBytesPerSecond = 2000;
        Audio530178 screen = open();
        host.choose(screen, 3, "Queue download");
        String path = cache().getFilePath(bells);
        host.waitFor("a partial file", () -> state(bells) == CacheItemState.DOWNLOADING && new File(path).length() > 0);
        List<String> entries = Arrays.asList(host.contextMenu(screen, 3));
        // While a download runs, the menu offers no way to start another.
        assertFalse(entries.contains("Download") || entries.contains("Queue download"));
        host.choose(screen, 3, "Cancel download");
        host.waitFor("cancelled", () -> state(bells) == CacheItemState.CANCELLED);
        assertFalse(new File(path).exists());

        // The second attempt, with fileBytesPerSecond at 0, must finish for the wait below to
        // pass.
        radio.fileBytesPerSecond = 0;
        host.choose(screen, 3, "Queue download");
        host.waitFor("downloaded", () -> cache().isCached(bells));
        List<Intent> deleted = heard("com.zaltavio.Hi1Music.AudioCache.broadcast.DELETED");
        host.choose(screen, 3, "Delete download");
        host.waitFor("deleted", () -> !deleted.isEmpty());
        // TO_PATH names the removed file, which is the path the cache gave for the download.
        assertEquals(path, deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(cache().isCached(bells));
        assertFalse(new File(path).exists());
    }

    @Test
    public void playsAndResetsPositionFromTheContextMenu() {
        Audio530178 screen = open();
        Playlist playlist = playlist(screen);
        String uri = playlist.getUri(1);
        // A stored position for row 1, which Reset position must clear as well as the player's
        // position.
        cache().setProgress(uri, 1500);
        host.choose(screen, 1, "Play");
        AudioService audio = host.service(AudioService.class);
        host.waitFor("playing", audio::isPlaying);
        assertTrue(playlist.isSamePlaylist(audio.getPlaylist()));
        assertEquals(1, playlist.getCurrentIndex());
        // While row 1 is current, its menu offers all four playback entries.
        assertTrue(Arrays.asList(host.contextMenu(screen, 1)).containsAll(Arrays.asList("Play", "Pause", "Stop", "Reset position")));
        host.advance(500);
        host.choose(screen, 1, "Reset position");
        // Within 100 ms of 0, allowing for playback between the reset and the check.
        assertEquals(0, audio.getCurrentPosition(), 100);
        assertEquals(0, cache().getItem(uri).progress);
        host.choose(screen, 1, "Pause");
        host.waitFor("paused", audio::isPaused);
        host.choose(screen, 1, "Stop");
        host.waitFor("stopped", audio::isStopped);
    }

    @Test
    public void theCacheOutlivesTheServiceAndTakesInTheOldFile() throws Exception {
        // The old version's cache file holds a download of its own
        String dusk = server + "/files/dusk_walk.wav";
        // Written under the old name that the service takes in when the screen opens.
        File duskFile = writeCache("Audio530178_cache.dat", dusk, "dusk_walk.wav");

        host.startRadio();
        Audio530178 screen = open();
        // Once merged, the old file is gone, its track is cached and its name is marked not found.
        host.waitFor("old file taken in", () -> !host.app.getFileStreamPath("Audio530178_cache.dat").exists());
        assertTrue(cache().isCached(dusk));
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio530178_cache.dat"));
        List<Intent> saved = heard("com.zaltavio.Hi1Music.AudioCache.broadcast.SAVED");
        host.choose(screen, 3, "Queue download");
        host.waitFor("saved", () -> !saved.isEmpty());
        String path = cache().getFilePath(bells);

        // The app's process ends, and the next start binds a new service
        controller.pause().stop().destroy();
        host.close();
        forget();
        host = new Host();
        open();
        host.waitFor("loaded", () -> cache().isCached(bells));
        assertEquals(CacheItemState.DOWNLOADED, state(bells));
        // Both downloads come back from storage with the same paths.
        assertEquals(path, cache().getFilePath(bells));
        assertEquals(duskFile.getPath(), cache().getFilePath(dusk));
        assertTrue(cache().isCached(dusk));
    }

    @Test
    public void aDownloadWhoseFileWasDeletedWhileTheAppWasClosedIsOfferedAgain() throws Exception {
        // The cache file says the track is downloaded, but its file is deleted before the app
        // opens.
        writeCache("audio_cache.dat", bells, "harbour_bells.wav").delete();
        Audio530178 screen = open();
        // Syncing turns the entry back to NONE, so its menu offers Download again and playing it
        // streams.
        host.waitFor("synced", () -> state(bells) == CacheItemState.NONE);
        assertFalse(cache().isCached(bells));
        List<String> entries = Arrays.asList(host.contextMenu(screen, 3));
        assertTrue(entries.contains("Download"));
        assertFalse(entries.contains("Delete download"));
        host.choose(screen, 3, "Play");
        AudioService audio = host.service(AudioService.class);
        host.waitFor("playing", audio::isPlaying);
        assertTrue(audio.isStreaming());
    }

    @Test
    public void mergingTheOldFileDeletesItsCopyOfATrackTheNewCacheHolds() throws Exception {
        // The current cache file and the old one both hold the same track, each with a file of its
        // own.
        File kept = writeCache("audio_cache.dat", bells, "harbour_bells.wav");
        File copy = writeCache("Audio530178_cache.dat", bells, "old_harbour_bells.wav");
        List<Intent> deleted = heard("com.zaltavio.Hi1Music.AudioCache.broadcast.DELETED");
        open();
        host.waitFor("old copy deleted", () -> !deleted.isEmpty());
        // The old file's copy is the one deleted. The current entry and its file are kept.
        assertEquals(copy.getPath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(copy.exists());
        assertTrue(kept.exists());
        assertEquals(kept.getPath(), cache().getFilePath(bells));
        assertTrue(cache().isCached(bells));
    }

    @Test
    public void syncDropsMissingFilesStopsIdleRowsAndStartsQueuedDownloadsOnWifi() throws Exception {
        host.startRadio();
        Audio530178 screen = open();
        Playlist playlist = playlist(screen);
        String dusk = playlist.getUri(5);
        String last = playlist.getUri(playlist.size() - 1);
        // Marked downloaded and cached with no file on disk, so sync must reset it to NONE.
        cache().setItemState(bells, CacheItemState.DOWNLOADED);
        cache().setCached(bells, true);
        cache().setItemState(dusk, CacheItemState.QUEUED);
        // A row left PLAYING while nothing plays, which sync turns to STOPPED.
        cache().setItemState(last, CacheItemState.PLAYING);
        restart();
        host.waitFor("synced", () -> state(last) == CacheItemState.STOPPED);
        assertEquals(CacheItemState.NONE, state(bells));
        // Not on wi-fi, so the queued download waits
        assertFalse(cache().isPending(dusk));
        assertEquals(CacheItemState.QUEUED, state(dusk));

        // A connected wi-fi network, so the queued download runs after the next rebind.
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
            true, NetworkInfo.State.CONNECTED));
        restart();
        host.waitFor("queued download done on wi-fi", () -> cache().isCached(dusk));

        // The playing row becomes PLAYING, a paused one PAUSED, a live one STREAMING
        AudioService audio = host.service(AudioService.class);
        host.choose(screen, 1, "Play");
        host.waitFor("playing", audio::isPlaying);
        // Each restart binds again, and the sync sets the current row from the player's state.
        restart();
        host.waitFor("row playing", () -> state(playlist.getUri(1)) == CacheItemState.PLAYING);
        host.choose(screen, 1, "Pause");
        host.waitFor("paused", audio::isPaused);
        restart();
        host.waitFor("row paused", () -> state(playlist.getUri(1)) == CacheItemState.PAUSED);
        host.choose(screen, 4, "Play");
        host.waitFor("streaming", audio::isPlaying);
        restart();
        host.waitFor("row streaming", () -> state(playlist.getUri(4)) == CacheItemState.STREAMING);
    }

    @Test
    public void refusesDownloadsOfflineAndAnswersThatAreNotAudio() throws Exception {
        host.startRadio();
        Audio530178 screen = open();
        AudioCacheService service = cache();
        NetworkInfo online = ((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network, Download must change nothing and must not put the service in the
        // foreground.
        setNetwork(null);
        host.choose(screen, 3, "Download");
        assertEquals(CacheItemState.NONE, state(bells));
        assertFalse(service.isPending(bells));
        assertNull(shadowOf(service).getLastForegroundNotification());

        setNetwork(online);
        // A status page, which is not audio, and a missing file both end in ERROR, with nothing
        // cached and nothing left on disk.
        for (String uri : new String[] {server + "/7.html", server + "/files/missing.wav"}) {
            service.download(uri);
            host.waitFor("refused", () -> service.getItem(uri).state == CacheItemState.ERROR);
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
    }

    @Test
    public void recordsADownloadThatEndsAfterAnotherCacheFileIsSelected() throws Exception {
        host.startRadio().fileBytesPerSecond = 8000;
        Audio530178 screen = open();
        host.choose(screen, 3, "Queue download");
        host.waitFor("downloading", () -> state(bells) == CacheItemState.DOWNLOADING);
        // Registered after the download starts and before the cache file is switched.
        List<Intent> recorded = heard("com.zaltavio.Hi1Music.AudioCacheUpdater.broadcast.SAVED");
        String missing = server + "/files/missing.wav";
        cache().download(missing);
        // As a screen with a cache file of its own would
        cache().selectCache("other.dat", false);
        host.waitFor("recorded", () -> !recorded.isEmpty());
        // The one that failed no longer counts, so the download notification goes
        host.waitFor("failure counted", () -> !cache().isPending(missing));
        // With nothing pending, the service has left the foreground.
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertFalse(cache().isCached(bells));
        // The current cache is other.dat, which does not hold bells, yet the map read back from
        // audio_cache.dat does.
        assertTrue(AudioCacheMap.read(host.app, "audio_cache.dat").isCached(bells));
        // The recorded path points at a file that exists.
        assertTrue(new File(recorded.get(0).getStringExtra(EXTRA + "PATH")).exists());
    }

    @Test
    public void answersItsOwnIntentsWhenStartedRatherThanBound() throws Exception {
        host.startRadio();
        // No screen is opened, so every step below goes through startService intents.
        AudioCacheService service = cache();
        List<Intent> saved = heard("com.zaltavio.Hi1Music.AudioCache.broadcast.SAVED");
        start("DOWNLOAD", "FROM_URI", bells);
        host.waitFor("downloaded", () -> service.isCached(bells));
        String path = service.getFilePath(bells);
        // Saved while bells is cached, so the copy loaded below still holds it after the delete.
        start("SAVE_CACHE", "FILENAME", "started.dat");
        host.waitFor("saved", () -> !saved.isEmpty());
        start("DELETE", "FROM_URI", bells);
        host.waitFor("deleted", () -> !service.isCached(bells) && !new File(path).exists());
        start("LOAD_CACHE", "FILENAME", "started.dat");
        // Loading registers a new map under started.dat, distinct from the service's current one.
        host.waitFor("loaded", () -> AudioCacheService.getCache("started.dat") != service.cache);
        assertTrue(AudioCacheService.getCache("started.dat").isCached(bells));
    }
}

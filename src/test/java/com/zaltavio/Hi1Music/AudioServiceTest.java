/*
 * Drives the playlist screen and AudioService together under Robolectric. The checks cover taps,
 * buttons, the seek bar, track ends, repeat and shuffle, the live stream, playback errors and
 * start intents, and confirm that each reaches the player and shows back on the screen and in the
 * notification. Each test launches through Host, waits until the playlist manager reports the list
 * saved, and then fetches the service the screen started. Every tap or click is followed by
 * Host.run, so queued intents reach the service and the main looper drains before anything is
 * asserted. Host gives every source two seconds, so advancing 2000 ms ends a track.
 */
package com.zaltavio.Hi1Music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * One host per test instance; tearDown closes it so that screens, services and a radio server
     * from one test never carry into the next.
     */
    private final Host host = new Host();
    private AudioService service;
    /**
     * Kept so that tests can drive the screen's lifecycle after launch, such as pausing, stopping
     * and restarting it.
     */
    private ActivityController<Audio530178> controller;

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The service is looked up only after the list is saved, so every test starts with the
     * playlist on disk and a created AudioService. If saving never finishes, waitFor fails after
     * ten seconds.
     */
    private Audio530178 launch(Intent intent) {
        controller = host.launch(intent);
        Audio530178 screen = controller.get();
        host.waitFor("list saved", () -> Audio530178_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        service = host.service(AudioService.class);
        return screen;
    }

    private Audio530178 launch() {
        return launch(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
    }

    private void tap(Audio530178 screen, int row) {
        // The row is laid out first so that it exists; the run that follows hands the click's
        // start intent to the service before the test asserts.
        host.row(screen, row).performClick();
        host.run();
    }

    private void click(Audio530178 screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private static String text(Audio530178 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private static Playlist playlist(Audio530178 screen) {
        // Reads the adapter's playlist field, the list the screen shows, which can differ from
        // service.getPlaylist(), as the prev/next test shows.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private String playing() {
        // Asserts playback first, so a title is never read from a stopped or paused service.
        assertTrue(service.isPlaying());
        return service.getCurrentItem().title;
    }

    private DataSource source(String path) {
        // Builds the same URL the app plays from: the radio_server setting plus the path, so
        // exceptions and media infos registered with ShadowMediaPlayer match that source.
        return DataSource.toDataSource(host.app.getString(R.string.radio_server) + path);
    }

    /** The current index in the saved playlist file, or -2 while it can't be read. */
    private int savedIndex() {
        Playlist.File file = new Playlist.File();
        try {
            file.load(host.app, "Audio530178_playlist.json");
        } catch (IOException e) {
            return -2;
        }
        // A read failure and a load short of DONE both give -2, which never equals a real index,
        // so a waitFor polling this keeps waiting instead of matching.
        return (file.state == Playlist.File.State.DONE) ? file.json.optInt("currentIndex") : -2;
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        Audio530178 screen = launch();
        tap(screen, 1);
        assertEquals("Evening Chime", playing());
        assertEquals("Evening Chime", text(screen, R.id.track_title));
        // With every source 2000 ms long, the seek bar's max is the duration in milliseconds and
        // the total shows as 0:02.
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:02", text(screen, R.id.time_total));
        assertTrue(shown(screen.findViewById(R.id.pause)));
        assertFalse(shown(screen.findViewById(R.id.play)));
        // Only the playing row shows its state view; row 0 stays plain.
        assertTrue(shown(host.row(screen, 1).findViewById(R.id.item_state)));
        assertFalse(shown(host.row(screen, 0).findViewById(R.id.item_state)));
        // In the foreground, naming the track; a tap opens the screen
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Evening Chime", shadowOf(notification).getContentText());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio530178.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void playPauseAndStopControlThePlayer() {
        Audio530178 screen = launch();
        tap(screen, 0);
        // Plays 500 ms first, so the paused position is nonzero and the resume check below has a
        // value to compare.
        host.advance(500);
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(screen.findViewById(R.id.play)));
        // While paused, the current-time text blinks: it is hidden 500 ms after the pause and
        // shown again 500 ms later.
        host.advance(500);
        assertFalse(shown(screen.findViewById(R.id.time_current)));
        host.advance(500);
        assertTrue(shown(screen.findViewById(R.id.time_current)));

        click(screen, R.id.play);
        assertEquals("Morning Tone", playing());
        // Resuming continues from the paused position, within 100 ms of the 500 ms already played.
        assertEquals(500, service.getCurrentPosition(), 100);
        assertTrue(shown(screen.findViewById(R.id.pause)));

        click(screen, R.id.stop);
        assertTrue(service.isStopped());
        // Stopping clears the title and removes the foreground notification, not just pauses it.
        assertEquals("", text(screen, R.id.track_title));
        assertTrue(shown(screen.findViewById(R.id.play)));
        assertTrue(shadowOf(service).getNotificationShouldRemoved());

        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        // The options menu's stop item must stop playback the same way the button does.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(service.isStopped());
    }

    @Test
    public void prevAndNextMoveThePlayingListOrOnlyTheSelection() {
        Audio530178 screen = launch();
        tap(screen, 1);
        click(screen, R.id.next);
        assertEquals("Night Hum", playing());
        click(screen, R.id.prev);
        assertEquals("Evening Chime", playing());

        // With a different list set on the service, next moves only the screen's selection from
        // row 1 to row 2, while the service keeps playing Evening Chime from "other".
        Playlist other = new Playlist();
        other.id = "other";
        service.setPlaylist(other);
        click(screen, R.id.next);
        assertEquals(2, playlist(screen).getCurrentIndex());
        assertEquals("Evening Chime", playing());
        assertEquals("other", service.getPlaylist().id);
    }

    @Test
    public void aScreenThatComesBackFollowsTheTrackThatTheServiceWentOnTo() {
        Audio530178 screen = launch();
        tap(screen, 2);
        // The screen is paused and stopped while row 2 plays; the service keeps playing without
        // it.
        controller.pause().stop();
        // Leaving saves the list as it is now; then the track ends
        host.waitFor("list saved", () -> Audio530178_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED
            && savedIndex() == 2);
        // Once the saved index reads 2, the 2000 ms track ends and the service moves on to row 3.
        host.advance(2000);
        assertEquals("Harbour Bells", playing());
        // Kept to detect when resuming the screen swaps in a freshly loaded list object.
        Playlist left = service.getPlaylist();
        controller.restart().resume();
        host.waitFor("list reloaded", () -> service.getPlaylist() != left);
        // The reloaded screen marks row 3, where the service now is, not row 2, where the screen
        // was left.
        assertTrue(shown(host.row(screen, 3).findViewById(R.id.item_state)));
        assertFalse(shown(host.row(screen, 2).findViewById(R.id.item_state)));
        host.advance(500);
        click(screen, R.id.pause);
        // Pausing and playing after the reload must resume the same track at the same position,
        // within 100 ms.
        int paused = service.getCurrentPosition();
        click(screen, R.id.play);
        assertEquals("Harbour Bells", playing());
        assertEquals(paused, service.getCurrentPosition(), 100);
        click(screen, R.id.next);
        // Next on the reloaded list goes to row 4, showing that the screen and the service share
        // the list again.
        assertEquals(playlist(screen).getItem(4).title, playing());
    }

    @Test
    public void draggingTheSeekBarSeeksAndTheTimeAdvances() {
        Audio530178 screen = launch();
        tap(screen, 0);
        host.advance(1000);
        assertEquals("0:01", text(screen, R.id.time_current));

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Touches at 75% of the track between the paddings: 0.75 × 2000 = 1500 ms, with 20 ms
        // allowed for rounding to whole pixels.
        float x = bar.getPaddingLeft() + 0.75f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        // Lets the main thread handle the seek the touch pair produced before the service position
        // is read.
        host.run();
        assertEquals(1500, service.getCurrentPosition(), 20);
    }

    @Test
    public void theEndOfATrackGoesOnToTheNextAndStopsAfterTheLast() {
        Audio530178 screen = launch();
        tap(screen, 1);
        // Row 1 ends after 2000 ms and row 2, Night Hum, follows.
        host.advance(2000);
        assertEquals("Night Hum", playing());
        tap(screen, playlist(screen).size() - 1);
        // Ending the last row must stop playback and set the screen list's state to Stopped,
        // rather than wrap to the first row.
        host.advance(2000);
        assertTrue(service.isStopped());
        assertEquals(AudioService.State.Stopped, playlist(screen).state);
    }

    @Test
    public void repeatAndShuffleSayWhatPlaysAtTheEnd() {
        Audio530178 screen = launch();
        // One click of repeat makes the ending track replay itself.
        click(screen, R.id.indicator_repeat);
        tap(screen, 1);
        host.advance(2000);
        assertEquals("Evening Chime", playing());

        // A second click makes the end of the last row go back to the first, Morning Tone.
        click(screen, R.id.indicator_repeat);
        Playlist list = playlist(screen);
        tap(screen, list.size() - 1);
        host.advance(2000);
        assertEquals("Morning Tone", playing());

        click(screen, R.id.indicator_shuffle);
        // Stands in for the random order, so that the next track is not the next row
        list.order = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            list.order.add(i);
        }
        // Order becomes 0, 3, 2, 1, …; with row 0 playing, the next in order is row 3, Harbour
        // Bells.
        Collections.swap(list.order, 1, 3);
        host.advance(2000);
        assertEquals("Harbour Bells", playing());
        assertEquals(3, list.getCurrentIndex());
    }

    @Test
    public void theLiveStreamPlaysFromTheServerWithNoDuration() throws Exception {
        // The server must be listening before the live row is tapped, since the stream is fetched
        // from it.
        host.startRadio();
        Audio530178 screen = launch();
        // A live stream has no duration and never ends: its only event is far ahead
        ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
        live.scheduleInfoAtOffset(Integer.MAX_VALUE, 0, 0);
        // Registered under the server URL for /live, which replaces Host's two-second default for
        // that source only.
        ShadowMediaPlayer.addMediaInfo(source("/live"), live);
        tap(screen, 4);
        // After 2500 ms the current time reads 0:02, while the total stays 0:00 because the
        // duration is -1.
        host.advance(2500);
        assertEquals("Hi1 Radio Live", playing());
        assertTrue(service.isStreaming());
        assertEquals(-1, service.getDuration());
        assertEquals("0:00", text(screen, R.id.time_total));
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // The extra asks for row 2 as the screen opens; waitFor covers playback starting some time
        // after launch.
        Audio530178 screen = launch(intent.putExtra("AutoPlayTrack", 2));
        host.waitFor("playing", () -> service.isPlaying());
        assertEquals("Night Hum", playing());
        assertEquals("Night Hum", text(screen, R.id.track_title));
    }

    @Test
    public void aTrackThatCantBePlayedShowsTheError() {
        Audio530178 screen = launch();
        // An IOException registered for this row's source makes preparing it fail, so playback
        // never starts.
        ShadowMediaPlayer.addException(source("/files/harbour_bells.wav"), new IOException("not found"));
        tap(screen, 3);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Harbour Bells", text(screen, R.id.track_title));
    }

    @Test
    public void aTrackThatFailsWhilePlayingStopsWithTheError() {
        Audio530178 screen = launch();
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(2000, 0);
        // A 2000 ms track that reports MEDIA_ERROR_UNKNOWN 500 ms in; advancing 500 ms reaches the
        // error.
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(source("/files/harbour_bells.wav"), failing);
        tap(screen, 3);
        host.advance(500);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Harbour Bells", text(screen, R.id.track_title));
    }

    @Test
    public void aPlayForAListTheServiceDoesNotHoldLoadsItFirst() {
        Audio530178 screen = launch();
        Playlist other = new Playlist();
        other.id = "other";
        // The service now holds a different list, so the play intent below names a list it doesn't
        // have.
        service.setPlaylist(other);
        // As the download code builds it
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        play.putExtra("com.zaltavio.Hi1Music.extra.TRACK_INDEX", 2);
        play.putExtra("com.zaltavio.Hi1Music.extra.PLAYLIST_ID", playlist(screen).id);
        // The pending intent starts the playlist manager's load of the saved file; the service
        // must load that list, match its id, then play index 2.
        play.putExtra("com.zaltavio.Hi1Music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
            Audio530178_PlaylistManager.createLoadIntent(host.app, "Audio530178_playlist.json"), 0));
        host.app.startService(play);
        host.waitFor("the loaded list playing", () -> service.isPlaying());
        assertEquals("Night Hum", playing());
        assertEquals(playlist(screen).id, service.getPlaylist().id);
    }
}

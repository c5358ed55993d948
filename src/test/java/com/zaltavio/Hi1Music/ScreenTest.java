/*
 * Tests the main screen: a first start builds and saves the bundled five-track list, a later start
 * reads it back, and a file older than a day is rebuilt. It also covers the shuffle and repeat
 * indicators and menu items and how they are kept, sharing, and going to the current track.
 * listen() turns each playlist manager broadcast into an "ACTION STATUS" string, so a whole
 * sequence can be compared at once. The radio is never started here, so only the five bundled
 * tracks appear.
 */
package com.zaltavio.Hi1Music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Host host = new Host();
    private final List<String> broadcasts = new ArrayList<>();

    @After
    public void tearDown() {
        host.close();
    }

    /** Records the playlist manager's broadcasts as "ACTION STATUS". */
    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // Actions are built from the manager's prefix, the same prefix onReceive strips again.
            filter.addAction(Audio530178_PlaylistManager.getActionPrefix() + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Adding 10 skips "broadcast.", which is ten characters, leaving for example
                // "PLAYLIST_SAVED"; a missing status extra prints as null, giving "PLAYLIST_SAVED
                // null".
                broadcasts.add(intent.getAction().substring(Audio530178_PlaylistManager.getActionPrefix().length() + 10)
                    + " " + intent.getStringExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.STATUS"));
            }
        }, filter);
    }

    private Audio530178 launchAndWait() {
        Audio530178 screen = host.launch().get();
        host.waitFor("the list saved", () -> Audio530178_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        return screen;
    }

    private static String text(Audio530178 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Menu menu(Audio530178 screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void opensOnTheBundledPlaylist() {
        listen();
        Audio530178 screen = launchAndWait();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals("Hi1Music", screen.getSupportActionBar().getTitle());
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Morning Tone", ((TextView) host.row(screen, 0).findViewById(R.id.item_title)).getText());
        assertEquals("Hi1 Radio Live", ((TextView) host.row(screen, 4).findViewById(R.id.item_title)).getText());
        assertEquals("No track selected", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // With no saved file the load reports NOT_FOUND, and the expansion and the save follow
        // with no status.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", broadcasts.toString());
        assertTrue(screen.getFileStreamPath("Audio530178_playlist.json").exists());
    }

    @Test
    public void secondStartShowsTheSavedList() {
        // The first start saves the file before listening begins, so only the second start's
        // broadcasts are recorded.
        launchAndWait();
        listen();
        Audio530178 second = host.launch().get();
        host.waitFor("the saved list", () -> broadcasts.contains("PLAYLIST_LOADED null"));
        assertEquals(5, ((RecyclerView) second.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // No expansion shows that the second list came from the saved file.
        assertFalse(broadcasts.contains("PLAYLIST_EXPANDED null"));
    }

    @Test
    public void aFileOlderThanADayIsStale() throws Exception {
        try (FileOutputStream out = host.app.openFileOutput("Audio530178_playlist.json", 0)) {
            // Two days of milliseconds, 2 × 86,400,000, puts the timestamp well past the one-day
            // limit, so the load reports STALE.
            long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
            // The stale file has no items, so five items afterwards proves that the list was
            // rebuilt rather than loaded.
            out.write(("{\"timestamp\":" + twoDaysAgo + ",\"id\":\"old\",\"items\":[]}").getBytes("UTF-8"));
        }
        listen();
        Audio530178 screen = launchAndWait();
        assertEquals("PLAYLIST_NOT_LOADED STALE", broadcasts.get(0));
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void shuffleIsToggledSetFromTheMenuAndKept() {
        // The controller is kept so the first screen can be paused, stopped and destroyed before
        // the second launch.
        ActivityController<Audio530178> first = host.launch();
        Audio530178 screen = first.get();
        host.waitFor("the list saved", () -> Audio530178_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        ImageButton indicator = screen.findViewById(R.id.indicator_shuffle);
        // The tint while shuffle is off is kept, to check that turning shuffle off from the menu
        // restores it.
        Object offTint = indicator.getColorFilter();
        indicator.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN), indicator.getColorFilter());
        assertNotEquals(offTint, indicator.getColorFilter());

        menu(screen).performIdentifierAction(R.id.shuffle_mode_off, 0);
        assertEquals(offTint, indicator.getColorFilter());
        // Shuffle is turned on last, so that is the mode the next launch must show.
        menu(screen).performIdentifierAction(R.id.shuffle_mode_on, 0);
        first.pause().stop().destroy();

        Audio530178 again = host.launch().get();
        RecyclerView list = again.findViewById(R.id.recycler);
        // The second screen's list fills later, so the wait covers both a missing adapter and a
        // short list.
        host.waitFor("the saved list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, ((PlaylistAdapter) list.getAdapter()).playlist.shuffleMode);
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN), ((ImageButton) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // The menu is rebuilt and queued work drained so the check marks reflect the kept mode.
        again.invalidateOptionsMenu();
        host.run();
        assertTrue(menu(again).findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void repeatStepsThroughItsModes() {
        Audio530178 screen = launchAndWait();
        ImageButton indicator = screen.findViewById(R.id.indicator_repeat);
        // Each click steps off → current track → all tracks → off, with a toast and an icon for
        // each step.
        indicator.performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // getCreatedFromResId tells which drawable resource the indicator now shows.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        indicator.performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        indicator.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        menu(screen).performIdentifierAction(R.id.repeat_mode_all, 0);
        screen.invalidateOptionsMenu();
        host.run();
        assertTrue(menu(screen).findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu(screen).findItem(R.id.repeat_mode_off).isChecked());
        // The repeat mode is kept in shared preferences as the mode's name.
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.zaltavio.Hi1Music.AudioActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheTitle() {
        // This screen is used before its list is ready; sharing then falls back to the app's name.
        Audio530178 early = host.launch().get();
        menu(early).performIdentifierAction(R.id.share, 0);
        Intent sent = shadowOf(early).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Hi1Music", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Nothing played yet: no row is current
        Audio530178 screen = launchAndWait();
        menu(screen).performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Hi1Music", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // With no current track, going to it shows a toast instead of scrolling.
        menu(screen).performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        // Play with no current track plays the first one
        screen.findViewById(R.id.play).performClick();
        // Running queued work lets playback of the first track start, so the share text names it.
        host.run();
        menu(screen).performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Morning Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}

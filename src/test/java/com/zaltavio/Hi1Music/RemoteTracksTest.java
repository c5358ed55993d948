/*
 * Tests how the playlist manager service fetches and expands a remote playlist from a local
 * RadioServer, and how it ends loads and expansions that fail or are cancelled. Results are read
 * from the activity's list, the refresh menu item's action view and the manager's local ERROR
 * broadcasts. A Host per test launches the activity, starts the radio, runs queued work and polls
 * conditions, and is closed after each test. Most tests wait for the SAVED status first, because
 * the list is complete only after the first load, expand and save have run.
 */
package com.zaltavio.Hi1Music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteTracksTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own Host, closed in
     * tearDown.
     */
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    private static List<String> titles(Audio530178 screen) {
        // Titles are read from the adapter's playlist rather than from the rendered rows, so items
        // the RecyclerView has not laid out are counted too.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.playlist.getItem(i).title);
        }
        return titles;
    }

    private Audio530178 launchAndWait() {
        Audio530178 screen = host.launch().get();
        host.waitFor("the list saved", () -> Audio530178_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        return screen;
    }

    /** The statuses of the playlist manager's ERROR broadcasts, as they arrive. */
    private List<String> managerErrors() {
        List<String> errors = new ArrayList<>();
        // The category is added so the filter matches broadcasts that carry CATEGORY_DEFAULT; an
        // intent with a category the filter lacks is not delivered to it.
        IntentFilter filter = new IntentFilter("com.zaltavio.Hi1Music.Audio530178.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        // The list is filled later, as broadcasts are delivered, so callers poll it with waitFor
        // or drain queued work with host.run before reading it.
        return errors;
    }

    @Test
    public void firstStartExpandsTheRemotePlaylist() throws Exception {
        // The radio must be running before the launch, so the first expansion reaches the remote
        // entries: the five bundled titles become seven.
        host.startRadio();
        Audio530178 screen = launchAndWait();
        List<String> expected = Arrays.asList("Morning Tone", "Evening Chime", "Night Hum", "Harbour Bells",
            "Hi1 Radio Live", "Dusk Walk", "Lantern Light");
        assertEquals(expected, titles(screen));
        assertEquals("http://localhost:8765/files/lantern_light.wav", ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist.getUri(6));

        // The saved list comes back as it was.
        Playlist.File saved = new Playlist.File();
        // Reading the saved file back into a Playlist must give the same seven items that were
        // shown.
        saved.load(screen, "Audio530178_playlist.json");
        assertEquals(expected.size(), new Playlist(saved, screen, (byte) 0).size());
    }

    @Test
    public void refreshShowsProgressUntilTheListIsExpanded() throws Exception {
        RadioServer radio = host.startRadio();
        Audio530178 screen = launchAndWait();
        assertEquals(7, titles(screen).size());
        // With the radio stopped, the next expansion can only produce the five bundled entries,
        // which is how the test sees that the refresh finished.
        radio.stop();

        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        // An expanded action view on the refresh item is the progress indicator; it must show at
        // once and stay until the expansion ends.
        assertTrue(refresh.isActionViewExpanded());
        host.waitFor("the list expanded again", () -> titles(screen).size() == 5);
        host.waitFor("the progress hidden", () -> !refresh.isActionViewExpanded());

        // A failed expansion (no playlist to expand) hides the progress as well.
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        // The current playlist is cleared after the refresh is requested, so the expansion that
        // follows has nothing to expand and ends as ERROR_EXPANDING.
        Audio530178_PlaylistManager.setCurrentPlaylist(null);
        assertTrue(refresh.isActionViewExpanded());
        host.waitFor("the progress hidden", () -> !refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio530178_PlaylistManager.getStatus(screen));
    }

    @Test
    public void theManagersErrorPaths() {
        List<String> errors = managerErrors();

        // This LOAD carries no file name, unlike the one createLoadIntent builds, and it must fail
        // with ERROR_LOADING.
        host.app.startService(new Intent("com.zaltavio.Hi1Music.Audio530178.PlaylistManager.action.LOAD", null, host.app, Audio530178_PlaylistManager.class));
        host.waitFor("the load's error", () -> errors.contains("ERROR_LOADING"));

        // A CANCEL that arrives while a load runs ends it as cancelled.
        Audio530178_PlaylistManager manager = Robolectric.buildService(Audio530178_PlaylistManager.class).create().get();
        // The CANCEL goes through onStartCommand, so it is noted before onHandleIntent handles the
        // load that follows.
        manager.onStartCommand(new Intent("com.zaltavio.Hi1Music.Audio530178.PlaylistManager.action.CANCEL"), 0, 1);
        manager.onHandleIntent(Audio530178_PlaylistManager.createLoadIntent(host.app, "Audio530178_playlist.json"));
        // Draining queued work delivers the posted broadcasts before the list of errors is
        // checked.
        host.run();
        assertEquals(Arrays.asList("ERROR_LOADING", "CANCELLED_LOADING"), errors);
        // One that arrived before an expansion starts ends it as cancelled, and only that.
        Audio530178_PlaylistManager.setCurrentPlaylist(new Playlist());
        manager.onHandleIntent(new Intent("com.zaltavio.Hi1Music.Audio530178.PlaylistManager.action.EXPAND"));
        host.run();
        // The list keeps earlier entries, so exactly three of them proves that the expansion sent
        // only CANCELLED_EXPANDING and no other error.
        assertEquals(Arrays.asList("ERROR_LOADING", "CANCELLED_LOADING", "CANCELLED_EXPANDING"), errors);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio530178_PlaylistManager.getStatus(manager));
        // The hand-built service's lifecycle is ended here.
        manager.onDestroy();
    }

    @Test
    public void aCancelledExpansionBuildsNothing() throws Exception {
        // The remote playlist comes slowly, so the CANCEL arrives while it is fetched.
        host.startRadio().fileBytesPerSecond = 100;
        List<String> errors = managerErrors();
        Playlist pending = new Playlist();
        // The marked id lets assertSame prove that the cancelled expansion never replaced the
        // current playlist.
        pending.id = "pending";
        Audio530178_PlaylistManager.setCurrentPlaylist(pending);
        Intent expand = new Intent("com.zaltavio.Hi1Music.Audio530178.PlaylistManager.action.EXPAND", null, host.app, Audio530178_PlaylistManager.class);
        // The four extras name the bundled string arrays the expansion reads its entries from.
        expand.putExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio530178_track_files);
        expand.putExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio530178_track_titles);
        expand.putExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio530178_track_descriptions);
        expand.putExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio530178_track_types);
        host.app.startService(expand);
        host.run();
        // The pause lets the worker start the slow fetch; without it the CANCEL could land before
        // the expansion begins, which is the case the previous test covers.
        Thread.sleep(300);
        host.app.startService(new Intent("com.zaltavio.Hi1Music.Audio530178.PlaylistManager.action.CANCEL", null, host.app, Audio530178_PlaylistManager.class));
        host.waitFor("the cancelled expansion", () -> errors.contains("CANCELLED_EXPANDING"));
        assertSame(pending, Audio530178_PlaylistManager.getCurrentPlaylist());
    }
}

/*
 * Tests the track info dialog that the playlist screen opens when a row's "Track info" item is
 * chosen. The cases cover a bundled asset, a remote file, a live stream with its status page, a
 * failing loader and a configuration change. Each test launches the screen through a shared Host
 * and waits until the playlist status is SAVED before touching rows. Metadata comes from
 * ShadowMediaMetadataRetriever, keyed by data source. Status pages come either from the radio
 * server that host.startRadio runs or from a loopback HttpServer built by serve. tearDown stops
 * that server and then closes the host after every test.
 */
package com.zaltavio.Hi1Music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    /**
     * Set only by serve, so it stays null in tests that start no server of their own; tearDown
     * checks for that.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        host.close();
    }

    /**
     * Tests read and change items by index right after this returns, so it waits for the SAVED
     * status rather than only for the screen to exist.
     */
    private Audio530178 launch() {
        Audio530178 screen = host.launch().get();
        host.waitFor("list saved", () -> Audio530178_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        return screen;
    }

    private static AudioItem item(Audio530178 screen, int index) {
        // Tests set uri or description on the item this returns before choosing "Track info", and
        // expect the dialog to use the new values.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist.getItem(index);
    }

    private static boolean infoShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A title_text view tells the info dialog apart from the "Getting track info"
        // ProgressDialog. A showing spinner therefore gives false here.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    /** The "Getting track info" spinner is up. */
    private static boolean spinnerShowing() {
        // All shown dialogs are scanned, not just the latest, because the info dialog can sit on
        // top while an older spinner is still up.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private Dialog info() {
        host.waitFor("track info", TrackInfoTest::infoShowing);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as null, so assertEquals(null, ...) checks that the field is not
        // shown, not that its text is empty.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    /** Serves /7.html with the given status and body, counting requests, after the gate opens. */
    private String serve(int status, String body, AtomicInteger requests, CountDownLatch gate) throws Exception {
        // Port 0 lets the system pick a free loopback port, and the returned URL is built from the
        // port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            // The request is counted before the gate is awaited, so a test can see that the page
            // was asked for while the answer is still held back. A latch of 0 lets the answer go
            // at once.
            requests.incrementAndGet();
            try {
                gate.await();
            } catch (InterruptedException e) {
                return;
            }
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The URL names /live, like a stream item, while only /7.html is answered and counted. The
        // tests expect the app to fetch the status page from the stream URL's host and port.
        return "http://localhost:" + server.getAddress().getPort() + "/live";
    }

    @Test
    public void bundledTrackShowsItsTitleAndDescription() throws Exception {
        // Assets are told apart by their offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The title is registered under "asset@" plus this asset's offset, the same key the
        // transform gives the app's descriptor. Only morning_tone.wav therefore reports "Sunrise".
        long offset = host.app.getAssets().openFd("audio/morning_tone.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
            MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        Audio530178 screen = launch();
        host.choose(screen, 0, "Track info");
        Dialog dialog = info();
        assertEquals("Sunrise", text(dialog, R.id.title_text));
        assertEquals("A bright rising tone to start the day.", text(dialog, R.id.description_text));
        // With no artist metadata the heading is hidden as well as the text.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(null, text(dialog, R.id.album_text));
        assertEquals(null, text(dialog, R.id.year_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertFalse(spinnerShowing());
        // Another track's info shows that track's texts
        dialog.cancel();
        // After cancel, infoShowing is false until a new dialog is up. info() therefore waits for
        // row 1's dialog instead of returning row 0's.
        host.choose(screen, 1, "Track info");
        assertEquals("Evening Chime", text(info(), R.id.title_text));
        assertEquals("Two soft chimes for the evening.", text(info(), R.id.description_text));
    }

    @Test
    public void remoteFileShowsArtistAlbumAndYear() {
        Audio530178 screen = launch();
        // Metadata is keyed by the item's uri, so it can only be registered after launch, once the
        // item exists. The title asserted below is the item's own, as no title metadata is added.
        DataSource source = DataSource.toDataSource(item(screen, 3).uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Quay Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tides");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1998");
        host.choose(screen, 3, "Track info");
        Dialog dialog = info();
        assertEquals("Harbour Bells", text(dialog, R.id.title_text));
        assertEquals("Quay Band", text(dialog, R.id.artist_text));
        assertEquals("Tides", text(dialog, R.id.album_text));
        assertEquals("1998", text(dialog, R.id.year_text));
    }

    @Test
    public void liveStreamShowsTheServersStatus() throws Exception {
        host.startRadio();
        Audio530178 screen = launch();
        // A real listener is connected, and one byte is read so the radio server has counted it
        // before the status page is fetched. That listener is where the 1s below come from.
        HttpURLConnection listener = (HttpURLConnection) new URL(item(screen, 4).uri).openConnection();
        InputStream stream = listener.getInputStream();
        stream.read();
        host.choose(screen, 4, "Track info");
        Dialog dialog = info();
        // The listener is dropped only after the dialog is up, so the page was read while it was
        // still connected.
        listener.disconnect();
        // The title is the item's title, a blank line, then whichever of the two songs the server
        // was playing. In the status text, 64 kbps follows from the server's byteRate * 8 / 1000,
        // e.g. 8000 * 8 / 1000.
        assertTrue(text(dialog, R.id.title_text).matches("Hi1 Radio Live\n\n(Early Light|Midnight Drive)"));
        assertEquals("Online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 64 kbps",
            text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void unreadableStatusPageShowsTheTitleAndIsNotAskedAgain() throws Exception {
        Audio530178 screen = launch();
        AtomicInteger requests = new AtomicInteger();
        // Opening the dialog twice against a 404 page while only one request arrives shows that a
        // failed status result is kept and not fetched again.
        item(screen, 4).uri = serve(404, "<html><body>Not found</body></html>", requests, new CountDownLatch(0));
        for (int i = 0; i < 2; i++) {
            host.choose(screen, 4, "Track info");
            Dialog dialog = info();
            assertEquals("Hi1 Radio Live", text(dialog, R.id.title_text));
            assertEquals(null, text(dialog, R.id.shoutcast_text));
            dialog.cancel();
        }
        assertEquals(1, requests.get());
    }

    @Test
    public void pageThatIsNotAStatusPageShowsTheTitle() throws Exception {
        Audio530178 screen = launch();
        // A 200 answer whose body is not the comma-separated status still leads to the dialog,
        // with the item's title shown.
        item(screen, 4).uri = serve(200, "<html><body>Welcome, listener</body></html>", new AtomicInteger(), new CountDownLatch(0));
        host.choose(screen, 4, "Track info");
        assertEquals("Hi1 Radio Live", text(info(), R.id.title_text));
    }

    @Test
    public void failedLoaderToastsAndCancelledSpinnerStopsTheLoader() throws Exception {
        Audio530178 screen = launch();
        // Making the retriever throw for row 3's uri makes the loader fail. The test then expects
        // the toast, with no info dialog and no spinner left showing.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(screen, 3).uri), new IllegalArgumentException());
        host.choose(screen, 3, "Track info");
        host.waitFor("toast", () -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(infoShowing());
        assertFalse(spinnerShowing());

        AtomicInteger requests = new AtomicInteger();
        CountDownLatch gate = new CountDownLatch(1);
        // The closed gate holds the page's answer, so the loader is still waiting on the network
        // when the spinner is cancelled.
        item(screen, 4).uri = serve(200, "<html><body>1,1,1,32,1,64,Song</body></html>", requests, gate);
        host.choose(screen, 4, "Track info");
        host.waitFor("status page asked", () -> requests.get() == 1);
        // The task is kept before cancelling so that the same task can be checked after it ends.
        TrackInfoTask task = screen.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        gate.countDown();
        host.waitFor("loader ended", () -> task.getStatus() == AsyncTask.Status.FINISHED);
        // The gate is opened only after cancel. The loader then ends in the cancelled state and
        // shows no dialog for the page it finally reads.
        assertTrue(task.isCancelled());
        assertFalse(infoShowing());
    }

    @Test
    public void openDialogSurvivesAConfigurationChange() {
        ActivityController<Audio530178> controller = host.launch();
        Audio530178 screen = controller.get();
        host.waitFor("list saved", () -> Audio530178_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        // Eighty lines make the text taller than the dialog, so a scroll to 300 is possible and
        // its survival can be checked.
        String description = String.join("\n", Collections.nCopies(80, "A long description."));
        item(screen, 1).description = description;
        host.choose(screen, 1, "Track info");
        info().findViewById(R.id.scrollview).scrollTo(0, 300);
        assertEquals(300, info().findViewById(R.id.scrollview).getScrollY());
        // recreate builds a new activity. The dialog must then be found again with the same texts
        // and scroll position, owned by that new activity.
        controller.recreate();
        host.run();
        Dialog dialog = info();
        // Shown by the new screen, not left over from the old one
        assertSame(controller.get(), dialog.getOwnerActivity());
        assertEquals("Evening Chime", text(dialog, R.id.title_text));
        assertEquals(description, text(dialog, R.id.description_text));
        assertEquals(300, dialog.findViewById(R.id.scrollview).getScrollY());
    }
}

package com.zaltavio.Hi1Music;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void opensOnTheBundledPlaylist() {
        Audio530178 screen = host.launch().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        host.waitFor("the expanded list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        host.waitFor("the list saved", () -> Audio530178_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        assertEquals("Hi1Music", screen.getSupportActionBar().getTitle());
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(screen.getString(R.string.no_track), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}

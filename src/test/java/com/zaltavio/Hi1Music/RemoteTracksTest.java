package com.zaltavio.Hi1Music;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteTracksTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void firstStartExpandsTheRemotePlaylist() throws Exception {
        host.startRadio();
        Audio530178 screen = host.launch().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        host.waitFor("the list saved", () -> Audio530178_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        List<String> titles = new ArrayList<>();
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.playlist.getItem(i).title);
        }
        assertEquals(Arrays.asList("Morning Tone", "Evening Chime", "Night Hum", "Harbour Bells", "Hi1 Radio Live",
            "Dusk Walk", "Lantern Light"), titles);
    }
}

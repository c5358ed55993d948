/*
 * Runs the app once under Robolectric and prints what its screen shows. It launches the playlist
 * screen through Host and waits until the list has rows and Audio530178_PlaylistManager reports
 * that it is neither loading nor expanding. It then prints the action bar title, one line per row,
 * and the player's track title with its current and total time.
 */
package com.zaltavio.Hi1Music;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: launches the app's screen in its host, Robolectric, as the launcher does, lets
 * it load its playlist, and prints what the screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Host host = new Host();
        Audio530178 screen = host.launch().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // All three conditions are needed. Without the null check the adapter could be read before
        // it is set, and with rows still loading the printout would be partial.
        host.waitFor("the playlist", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
            && !Audio530178_PlaylistManager.isLoadingOrExpanding(screen));

        StringBuilder shown = new StringBuilder("\n" + screen.getSupportActionBar().getTitle() + "\n");
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = host.row(screen, i);
            // A row whose item_state view is VISIBLE is prefixed with "  > ". Every other row gets
            // four spaces, so all titles start in the same column.
            shown.append(row.findViewById(R.id.item_state).getVisibility() == View.VISIBLE ? "  > " : "    ")
                .append(((TextView) row.findViewById(R.id.item_title)).getText()).append('\n');
        }
        shown.append(((TextView) screen.findViewById(R.id.track_title)).getText()).append('\n')
            .append(((TextView) screen.findViewById(R.id.time_current)).getText()).append(" / ")
            .append(((TextView) screen.findViewById(R.id.time_total)).getText()).append('\n');
        System.out.println(shown);
        host.close();
    }
}

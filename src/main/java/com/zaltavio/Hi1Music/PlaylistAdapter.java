/*
 * Binds a Playlist to RecyclerView rows. Each row shows its item's title, and only the playlist's
 * current index also shows an icon for the playlist's Playing or Paused state. Listeners are fixed
 * when a holder is created and read the holder's adapter position at the moment of the tap or long
 * press, so a row that moved since it was bound still reports its present index. setPlaylist swaps
 * the whole list and redraws every row, and a null playlist shows no rows.
 */
package com.zaltavio.Hi1Music;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, marking the current row while it plays or is paused.
 * A tap plays the row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface PlaylistItemListener {
        void onItemClick(int position);
    }

    public interface PlaylistContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_title);
            state = (ImageView) itemView.findViewById(R.id.item_state);
        }
    }

    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final PlaylistContextListener contextListener;
    /**
     * Package-private, so code in the package can read the playlist the rows are bound from.
     * Replace it through setPlaylist, which also redraws.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener,
                           PlaylistContextListener contextListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist == null) ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is NO_POSITION (-1) while the row is being removed or just
                // after the data was replaced, and that value is passed on unchanged.
                itemListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The same position rule holds for the row whose menu is built.
                contextListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // 0 means no icon: setImageResource(0) clears the image, and the view is then made
        // INVISIBLE rather than GONE, so it keeps its space and titles stay aligned.
        int stateIcon = 0;
        // The current row in any state other than Playing or Paused keeps 0.
        if (playlist.isCurrentIndex(position)) {
            if (playlist.state == AudioService.State.Playing) {
                stateIcon = R.drawable.ic_play;
            } else if (playlist.state == AudioService.State.Paused) {
                stateIcon = R.drawable.ic_pause;
            }
        }
        holder.state.setImageResource(stateIcon);
        holder.state.setVisibility(stateIcon == 0 ? View.INVISIBLE : View.VISIBLE);
    }
}

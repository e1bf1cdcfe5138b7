/*
 * Binds each playlist position to a row inflated from rowLayout. The rows read the items and the
 * playback state directly from the Playlist, whose state field AudioService sets, so the adapter
 * keeps no copy of its own. setPlaylist swaps the reference and redraws every row. Each ViewHolder
 * remembers the position it was last bound to and passes taps and context-menu creation, with that
 * position, to the optional listeners.
 */
package com.pridetix.dj.kemarin.seventen;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description, with the current track marked as playing or paused.
 * A tap plays the track and a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnCreateContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnCreateContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then gives 0, so onBindViewHolder is never reached with a null
     * playlist.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
                            OnCreateContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist can differ in size and order, so every row is bound again.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
        // the layout params.
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Holders are reused for other positions, so the position is stored on each bind and the
        // listeners report the item the row shows now.
        holder.position = position;
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        // A null or empty description is hidden with GONE, so the row shrinks to the title alone.
        holder.descriptionView.setVisibility((item.description != null) && (item.description.length() > 0) ? View.VISIBLE : View.GONE);

        AudioService.State state = playlist.state;
        // With the current index 3 and state Paused, row 3 shows the pause icon and every other
        // row shows none; when Stopped, no row is marked.
        boolean current = (position == playlist.getCurrentIndex()) && (state != AudioService.State.Stopped);
        if (current) {
            holder.statusView.setImageResource(state == AudioService.State.Paused
                    ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
        }
        // INVISIBLE rather than GONE keeps the icon's space, so titles do not shift as the mark
        // moves between rows.
        holder.statusView.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final ImageView statusView;
        /**
         * Stays NO_POSITION until the first bind.
         */
        int position = RecyclerView.NO_POSITION;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.row_title);
            descriptionView = itemView.findViewById(R.id.row_description);
            statusView = itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // Either listener may be null, and then the event is ignored.
            if (clickListener != null) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateContextMenu(menu, position);
            }
        }
    }
}

/*
 * Shows a Playlist in a RecyclerView: each bind reads the item and whether its position is the
 * playlist's current one, and each row holder reports clicks and context-menu requests to the two
 * listeners by adapter position. setPlaylist swaps the data and redraws every row.
 */
package com.welnora.nuk_project.campursarijawa;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Rows of a playlist: title and description, the current row activated and in bold. */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    public interface RowClickListener {
        void onRowClick(int position);
    }

    public interface RowContextMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final RowClickListener clickListener;
    private final RowContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null. Then the list shows no rows and getItem returns null.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, RowClickListener clickListener,
                            RowContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, including the bold and activated marks of the current track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // The current row is both bold and activated, so the row's background can mark it too.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // GONE, not INVISIBLE, so a row with a null or empty description takes no space for it.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(current);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        /**
         * The holder listens for its own row's clicks and context menus, set up once when the row
         * is created.
         */
        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position in the adapter's current data, which may
            // differ from the position it was bound at.
            clickListener.onRowClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateRowContextMenu(menu, getAdapterPosition());
        }
    }
}

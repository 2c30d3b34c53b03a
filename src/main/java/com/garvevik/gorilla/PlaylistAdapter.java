/*
 * Displays a Playlist in a RecyclerView, one simple_list_item_1 row per item showing its title,
 * with the row at the playlist's current index bold and selected. setPlaylist swaps the list and
 * redraws every row; a null playlist shows no rows. Taps and context-menu requests pass on the
 * holder's adapter position, looked up when the event fires rather than when the row was made, so
 * a row reused for another position reports the new one.
 */
package com.garvevik.gorilla;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's sounds, one row each, titled; the current sound in bold. A tap on a row and a
 * long-press (its context menu) are handed to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(android.R.id.text1);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;
    /**
     * May be null; getItem and getItemCount then give null and 0.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the items, their count and the current index may all differ.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(
                inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During a removal this may be RecyclerView.NO_POSITION (-1); the listener
                // receives it as given.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        // The bold style follows the current index only when a row is bound, so a new index shows
        // once rows are rebound, for example by setPlaylist.
        boolean current = (position == playlist.getCurrentIndex());
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setSelected(current);
    }
}

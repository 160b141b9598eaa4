/*
 * Binds a Playlist to a RecyclerView. getItemCount and getItem read the held playlist, and a null
 * playlist gives no rows. onBindViewHolder writes each track's title into a row whose root view
 * must be a TextView. onCreateViewHolder attaches the tap and context-menu listeners once per row,
 * and they report the row's adapter position at the moment of the event, so callers map it back
 * with getItem. setPlaylist swaps the list and rebinds every row.
 */
package com.mivorio.dev633959.app858346;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track's row activated. A tap plays
 * the row's track; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface OnItemClickListener
    {
        void onItemClick(int position);
    }

    public interface OnTrackContextMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder
    {
        RowHolder(View row)
        {
            super(row);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    /**
     * Layout inflated for every row; onBindViewHolder casts its root to TextView, so the root must
     * be one.
     */
    private final int rowLayoutId;
    /**
     * May be null; getItem then answers null and getItemCount 0.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnTrackContextMenuListener menuListener,
            Playlist playlist, int rowLayoutId)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Rebinds every row, since the new list may differ in length and in which track is
        // current.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The position is read at tap time, not captured at bind time, so it stays right
                // after rows move without a rebind.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                // The listener fills the menu for whatever track sits at the row's current
                // position when the menu opens.
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        ((TextView) holder.itemView).setText(item != null ? item.title : "");
        // Set on every bind so a recycled row loses the highlight of a track that is no longer
        // current.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}

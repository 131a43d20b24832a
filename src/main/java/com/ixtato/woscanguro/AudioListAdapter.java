/*
 * Binds a Playlist to a RecyclerView, one row per track, showing the title and an optional
 * description. Each row's click and context-menu listeners are set once, when the holder is
 * created, and look up the row's position at event time. The context menu gets the screen's own
 * items from ItemContextMenuListener first. Playback items follow, chosen by track type and by
 * whether the row is the playlist's current track. A null playlist shows an empty list.
 */
package com.ixtato.woscanguro;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the playlist's tracks, one row each (title and description). A tap plays the row, a long
 * press opens its context menu. The menu items reach the activity's onContextItemSelected with
 * the action as group id and the row position as item id.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder>
{
    public interface ItemContextMenuListener
    {
        void buildContextMenu(ContextMenu menu, int position);
    }

    public interface ItemClickListener
    {
        void onItemClicked(int position);
    }

    // Context menu groups the screens handle in onContextItemSelected.
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_STREAM = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_PLAY_FROM_START = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    private final Context context;
    private final ItemContextMenuListener contextMenuListener;
    private final ItemClickListener clickListener;
    private final int rowLayout;
    /**
     * Null until set; a null playlist counts as an empty list.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemContextMenuListener contextMenuListener,
            ItemClickListener clickListener, Playlist playlist, int rowLayout)
    {
        this.context = context;
        this.contextMenuListener = contextMenuListener;
        this.clickListener = clickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;

        // Every row is rebound, since the new list may differ anywhere.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        if (playlist == null) {
            return null;
        }

        // Range checks are left to Playlist.getItem.
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        // The holder is captured rather than the position, because a recycled or moved row's
        // position changes after creation; getAdapterPosition gives the current one.
        final ViewHolder holder = new ViewHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (clickListener != null) {
                    clickListener.onItemClicked(holder.getAdapterPosition());
                }
            }
        });

        // Registered on the row, so the items go to the activity's onContextItemSelected.
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                int position = holder.getAdapterPosition();

                // -1 means the row has no position in the current data, for instance while it is
                // being removed, so no menu is built.
                if (position < 0) {
                    return;
                }

                if (contextMenuListener != null) {
                    // The screen's items come first, then the playback items, and that is their
                    // order in the menu.
                    contextMenuListener.buildContextMenu(menu, position);
                }

                addPlaybackItems(menu, position);
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = getItem(position);

        // A null item gives a blank row rather than an exception.
        if (item == null) {
            holder.titleView.setText("");
            holder.descriptionView.setVisibility(View.GONE);
            return;
        }

        holder.titleView.setText(item.title);

        // GONE lets the row shrink. Both branches set the visibility because a recycled holder
        // keeps whatever an earlier row set.
        if (TextUtils.isEmpty(item.description)) {
            holder.descriptionView.setVisibility(View.GONE);
        }
        else {
            holder.descriptionView.setText(item.description);
            holder.descriptionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Download groups for cacheable files (not live streams), play for every row, and pause, stop
     * and play from start for the playlist's current track.
     */
    private void addPlaybackItems(ContextMenu menu, int position)
    {
        AudioItem item = getItem(position);

        if (item == null) {
            return;
        }

        // Example: a current remote FILE gets eight items (download and play, download, cancel,
        // play, pause, stop, play from start, delete). A current LIVE item gets play stream, pause
        // and stop. An ASSET that is not current gets only play.
        boolean live = item.trackType.isLiveStream();
        boolean downloadable = item.isCacheable() && !live;

        if (downloadable) {
            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
            menu.add(GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        }

        if (live) {
            menu.add(GROUP_PLAY_STREAM, position, Menu.NONE, R.string.audio_context_menu_play_stream);
        }
        else {
            menu.add(GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
        }

        // playlist is non-null here, since getItem returned an item.
        if (playlist.isCurrentIndex(position)) {
            menu.add(GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);

            if (!live) {
                menu.add(GROUP_PLAY_FROM_START, position, Menu.NONE, R.string.audio_context_menu_play_from_start);
            }
        }

        if (downloadable) {
            menu.add(GROUP_DELETE_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_delete_download);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView titleView;
        final TextView descriptionView;

        /**
         * The row layout must contain row_title and row_description; otherwise the fields are null
         * and binding throws NullPointerException.
         */
        ViewHolder(View itemView)
        {
            super(itemView);

            titleView = (TextView)itemView.findViewById(R.id.row_title);
            descriptionView = (TextView)itemView.findViewById(R.id.row_description);
        }
    }
}

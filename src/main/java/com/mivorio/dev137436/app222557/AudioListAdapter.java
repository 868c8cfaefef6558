/*
 * Binds one row per playlist item. It reads the size, items, current index and player state
 * straight from the Playlist object, and each uri's cache state from the map AudioCacheService
 * registers under CACHE_FILE. Rows keep no data of their own: clicks and context menus pass the
 * holder's current adapter position back to the screen, which uses getItem. setPlaylist rebinds
 * every row, and other changes show only when a row is bound again.
 */
package com.mivorio.dev137436.app222557;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in a screen's row layout: title, description, and a status line that
 * tells what plays and the track's cache state. Taps and context menus go to the screen.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    /** The cache file every screen makes current in AudioCacheService. */
    static final String CACHE_FILE = "audio_cache.dat";

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null, and the list then has no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null when no playlist is set.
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
        if (item == null) {
            return;
        }
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        String status = "";
        // Only the row at the current index shows the player state, and never while stopped; e.g.
        // the current row reads "Playing" during playback.
        if (playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlaybackState.Stopped) {
            status = playlist.playerState.name();
        }
        // Looked up on every bind; until the service has registered this map, no row shows a cache
        // state.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        if (cacheMap != null && cacheMap.contains(item.uri)) {
            CacheItem.CacheState state = cacheMap.getState(item.uri);
            // The cache state is left out when it names the same word as the player state,
            // compared without case. Otherwise it is added in lower case after a middle dot, e.g.
            // "Playing · downloaded", or alone as "downloaded".
            if (state != null && state != CacheItem.CacheState.NONE && !state.name().equalsIgnoreCase(status)) {
                status += (status.isEmpty() ? "" : " · ") + state.name().toLowerCase();
            }
        }
        holder.status.setText(status);
        // GONE rather than INVISIBLE, so a row without status takes no room for that line.
        holder.status.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getAdapterPosition gives the row's position at tap time, which is
                // RecyclerView.NO_POSITION (-1) while the list is being updated; the listener gets
                // that value as is.
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }
}

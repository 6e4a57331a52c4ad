/*
 * Adapts a Playlist to a RecyclerView. getItemCount and getItem read the list held in the playlist
 * field, and setPlaylist swaps it and redraws every row. Each row's cache label is looked up on
 * every bind from the map AudioCacheService registers under this screen's cache file name, so
 * labels change only when the adapter is told to rebind. Tap and long-press callbacks read the
 * holder's adapter position when they fire, not the position it was bound at.
 */
package com.cyrevik.ayat_alkursi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks with the row layout it is given. A row shows the title, the
 * description, a mark on the current track and the track's download cache state; a tap goes to
 * the ItemClickListener and a long press builds the ContextMenuListener's menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Receives row taps; the position may be -1 (RecyclerView.NO_POSITION). */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills a row's context menu; the position may be -1 (RecyclerView.NO_POSITION). */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Inflated once per row; the layout must hold row_title, row_description, row_state and
     * row_current_mark, because RowHolder reads each of them.
     */
    private final int rowLayoutRes;
    /** The screen's cache file, under which AudioCacheService registers the screen's cache map. */
    private final String cacheFileName;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
        // Taken from the host's class name: a context of class Audio23818 gives
        // "Audio23818_cache.dat". AudioService.cachedPath builds the same name from the last
        // segment of a playlist id, so the labels here and the cached paths there come from one
        // map.
        this.cacheFileName = context.getClass().getSimpleName() + "_cache.dat";
    }

    /** Shows another playlist (may be null). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row; with a null playlist getItemCount becomes 0 and the list shows empty.
        notifyDataSetChanged();
    }

    /** Returns the track at position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, because RecyclerView
        // attaches the row itself.
        View row = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
        final RowHolder holder = new RowHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The position is read at tap time, so it follows inserts and moves made since
                // binding; it is -1 while the row is being removed.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        RowHolder holder = (RowHolder) viewHolder;
        // Binding only happens while getItemCount is above 0, so playlist is non-null below.
        AudioItem item = getItem(position);
        String title = item != null ? item.title : null;
        // A null or empty title shows the track_has_no_title string rather than a blank line.
        holder.title.setText(title != null && title.length() > 0 ? title : context.getString(R.string.track_has_no_title));
        String description = item != null ? item.description : null;
        setOptionalText(holder.description, description);
        // INVISIBLE rather than GONE, so the row keeps its layout whether or not it is the current
        // track.
        holder.currentMark.setVisibility(playlist.getCurrentIndex() == position ? View.VISIBLE : View.INVISIBLE);
        setOptionalText(holder.state, item != null ? describeCacheState(item.uri) : null);
    }

    private static void setOptionalText(TextView view, String text) {
        view.setText(text);
        // Null or empty text hides the view with GONE, so the row collapses instead of keeping a
        // blank line.
        view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /** Returns the label of the track's cache state, or null when there is nothing to show. */
    private String describeCacheState(String uri) {
        // No registered map means no label at all.
        AudioCacheMap cache = AudioCacheService.getCacheMap(cacheFileName);
        if (cache == null || uri == null || !cache.hasItem(uri)) {
            return null;
        }
        CacheItem.CacheState state = cache.getState(uri);
        // A null state, or one with no case below, falls through to the downloaded flag; an item
        // flagged downloaded with a null state still shows the downloaded label.
        if (state != null) {
            switch (state) {
                case QUEUED:
                    return context.getString(R.string.ui_cache_queued);
                case DOWNLOADING:
                    return context.getString(R.string.ui_cache_downloading);
                case DOWNLOADED:
                    return context.getString(R.string.ui_cache_downloaded);
                case CANCELLED:
                    return context.getString(R.string.ui_cache_cancelled);
                case ERROR:
                    return context.getString(R.string.ui_cache_error);
                case PLAYING:
                    return context.getString(R.string.ui_cache_playing);
                case STREAMING:
                    return context.getString(R.string.ui_cache_streaming);
                case PAUSED:
                    return context.getString(R.string.ui_cache_paused);
                default:
                    break;
            }
        }
        return cache.isDownloaded(uri) ? context.getString(R.string.ui_cache_downloaded) : null;
    }

    /**
     * Finds the row's views once per inflated row, so each bind only sets text and visibility.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;
        final View currentMark;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            currentMark = row.findViewById(R.id.row_current_mark);
        }
    }
}

/*
 * Adapts a Playlist to a RecyclerView: the row count and items come from the playlist, and a null
 * playlist gives no rows. Each RowHolder reports its tap and long press through
 * getAdapterPosition, so the index is the row's current place. The row menu is built first by the
 * outside listener, then by addRowGroups from the shared audio cache and the player state the
 * playlist records. setPlaylist swaps the data and redraws every row.
 */
package alquran.murottal.mp3.syaikh.mansour.alsalmi.holy.quran;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track showing its title; the playlist's current track is bold and marked. A tap
 * reports the row, and a long press opens the row menu: the listener's groups, then the
 * download (11 to 13, 19) and playback (14 to 18) groups, each item's id being the row.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
                            OnItemContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn because nothing tells which rows the new playlist changes.
        notifyDataSetChanged();
    }

    /**
     * Null outside the playlist.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(
                LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = item != null ? item.title : "";
        // Binding reads playlist directly; it relies on getItemCount returning rows only while a
        // playlist is set.
        boolean current = playlist.isCurrentIndex(position);
        TextView view = (TextView) holder.itemView;
        // For example, the current row titled "Al-Fatihah" shows a play triangle, a space and the
        // title in bold, while other rows show the plain title.
        view.setText(current ? "\u25B6 " + title : title);
        view.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Download entries follow the track's cache status; playback entries follow the player state
     * the playlist records for its current track.
     */
    private void addRowGroups(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // Live streams and assets get no download entries; only non-stream URLs do.
        if (item.isDownloadable() && !item.mediaType.isLiveStream()) {
            // The same cache file name that AudioService plays from, so the menu matches what play
            // would use.
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            CacheItem.CacheStatus status = cache != null ? cache.getStatus(item.path) : null;
            // A pinned entry wins over any status, so a cached track offers only delete. QUEUED or
            // DOWNLOADING offers cancel, and anything else, including a missing cache, offers both
            // download entries.
            if ((cache != null) && cache.isCached(item.path)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
            } else if ((status == CacheItem.CacheStatus.QUEUED)
                    || (status == CacheItem.CacheStatus.DOWNLOADING)) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        // Only the current row takes the player state; every other row counts as stopped and is
        // offered play.
        AudioService.State state = playlist.isCurrentIndex(position) ? playlist.playerState : null;
        if (state == AudioService.State.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else if (state == AudioService.State.Paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        // Stop and reset position appear only for a prepared track, that is one playing or paused.
        if ((state == AudioService.State.Playing) || (state == AudioService.State.Paused)) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        RowHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The index is read at tap time, so it follows rows moved since binding.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo info) {
            int position = getAdapterPosition();
            // The listener adds its groups before this adapter's, which sets their order in the
            // menu.
            menuListener.onCreateItemContextMenu(menu, position);
            addRowGroups(menu, position);
        }
    }
}

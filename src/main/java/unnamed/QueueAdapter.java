/*
 * Renders the play queue: each row shows a track's text and play count, swaps its artwork for a
 * wave view on the row at getCurrentIndex, and switches between an action handle and a drag handle
 * by isEditMode. A set of selected keys, matched against track titles, tints selected rows.
 * toggleSelection, clearSelection and removeItem change data without refreshing any row, so
 * callers must notify the adapter afterwards for changes to show. Playback state, edit mode and
 * handle taps come from the subclass.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rallabex.lienkhucnhacvang.nhactrutinh.R;
import com.rallabex.lienkhucnhacvang.nhactrutinh.widget.WaveView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class QueueAdapter extends AdBaseAdapter<TrackRecord> {
    /**
     * Translucent black drawn behind selected rows; unselected rows get a transparent background.
     */
    public static final int CHECKED_BACKGROUND = Color.parseColor("#40000000");

    private final DecimalFormat playCountFormat = new DecimalFormat("#,###");
    private final Set<String> selectedKeys;
    private View.OnTouchListener touchListener;

    protected QueueAdapter(Context context, ArrayList<TrackRecord> items) {
        super(context, items);
        // A concurrent set, so it can be changed while another thread iterates it without a
        // ConcurrentModificationException.
        selectedKeys = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    }

    @Override
    public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return new QueueViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.media_queue_item, parent, false));
    }

    @Override
    public void bindItemViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final TrackRecord track = getItem(position);
        if (track != null && holder instanceof QueueViewHolder) {
            final QueueViewHolder queueHolder = (QueueViewHolder) holder;
            queueHolder.artist.setText(track.getAlbum() != null && !track.getAlbum().equalsIgnoreCase("null") ? track.getAlbum() : "");
            queueHolder.title.setText(track.getArtist() != null && !track.getArtist().equalsIgnoreCase("null") ? track.getArtist() : "");
            queueHolder.playCount.setText(track.getSize() <= 0 ? "100.000+" : playCountFormat.format(track.getSize()));

            // Only the current row shows the wave, animated while isPlaying is true; every other
            // row stops its wave and loads artwork, which resets a view recycled from the previous
            // current row.
            if (getCurrentIndex() == position) {
                queueHolder.waveView.setVisibility(View.VISIBLE);
                queueHolder.albumArt.setVisibility(View.GONE);
                queueHolder.waveView.setPlaying(isPlaying());
            } else {
                queueHolder.waveView.setVisibility(View.GONE);
                queueHolder.albumArt.setVisibility(View.VISIBLE);
                queueHolder.waveView.setPlaying(false);
                ImageLoader.getInstance().displayImage(track.getPath(), queueHolder.albumArt);
            }

            // Edit mode hides the action handle and shows the drag handle; outside edit mode it is
            // the reverse.
            queueHolder.actionHandle.setVisibility(isEditMode() ? View.GONE : View.VISIBLE);
            queueHolder.dragHandle.setVisibility(isEditMode() ? View.VISIBLE : View.GONE);

            // Selection is keyed by the track's title, so tracks with equal titles are selected
            // together.
            queueHolder.background.setBackgroundColor(isSelected(track.getTitle()) ? CHECKED_BACKGROUND : Color.TRANSPARENT);

            // Rows bound before setTouchListener is called get no drag listener until they are
            // rebound.
            if (touchListener != null) {
                queueHolder.dragHandle.setOnTouchListener(touchListener);
            }

            queueHolder.actionHandle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onHandleClick(queueHolder, track);
                }
            });
        }
    }

    public void toggleSelection(String key) {
        // Null or empty keys are ignored; any other key flips between selected and unselected.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (!isSelected(key)) {
            selectedKeys.add(key);
        } else {
            selectedKeys.remove(key);
        }
    }

    public void clearSelection() {
        if (selectedKeys != null) {
            selectedKeys.clear();
        }
    }

    private boolean isSelected(String key) {
        // Empty or null keys never count as selected.
        return !TextUtils.isEmpty(key) && selectedKeys.contains(key);
    }

    public abstract void onHandleClick(RecyclerView.ViewHolder viewHolder, TrackRecord track);

    public abstract boolean isPlaying();

    public abstract int getCurrentIndex();

    public abstract boolean isEditMode();

    /**
     * Returns the live set, so changes made through it change the adapter's selection.
     */
    public Set<String> getSelectedKeys() {
        return selectedKeys;
    }

    public int getSelectedCount() {
        return selectedKeys != null ? selectedKeys.size() : 0;
    }

    public void removeItem(String songId) {
        if (songId == null) {
            return;
        }
        // Removes every track whose title equals the given string, not just the first, removing
        // through the iterator so the loop stays valid.
        for (Iterator<TrackRecord> iterator = getItems().iterator(); iterator.hasNext(); ) {
            TrackRecord track = iterator.next();
            if (track.getTitle() != null && songId.equals(track.getTitle())) {
                iterator.remove();
            }
        }
    }

    private class QueueViewHolder extends BaseViewHolder {
        private View background;
        private TextView title;
        private TextView artist;
        private TextView playCount;
        private ImageView albumArt;
        private WaveView waveView;
        private ImageView actionHandle;
        private ImageView dragHandle;

        public QueueViewHolder(View view) {
            super(view);
            background = view.findViewById(R.id.viewBackground);
            title = view.findViewById(R.id.title);
            artist = view.findViewById(R.id.artist);
            playCount = view.findViewById(R.id.playcount);
            albumArt = view.findViewById(R.id.album_art);
            waveView = view.findViewById(R.id.wave_view);
            actionHandle = view.findViewById(R.id.imgActionHandle);
            dragHandle = view.findViewById(R.id.imgDragHandle);

        }
    }

    /**
     * Takes effect on rows as they are next bound.
     */
    public void setTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

}

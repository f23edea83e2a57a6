/*
 * Binds the shared PlayQueue to a RecyclerView and keeps the two in step. Clicks set the queue
 * index and start playback, while drags, swipes and bulk removal edit the adapter's list and then
 * look up the queue index again from currentSongId. showItems builds the views, registers with the
 * full playback controls fragment and at once replays its current state and song;
 * onDetachedFromWindow unregisters. Playback callbacks only refresh rows, and a list emptied by
 * removal finishes the host activity.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.tabview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallabex.lienkhucnhacvang.nhactrutinh.R;
import com.rallabex.lienkhucnhacvang.nhactrutinh.fragment.BasePlaybackFragment;
import com.rallabex.lienkhucnhacvang.nhactrutinh.fragment.FullPlaybackControlsFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import unnamed.AdItem;
import unnamed.ItemAdapter;
import unnamed.MediaBottomSheet;
import unnamed.NetworkUtils;
import unnamed.PlayQueue;
import unnamed.QueueAdapter;
import unnamed.TrackRecord;

/**
 * Shows the play queue from PlayQueue, with reordering, swipe-to-remove and a multi-select mode.
 * Rows are keyed by getTitle(), so selection, the tracked current song and removal all treat two
 * rows with the same title as one. Subclasses hear about selection changes through
 * onPositionChanged and onSelectionCountChanged.
 */
public abstract class NowPlayingTabView extends AbstractTabView<TrackRecord> implements BasePlaybackFragment.ControlListener, BasePlaybackFragment.PlaybackListener, ItemAdapter.OnItemClickListener {
    private RecyclerView recyclerView;
    /**
     * Created in showItems; reset, selectAll, removeSelected, finishIfEmpty and onSongChanged
     * check it for null because they can run before that.
     */
    private QueueAdapter adapter;
    /**
     * Last non-null state passed to onPlaybackStateChanged; until one arrives, the adapter's
     * isPlaying treats it as STATE_NONE, so no row shows as playing.
     */
    private PlaybackStateCompat playbackState;
    private FullPlaybackControlsFragment playbackControls;
    private ItemTouchHelper itemTouchHelper;
    /**
     * True from the first long click until reset; read by the adapter's isEditMode and by the
     * swipe and long-press drag switches.
     */
    private boolean selectionMode;
    /**
     * Title of the song taken as current. It is the key used to find the playing row again after
     * rows move or are removed, and selected rows with this title are skipped by bulk removal.
     */
    private String currentSongId;
    /**
     * Set by selectAll and cleared by reset.
     */
    private boolean allSelected;

    public NowPlayingTabView(Activity activity) {
        super(activity);
        // getData runs after the field initializers, so swipeCallback and touchListener already
        // exist if it leads to showItems.
        getData();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the listeners that showItems added; the field is null when showItems never ran
        // or the fragment was not found.
        if(playbackControls != null){
            playbackControls.removeControlListener(this);
            playbackControls.removePlaybackListener(this);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected ArrayList<TrackRecord> fetchItems() {
        return PlayQueue.getInstance().getSongs();
    }

    @Override
    protected void showRetryButton() {
        // Replaces every child, including any list built earlier, with a centered label from
        // R.string.label_song_empty.
        removeAllViews();
        TextView tv = new TextView(activity);
        tv.setText(R.string.label_song_empty);
        setGravity(Gravity.CENTER);
        addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void showItems(ArrayList<TrackRecord> items) {
        super.showItems(items);
        View view = activity.getLayoutInflater().inflate(R.layout.layout_recycleview, this, false);
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh is turned off; the queue changes here only through clicks, drags, swipes
        // and removal.
        swipeRefreshLayout.setEnabled(false);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);
        adapter = new QueueAdapter(activity, items) {
            @Override
            public int getCurrentIndex() {
                // Returns -1 for an empty queue, so no row is marked as current.
                return !PlayQueue.getInstance().isEmpty() ? PlayQueue.getInstance().getIndex() : -1;
            }

            @Override
            public boolean isPlaying() {
                int state = playbackState == null ? PlaybackStateCompat.STATE_NONE : playbackState.getState();
                return state == PlaybackStateCompat.STATE_PLAYING;
            }

            @Override
            public boolean isEditMode() {
                return selectionMode;
            }

            @Override
            public void onHandleClick(RecyclerView.ViewHolder holder, TrackRecord song) {
                if(song == null || holder == null)
                    return;
                // The menu gets the row's adapter position at click time, which stays correct
                // after rows have been moved.
                MediaBottomSheet.showNowPlayingMenu(NowPlayingTabView.this.getFragmentActivity(), song, holder.getAdapterPosition());
            }
        };
        // One helper handles both dragging and swiping; touchListener also uses it to start drags
        // from a touched row.
        itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        adapter.setTouchListener(touchListener);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        setGravity(Gravity.TOP);
        addView(view);

        // If the fragment is not found, no playback callbacks are registered and rows are never
        // refreshed for state or song changes.
        playbackControls = (FullPlaybackControlsFragment) getFragmentActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_full_playback_controler);
        if (playbackControls != null) {
            playbackControls.addPlaybackListener(this);
            playbackControls.addControlListener(this);
            // The adapter must already exist here, because onPlaybackStateChanged uses it without
            // a null check.
            onPlaybackStateChanged(playbackControls.getPlaybackState());
            onSongChanged(playbackControls.getCurrentSong());
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        TrackRecord song = adapter.getItem(position);
        if (song == null)
            return;

        // The network check comes first, so without a connection even selection toggling does
        // nothing.
        if (!NetworkUtils.isNetworkConnected(activity)) {
            Toast.makeText(activity, R.string.label_no_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        if (selectionMode) {
            // In selection mode only this row is rebound before the new count is reported to the
            // subclass.
            adapter.toggleSelection(song.getTitle());
            adapter.notifyItemChanged(position);
            onSelectionCountChanged(adapter.getSelectedCount());
        } else {
            // Without a media controller the click is ignored, leaving the queue index unchanged.
            if (MediaControllerCompat.getMediaController(activity) == null)
                return;
            // The clicked adapter position becomes the queue index as is, for example tapping the
            // fourth row sets index 3, before play is requested.
            updateQueuePosition(position, true);
            adapter.notifyItemChanged(position);

            MediaControllerCompat controller = getSupportMediaController();
            if (controller != null) {
                // currentSongId changes only when a controller exists, so it stays on the old song
                // if play cannot be sent.
                currentSongId = song.getTitle();
                controller.getTransportControls().play();
            }
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // A long click only enters selection mode; once the mode is on, further long clicks do
        // nothing.
        if (selectionMode || adapter == null)
            return;
        TrackRecord song = adapter.getItem(position);
        if (song == null)
            return;

        selectionMode = true;
        adapter.toggleSelection(song.getTitle());
        // A full rebind is needed because every row must redraw in edit mode, not just the pressed
        // one.
        adapter.notifyDataSetChanged();

        // The subclass gets the long-pressed position so it can react to the mode starting.
        onPositionChanged(position);
    }

    @Override
    public void onPlayAction() {
    }

    @Override
    public void onPauseAction() {
    }

    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state) {
        // A null state is ignored and the last known state is kept.
        if (state != null) {
            playbackState = state;
            int s = playbackState.getState();
            // Only playing and stopped states refresh the row at the queue index; paused,
            // buffering and other states leave rows as they are.
            if ((s == PlaybackStateCompat.STATE_PLAYING || s == PlaybackStateCompat.STATE_STOPPED)) {
                adapter.notifyItemChanged(PlayQueue.getInstance().getIndex());
            }
        }
    }

    @Override
    public void onSongChanged(TrackRecord song) {
        if (song != null) {
            currentSongId = song.getTitle();
            // An empty title falls back to PlayQueue's current song, so currentSongId still names
            // a row when possible.
            if (TextUtils.isEmpty(currentSongId)) {
                TrackRecord current = PlayQueue.getInstance().getCurrentSong();
                if (current != null)
                    currentSongId = current.getTitle();
            }
        }
        // Callbacks that arrive before showItems only update currentSongId.
        if (adapter == null || recyclerView == null)
            return;
        // Scrolls to the queue index and rebinds every row so the current-row marker moves.
        recyclerView.scrollToPosition(PlayQueue.getInstance().getIndex());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStopAction() {
        // Dereferences adapter directly; this is reached only through the listener that showItems
        // registers after creating it.
        adapter.notifyItemChanged(PlayQueue.getInstance().getIndex());
    }

    public void reset() {
        // The flags clear even without an adapter, so selection mode is off once views are built.
        selectionMode = false;
        allSelected = false;
        if (adapter == null)
            return;
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
    }

    public abstract void onPositionChanged(int position);
    public abstract void onSelectionCountChanged(int count);

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void selectAll() {
        // If every row is already selected, the loop toggles each title once more; otherwise the
        // selection is cleared first and each title is toggled from unselected. Example: with 2 of
        // 5 selected, the clear and then 5 toggles follow.
        if (selectionMode && adapter != null) {
            allSelected = adapter.getSelectedCount() == adapter.getItemCount();
            if (!allSelected) {
                allSelected = true;
                adapter.clearSelection();
            }
            for (int i = 0; i < adapter.getItemCount(); i++) {
                adapter.toggleSelection(adapter.getItem(i).getTitle());
            }
            adapter.notifyDataSetChanged();
            onSelectionCountChanged(adapter.getSelectedCount());
        }
    }

    public void removeSelected() {
        // Without a known current song nothing is removed, because each selected key is compared
        // with currentSongId.
        if (adapter == null || currentSongId == null)
            return;
        Set<String> selected = adapter.getSelectedKeys();
        if (!selected.isEmpty()) {
            for (String s : selected) {
                if (s == null)
                    continue;
                // The currently playing row stays in the list and keeps playing.
                if (!currentSongId.equals(s)) {
                    adapter.removeItem(s);
                    stopIfCurrent(s);
                }
            }
            // Removals shift positions, so the queue index is looked up again from currentSongId;
            // with rows A, B, C playing C at index 2, removing A leaves C at 1 and sets index 1.
            refreshCurrentPosition();
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
        // The count is reported even when nothing was selected; finishIfEmpty then closes the host
        // activity if no rows remain.
        onSelectionCountChanged(adapter.getSelectedCount());
        finishIfEmpty();
    }


    /** Stop if current playing song is deleted */
    private void stopIfCurrent(String key) {
        if (adapter == null || key == null) return;
        if (currentSongId == null) return;

        // A match pauses playback through the transport controls rather than stopping it.
        if (currentSongId.equals(key)) {
            MediaControllerCompat controller = getSupportMediaController();
            if (controller != null) controller.getTransportControls().pause();
        }
    }

    /**
     * Called at the end of each removal path; an emptied list closes the host activity.
     */
    private void finishIfEmpty() {
        if (adapter == null)
            return;
        if (adapter.isEmpty()) {
            activity.finish();
        }
    }

    private void refreshCurrentPosition() {
        // The position argument is ignored when lastClick is false. The index comes from
        // currentSongId instead; the index stays if that song is no longer listed.
        updateQueuePosition(0, false);
    }

    /**
     * With lastClick true the given adapter position is written to PlayQueue as is, which relies
     * on adapter and queue positions matching; with false the index comes from currentSongId.
     */
    private void updateQueuePosition(int position, boolean lastClick) {
        int realPosition = !lastClick ? indexOfSong(currentSongId) : position;
        // An unknown current song leaves the playlist's index as it is.
        if (realPosition != -1) {
            PlayQueue.getInstance().setIndex(realPosition);
        }
    }

    /**
     * Linear scan that returns the first row whose title equals key, so with duplicate titles the
     * earliest row wins; a null key always gives -1.
     */
    private int indexOfSong(String key) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            TrackRecord item = adapter.getItem(i);
            if (item == null || item.getTitle() == null || key == null) continue;
            if (item.getTitle().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returning false after starting a drag on ACTION_DOWN lets the touched view still handle the
     * event; any other event, or a view outside a row, is consumed.
     */
    private OnTouchListener touchListener = new OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            if (MotionEventCompat.getActionMasked(e) == MotionEvent.ACTION_DOWN) {
                RecyclerView.ViewHolder vh = recyclerView.findContainingViewHolder(v);
                if (vh != null) {
                    // The drag starts at touch-down without a long press, so it does not depend on
                    // isLongPressDragEnabled, only on the flags from getDragDirs.
                    itemTouchHelper.startDrag(vh);
                    return false;
                }
            }
            return true;
        }
    };

    /**
     * Rows drag up or down and swipe only toward the end side; the overrides below limit both
     * further.
     */
    private ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.RIGHT | ItemTouchHelper.END) {
        @Override
        public boolean isItemViewSwipeEnabled() {
            // Swiping removes rows, so it is allowed only in selection mode and only while rows
            // exist.
            return selectionMode && adapter.getItemCount() > 0;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return selectionMode;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
            final int position = viewHolder.getAdapterPosition();
            // The title is read before removal, since afterwards the position points at another
            // row.
            final String title = adapter.getItem(position).getTitle();

            // If the removed row is the current song, playback pauses first; getSwipeDirs normally
            // blocks swiping the row at the queue index.
            stopIfCurrent(title);
            adapter.removeItem(position);
            // Rows below the removed one move up by one, so the queue index is looked up again
            // before the removal is announced.
            refreshCurrentPosition();
            adapter.notifyItemRemoved(position);
            finishIfEmpty();
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Rows of different view types never trade places.
            if (viewHolder.getItemViewType() != target.getItemViewType())
                return false;

            final int fromPosition = viewHolder.getAdapterPosition();
            final int toPosition = target.getAdapterPosition();
            // Adjacent swaps slide the dragged item one step at a time; moving from 1 to 3 swaps 1
            // with 2, then 2 with 3, so the rows that were at 2 and 3 end up at 1 and 2.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(adapter.getItems(), i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(adapter.getItems(), i, i - 1);
                }
            }

            // The playing song may have shifted, so its index is looked up again before the
            // adapter is told of the move.
            refreshCurrentPosition();
            adapter.notifyItemMoved(fromPosition, toPosition);

            return true;
        }

        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
            int position = holder.getAdapterPosition();
            // The row at the queue index and ad rows return no swipe directions, so they cannot be
            // swiped away.
            if (position == PlayQueue.getInstance().getIndex() || adapter.getItem(position) instanceof AdItem)
                return 0;
            return super.getSwipeDirs(recyclerView, holder);
        }

        @Override
        public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
            // Ad rows cannot be dragged; other rows keep the UP and DOWN flags.
            if(adapter.getItem(holder.getAdapterPosition()) instanceof AdItem){
                return 0;
            }
            return super.getDragDirs(recyclerView, holder);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                // The row fades with distance: on a 1000 px wide row, dX 250 gives alpha 0.75, and
                // a full-width swipe gives 0.
                float alpha = 1.0f - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
                viewHolder.itemView.setAlpha(alpha);
                viewHolder.itemView.setTranslationX(dX);
            } else {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Restores alpha and background once a drag or swipe ends, since the swipe fade
            // changes alpha and row views are reused.
            super.clearView(recyclerView, viewHolder);

            viewHolder.itemView.setAlpha(1.0f);
            viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    };
}

/*
 * Drives a mixed home-screen list from one list of BaseRecord items, choosing a row layout by the
 * record's class: an auto-advancing slider of tracks, section headers, horizontal strips of album
 * cards, single song rows, and playlist tiles for anything else. getItemType decides the type and
 * bindItemViewHolder recomputes it to pick its branch, so the two must stay in step. Slider and
 * strip contents are not in the list itself; subclasses supply them through getSliderItems and
 * getListItems and receive taps through onListItemClick and onSongClick.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rallabex.lienkhucnhacvang.nhactrutinh.R;
import com.rallabex.lienkhucnhacvang.nhactrutinh.fragment.PageTransformer;
import com.rallabex.lienkhucnhacvang.nhactrutinh.fragment.SongSliderAdapter;
import com.rallabex.lienkhucnhacvang.nhactrutinh.widget.CircleIndicator;

import java.text.DecimalFormat;
import java.util.ArrayList;

public abstract class HomeAdapter extends AdBaseAdapter<BaseRecord> {

    /**
     * Row type ids; getItemType and createItemViewHolder must use the same values for a row to get
     * the holder its bind branch casts to.
     */
    private final int TYPE_HEADER = 1;
    private final int TYPE_SLIDER = 2;
    private final int TYPE_LIST = 3;
    private final int TYPE_SONG = 4;

    /**
     * Formats song play counts with grouping, e.g. 25000 as "25,000" in an English locale.
     */
    private final DecimalFormat playCountFormat = new DecimalFormat("#,###");

    protected HomeAdapter(Context context, ArrayList<BaseRecord> items) {
        super(context, items);
    }

    @Override
    public int getItemType(int position) {
        // Starts from the base type so records of none of the four classes keep it; the checks run
        // in order and the first match wins.
        int type = super.getItemType(position);
        BaseRecord record = getItem(position);
        if (record instanceof SimpleRecord) {
            type = TYPE_SLIDER;
        } else if (record instanceof NamePair) {
            type = TYPE_HEADER;
        } else if (record instanceof TextItem) {
            type = TYPE_LIST;
        } else if (record instanceof TrackRecord) {
            type = TYPE_SONG;
        }
        return type;
    }

    @Override
    public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SLIDER) {
            return new SliderViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.layout_slider, parent, false));
        } else if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_header_view, parent, false));
        } else if (viewType == TYPE_LIST) {
            return new ListViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_recycleview, parent, false));
        } else if (viewType == TYPE_SONG) {
            return new SongViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.media_play_item, parent, false));
        } else {
            // Any type not matched above, including the base type kept for other records, gets a
            // playlist tile.
            return new PlaylistViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_home_playlist, parent, false));
        }
    }

    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from the item rather than read from the holder, and each branch
        // casts the holder assuming createItemViewHolder built it for this same type.
        int viewType = getItemType(position);
        BaseRecord item = getItem(position);

        // A null item returns early, leaving the recycled row showing whatever it showed before.
        if (item == null)
            return;


        if (viewType == TYPE_SLIDER) {
            // The slider record carries no tracks itself; the list comes from the subclass, and a
            // null or empty list leaves the pager as it was.
            final ArrayList<TrackRecord> sliderItems = getSliderItems();
            if (sliderItems != null && !sliderItems.isEmpty()) {
                SliderViewHolder sliderHolder = (SliderViewHolder) holder;
                // Sizes the pager to the screen width at 16:9 before its adapter is set.
                applyBannerSize(sliderHolder.pager);
                // A fresh adapter is built on every bind; a tapped slide is passed on with the
                // whole slider list and its index.
                SongSliderAdapter sliderAdapter = new SongSliderAdapter(getContext(), sliderItems) {
                    @Override
                    protected void onSongClicked(ArrayList<TrackRecord> tracks, int index) {
                        onListItemClick(tracks, index);
                    }
                };
                sliderHolder.pager.setAdapter(sliderAdapter);
                sliderHolder.pager.setPageTransformer(true, new PageTransformer());
                sliderHolder.indicator.setViewPager(sliderHolder.pager);
                // Restarts auto-advance for the new page count, replacing any timer left by an
                // earlier bind of this holder.
                setupAutoScroll(sliderHolder, sliderItems.size());
            }

        } else if (viewType == TYPE_HEADER) {
            final NamePair header = (NamePair) item;
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.title.setText(header.getFirst());
            // The subtitle is made visible but given no text here, so it shows whatever the layout
            // defines.
            headerViewHolder.subTitle.setVisibility(View.VISIBLE);

        } else if (viewType == TYPE_LIST) {
            final TextItem itemContainer = (TextItem) item;
            // The record's text is the keyword for the subclass lookup that yields this strip's
            // tracks.
            final ArrayList<TrackRecord> items = getListItems(itemContainer.getText());
            if (items != null && !items.isEmpty()) {
                ListViewHolder listHolder = (ListViewHolder) holder;
                // A new horizontal layout manager and adapter are installed on every bind, so the
                // nested strip is rebuilt whenever the row is rebound.
                listHolder.recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                // Icon taps on a card call onSongClick with that track, while taps on the card
                // itself go through the item listener below with the whole strip list and the
                // index.
                AlbumAdapter recyclerAdapter = new AlbumAdapter(getContext(), items) {
                    @Override
                    protected void onAlbumClick(TrackRecord track) {
                        onSongClick(track);
                    }
                };
                listHolder.recyclerView.setAdapter(recyclerAdapter);
                recyclerAdapter.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int index) {
                        onListItemClick(items, index);
                    }

                    @Override
                    public void onItemLongClick(View view, int index) {

                    }
                });
            }

        } else if (viewType == TYPE_SONG) {
            final TrackRecord track = (TrackRecord) item;
            SongViewHolder songHolder = (SongViewHolder) holder;
            ImageLoader.getInstance().displayImage(track.getPath(), songHolder.albumArt);

            // The artist view shows the album field and the title view the artist field; the text
            // "null" in any case is treated as absent.
            songHolder.artist.setText(track.getAlbum() != null && !track.getAlbum().equalsIgnoreCase("null") ? track.getAlbum() : "");
            songHolder.title.setText(track.getArtist() != null && !track.getArtist().equalsIgnoreCase("null") ? track.getArtist() : "");
            // Zero or negative sizes show the fixed label "100.000+".
            songHolder.playCount.setText(track.getSize() <= 0 ? "100.000+" : playCountFormat.format(track.getSize()));

            songHolder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSongClick(track);
                }
            });

        } else {
            // Records of other classes are expected to be NameTriple; a failed cast is swallowed
            // and the row is left unbound.
            try {
                final NameTriple model = (NameTriple) item;
                if (holder instanceof PlaylistViewHolder) {
                    PlaylistViewHolder playlistViewHolder = (PlaylistViewHolder) holder;
                    // The third value is the image source and the second the title.
                    ImageLoader.getInstance().displayImage(model.getThird(), playlistViewHolder.icon);
                    playlistViewHolder.title.setText(model.getSecond());
                }
            } catch (Exception ignored) {
            }

        }
    }

    /**
     * Calling onPageSelected(0) directly starts the first 3-second timer without waiting for a page change.
     * The listener of an earlier bind of the same row is removed first.
     */
    private void setupAutoScroll(final SliderViewHolder holder, final int pageCount) {
        // Without this, each rebind would add another listener and another 3-second timer to the
        // same pager.
        if (holder.autoScroll != null) {
            holder.autoScroll.release();
        }
        final ViewPager pager = holder.pager;
        final AutoScrollListener pageChangeListener = new AutoScrollListener(pager, pageCount);
        pager.addOnPageChangeListener(pageChangeListener);
        // Listening for attach and detach too lets the timer stop while the slider is off screen
        // and resume when it returns.
        pager.addOnAttachStateChangeListener(pageChangeListener);
        // Kept on the holder so the next bind of this row can find and release it.
        holder.autoScroll = pageChangeListener;
        pageChangeListener.onPageSelected(0);
    }

    private void applyBannerSize(View view) {
        int screenW = getScreenWidth();
        // Integer math truncates: a 1080-pixel width gives 9 * 1080 / 16 = 607 pixels of height.
        int h = 9 * screenW / 16;
        // The params are RelativeLayout ones and take the full screen width, not the parent's
        // width.
        view.setLayoutParams(new RelativeLayout.LayoutParams(screenW, h));
    }

    private int getScreenWidth() {
        // Width in pixels from the application context's display metrics.
        return getContext().getApplicationContext().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Tracks for the slider row; null or empty leaves the slider unbound.
     */
    protected abstract ArrayList<TrackRecord> getSliderItems();

    /**
     * Tracks for a strip row, looked up by the text of its TextItem; null or empty leaves the
     * strip unbound.
     */
    protected abstract ArrayList<TrackRecord> getListItems(String keyword);

    /**
     * Receives the list shown in a slider or strip together with the index tapped within it.
     */
    protected abstract void onListItemClick(ArrayList<TrackRecord> items, int position);

    /**
     * Receives the single track from a song row's icon or an album card's icon.
     */
    protected abstract void onSongClick(TrackRecord record);


    private class HeaderViewHolder extends BaseViewHolder {
        private TextView title;
        private TextView subTitle;

        HeaderViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            subTitle = view.findViewById(R.id.sub_title);
        }
    }

    private class SongViewHolder extends BaseViewHolder {
        private TextView title;
        private TextView artist;
        private TextView playCount;
        private ImageView albumArt;
        private ImageView icon;

        SongViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            artist = view.findViewById(R.id.artist);
            playCount = view.findViewById(R.id.playcount);
            albumArt = view.findViewById(R.id.album_art);
            icon = view.findViewById(R.id.icon);
        }
    }

    private class PlaylistViewHolder extends BaseViewHolder {
        private TextView title;
        private ImageView icon;

        PlaylistViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            icon = view.findViewById(R.id.icon);
        }
    }

    private class SliderViewHolder extends BaseViewHolder {
        private ViewPager pager;
        private CircleIndicator indicator;
        /**
         * The auto-advance listener from the most recent bind, or null before the first one.
         */
        private AutoScrollListener autoScroll;

        SliderViewHolder(View view) {
            super(view);
            pager = view.findViewById(R.id.view_pager);
            indicator = view.findViewById(R.id.indicator);
        }
    }

    // Advances the slider to the next page every 3 seconds, wrapping around at the end, while the
    // pager is attached to a window
    private class AutoScrollListener implements ViewPager.OnPageChangeListener, View.OnAttachStateChangeListener {

        /**
         * Created during bind on the binding thread, so ticks run on that thread's looper.
         */
        private Handler handler = new Handler();
        private ViewPager pager;
        private int pageCount;
        private Runnable scrollRunnable = new Runnable() {
            @Override
            public void run() {
                int current = pager.getCurrentItem();
                // Wraps from the last page to the first: with 5 pages, page 4 goes to 0, while
                // page 2 goes to 3.
                if (current >= pageCount - 1) {
                    pager.setCurrentItem(0, true);
                } else {
                    pager.setCurrentItem(current + 1, true);
                }
                // Clearing before reposting keeps at most one tick pending, since setCurrentItem
                // can also reach onPageSelected and schedule one.
                handler.removeCallbacks(scrollRunnable);
                handler.postDelayed(scrollRunnable, 3000);
            }
        };

        AutoScrollListener(ViewPager pager, int pageCount) {
            this.pager = pager;
            this.pageCount = pageCount;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Any page change, by the user or by a tick, restarts the 3-second countdown so each
            // slide stays for a full interval.
            handler.removeCallbacks(scrollRunnable);
            handler.postDelayed(scrollRunnable, 3000);
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            // Resumes the countdown from whichever page is showing when the pager comes back on
            // screen.
            onPageSelected(pager.getCurrentItem());
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            // Ticks stay stopped until the view is attached again or a page is selected.
            handler.removeCallbacks(scrollRunnable);
        }

        /**
         * Unhooks this listener from both pager callbacks and cancels its pending tick; after this
         * it no longer moves the pager.
         */
        void release() {
            pager.removeOnPageChangeListener(this);
            pager.removeOnAttachStateChangeListener(this);
            handler.removeCallbacks(scrollRunnable);
        }
    }

    private class ListViewHolder extends BaseViewHolder {
        private RecyclerView recyclerView;

        ListViewHolder(View view) {
            super(view);
            recyclerView = view.findViewById(R.id.recyclerView);
        }
    }
}

/*
 * Pager adapter that shows up to five songs as image pages and reports taps to a subclass through
 * onSongClicked. Each page loads an image from the song's path with Universal Image Loader. Images
 * are cached in memory and on disk, and a placeholder shows while loading, on failure and for an
 * empty URI.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.fragment;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rallabex.lienkhucnhacvang.nhactrutinh.R;

import java.util.ArrayList;

import unnamed.FadeBlurBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.ImageConfig;
import unnamed.TrackRecord;

public abstract class SongSliderAdapter extends PagerAdapter {

    private ArrayList<TrackRecord> songs;
    private LayoutInflater inflater;
    private DisplayImageOptions imageOptions;

    protected SongSliderAdapter(Context context, ArrayList<TrackRecord> items) {
        this.songs = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .displayer(new FadeBlurBitmapDisplayer(ImageConfig.defaultDuration))
                .showImageOnLoading(R.drawable.default_discview_rectangle_2)
                .showImageOnFail(R.drawable.default_discview_rectangle_2)
                .showImageForEmptyUri(R.drawable.default_discview_rectangle_2).build();
    }

    @Override
    public int getCount() {
        int size = songs.size();
        // Caps the pages at five: a list of 8 songs gives 5 pages, a list of 3 gives 3. The list
        // is read on each call, so changes to it need notifyDataSetChanged.
        return size > 5 ? 5 : size;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its root view, as instantiateItem returns it.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = inflater.inflate(R.layout.item_sliderview, container, false);
        TrackRecord song = songs.get(position);
        // For a null song or path, the view is returned without being added to the container or
        // made clickable.
        if (song != null && song.getPath() != null) {
            ImageView imageView = view.findViewById(R.id.imageView);
            // The path is used as the image URL, with mqdefault replaced by sddefault.
            String imageUrl = song.getPath().replace("mqdefault", "sddefault");
            ImageLoader.getInstance().displayImage(imageUrl, imageView, imageOptions);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the whole list and the page index; this matches the list index
                    // because only the tail of the list is cut off.
                    onSongClicked(songs, position);
                }
            });

            container.addView(view);
        }

        return view;
    }

    protected abstract void onSongClicked(final ArrayList<TrackRecord> songs, final int position);

}

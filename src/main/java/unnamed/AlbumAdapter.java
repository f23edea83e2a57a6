/*
 * Renders track records as album cards for a horizontal strip. Each card loads the record's path
 * as its image source, shows the artist as its title and a formatted play count, and forwards taps
 * on its icon to the abstract onAlbumClick. Ad footers come from the base adapter.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rallabex.lienkhucnhacvang.nhactrutinh.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public abstract class AlbumAdapter extends AdBaseAdapter<TrackRecord> {

    /**
     * Groups thousands with the locale's separator, e.g. 1234567 becomes "1,234,567" in an English
     * locale.
     */
    private final DecimalFormat playCountFormat = new DecimalFormat("#,###");

    AlbumAdapter(Context context, ArrayList<TrackRecord> items) {
        super(context, items);
    }

    @Override
    public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return new AlbumViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_album, parent, false));
    }

    @Override
    public void bindItemViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final TrackRecord track = getItem(position);
        if (track != null && holder instanceof AlbumViewHolder) {
            final AlbumViewHolder albumHolder = (AlbumViewHolder) holder;

            // The track's path is what the image loader uses as the artwork source.
            ImageLoader.getInstance().displayImage(track.getPath(), albumHolder.albumArt);

            // title == artist
            albumHolder.title.setText(track.getArtist() != null && !track.getArtist().equalsIgnoreCase("null") ? track.getArtist() : "");
            // A size of zero or less shows the fixed label "100.000+" instead of a formatted
            // number; the text "null" in any case is treated as no artist on the line above.
            albumHolder.playCount.setText(track.getSize() <= 0 ? "100.000+" : playCountFormat.format(track.getSize()));

            // A new listener is set on every bind, so a recycled card always reports the track it
            // currently shows.
            albumHolder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAlbumClick(track);
                }
            });
        }
    }


    /**
     * Called with the track of the card whose icon was tapped; taps elsewhere on the card go
     * through the base adapter's item listener.
     */
    protected abstract void onAlbumClick(TrackRecord track);

    private class AlbumViewHolder extends BaseViewHolder {
        private TextView title;
        private TextView playCount;
        private ImageView albumArt;
        private ImageView icon;

        AlbumViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            playCount = view.findViewById(R.id.playcount);
            albumArt = view.findViewById(R.id.album_art);
            icon = view.findViewById(R.id.icon);
        }
    }

}

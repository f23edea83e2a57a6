/*
 * Shows TrackRecord rows in the media_play_item layout and passes a tap on a row's icon to the
 * subclass's onVideoClicked. Fields are placed as the code maps them: path is the image URL, album
 * goes into artistView, artist into titleView and size into the play count. getNextPageToken reads
 * back the paging token that YoutubeApi stores in each record's url.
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

public abstract class MediaAdapter extends AdBaseAdapter<TrackRecord> {
    private final DecimalFormat numberFormat = new DecimalFormat("#,###");

    protected MediaAdapter(Context context, ArrayList<TrackRecord> items) {
        super(context, items);
    }

    @Override
    public BaseViewHolder createItemViewHolder(ViewGroup parent, int type) {
        View itemView = LayoutInflater.from(getContext())
                .inflate(R.layout.media_play_item, parent, false);
        return new MediaItemHolder(itemView);
    }

    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        final TrackRecord track = getItem(position);
        if (track != null && holder instanceof MediaItemHolder) {
            MediaItemHolder itemHolder = (MediaItemHolder) holder;
            ImageLoader.getInstance().displayImage(track.getPath(), itemHolder.albumArtView);
            // Null values and the literal text "null" in any letter case are shown as empty text.
            itemHolder.artistView.setText(track.getAlbum() != null && !track.getAlbum().equalsIgnoreCase("null") ? track.getAlbum() : "");
            itemHolder.titleView.setText(track.getArtist() != null && !track.getArtist().equalsIgnoreCase("null") ? track.getArtist() : "");
            // A size of zero or less shows the fixed text 100.000+. Otherwise the count is
            // grouped, for example 1234567 as 1,234,567 with an English locale's separator.
            itemHolder.playCountView.setText(track.getSize() <= 0 ? "100.000+" : numberFormat.format(track.getSize()));
            itemHolder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onVideoClicked(track);
                }
            });
        }
    }


    public String getNextPageToken(boolean isYoutube) {
        // With isYoutube the second-to-last row is read instead of the last. When that index is
        // out of range, getItem returns null and the token is empty, as it also is when the stored
        // url is null.
        TrackRecord lastItem = getItem(getItemCount() - (isYoutube ? 2 : 1));
        String nextPageToken = lastItem == null ? "" : lastItem.getUrl();
        if (nextPageToken == null) nextPageToken = "";
        return nextPageToken;
    }

    protected abstract void onVideoClicked(TrackRecord video);


    private class MediaItemHolder extends BaseViewHolder {
        private TextView titleView;
        private ImageView albumArtView;
        private TextView artistView;
        private ImageView iconView;
        private TextView playCountView;

        MediaItemHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            artistView = itemView.findViewById(R.id.artist);
            playCountView = itemView.findViewById(R.id.playcount);
            albumArtView = itemView.findViewById(R.id.album_art);
            iconView = itemView.findViewById(R.id.icon);
        }

    }
}

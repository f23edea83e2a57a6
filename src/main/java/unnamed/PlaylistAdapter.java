/*
 * Shows each Playlist as a row of the simple_playlist_item layout with its name, and passes a tap
 * on the row's icon, not the whole row, to the subclass's onItemClicked with that playlist.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallabex.lienkhucnhacvang.nhactrutinh.R;

import java.util.ArrayList;

public abstract class PlaylistAdapter extends AdBaseAdapter<Playlist> {

    protected PlaylistAdapter(Context context, ArrayList<Playlist> items) {
        super(context, items);
    }

    @Override
    public BaseViewHolder createItemViewHolder(ViewGroup parent, int type) {
        View itemView = LayoutInflater.from(getContext())
                .inflate(R.layout.simple_playlist_item, parent, false);
        return new PlaylistItemHolder(itemView);
    }

    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Playlist playlist = getItem(position);
        // Rows whose position is out of range, or whose holder is of another kind such as a
        // loading holder, are left untouched.
        if (playlist != null && holder instanceof PlaylistItemHolder) {
            PlaylistItemHolder itemHolder = (PlaylistItemHolder) holder;
            itemHolder.titleView.setText(playlist.getName());
            // The listener is replaced on each bind, so a recycled holder reports the playlist it
            // currently shows.
            itemHolder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClicked(playlist);
                }
            });
        }
    }

    protected abstract void onItemClicked(Playlist playlist);


    private class PlaylistItemHolder extends BaseViewHolder {
        private TextView titleView;
        private ImageView iconView;

        PlaylistItemHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.text);
            iconView = itemView.findViewById(R.id.icon);
        }

    }
}

/*
 * Shows the user's favorite songs from the playlist database as a swipe-to-refresh list, or a
 * centered empty-list message in place of the list. The constructor starts loading through the
 * inherited getData, and fetchItems supplies the rows. showItems builds the list and fills the
 * inherited swipeRefresh, recyclerView and adapter fields. While the view is attached, the
 * inherited dataReceiver listens for the data-changed broadcast.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.tabview;

import android.app.Activity;
import android.content.IntentFilter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallabex.lienkhucnhacvang.nhactrutinh.R;

import java.util.ArrayList;

import unnamed.MediaAdapter;
import unnamed.MediaBottomSheet;
import unnamed.PlaylistDatabase;
import unnamed.TrackRecord;

public class FavoriteTabView extends AbstractPlayTabView {

    public FavoriteTabView(Activity activity) {
        super(activity);
        getData();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on attach and unregistered on detach, so the receiver does not outlive the view.
        activity.registerReceiver(dataReceiver, new IntentFilter("com.android.intent.action_changed_data"));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            // unregisterReceiver throws when the receiver is not registered, and the catch keeps
            // detaching from crashing in that case.
            activity.unregisterReceiver(dataReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected ArrayList<TrackRecord> fetchItems() {
        return PlaylistDatabase.getInstance(activity).getFavoriteSongs();
    }

    @Override
    protected void showRetryButton() {
        // Clears whatever content is shown, such as an earlier list, so only the message remains.
        removeAllViews();

        final TextView mEmptyListMessage = new TextView(activity);
        mEmptyListMessage.setText(R.string.label_song_empty);
        // Centers the message. showItems sets the gravity back to TOP when rows return.
        setGravity(Gravity.CENTER);
        addView(mEmptyListMessage, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void showItems(ArrayList<TrackRecord> items) {
        super.showItems(items);
        final LayoutInflater inflater = activity.getLayoutInflater();
        View rootView = inflater.inflate(R.layout.layout_recycleview, this, false);

        // These three fields are inherited. The refresh listener and the row click listener are
        // this view, so swipe and tap handling live in the base class.
        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeResources(R.color.color_primary);
        swipeRefresh.setOnRefreshListener(this);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);
        // Tapping a row's video control opens the bottom-sheet menu for that track, while a plain
        // row tap goes to the listener set below.
        adapter = new MediaAdapter(activity, items) {
            @Override
            protected void onVideoClicked(TrackRecord media) {
                MediaBottomSheet.showMenu(getFragmentActivity(), media);
            }
        };

        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);

        setGravity(Gravity.TOP);
        // The layout was inflated with attachToRoot false, so it must be added here.
        addView(rootView);
    }
}

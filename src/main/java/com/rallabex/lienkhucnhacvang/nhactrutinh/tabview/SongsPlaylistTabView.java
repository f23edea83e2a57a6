/*
 * Loads the songs stored under playlistId from PlaylistDatabase and shows them in a MediaAdapter
 * list, with pull-to-refresh going to the inherited refresh listener. getData runs only after
 * playlistId is assigned, because fetchItems reads it. Registering the inherited dataReceiver on
 * attach and unregistering it on detach tie it to the view's time in a window.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.tabview;

import android.app.Activity;
import android.content.IntentFilter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallabex.lienkhucnhacvang.nhactrutinh.R;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.PlaylistActivity;

import java.util.ArrayList;

import unnamed.MediaAdapter;
import unnamed.MediaBottomSheet;
import unnamed.PlaylistDatabase;
import unnamed.TrackRecord;

/**
 * Songs of one stored playlist. It listens for the data-changed broadcast while attached.
 */
public class SongsPlaylistTabView extends AbstractPlayTabView {
    private String playlistId;

    public SongsPlaylistTabView(Activity activity, String playlistId) {
        super(activity);
        this.playlistId = playlistId;
        getData();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on every attach and removed on every detach, so each attach needs a matching
        // detach.
        activity.registerReceiver(dataReceiver, new IntentFilter("com.android.intent.action_changed_data"));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // the catch only logs it.
        try {
            activity.unregisterReceiver(dataReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected ArrayList<TrackRecord> fetchItems() {
        return PlaylistDatabase.getInstance(activity).getPlaylistSongs(playlistId);
    }

    @Override
    protected void showRetryButton() {
        // Replaces all children with a centered empty-songs label; nothing here starts a reload.
        removeAllViews();
        TextView tv = new TextView(activity);
        tv.setText(R.string.label_song_empty);
        setGravity(Gravity.CENTER);
        addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void showItems(ArrayList<TrackRecord> items) {
        // After the base class handles the items, the host, which must be a PlaylistActivity, is
        // notified before this list view is inflated.
        super.showItems(items);
        ((PlaylistActivity) activity).onItemsLoaded();
        View view = activity.getLayoutInflater().inflate(R.layout.layout_recycleview, SongsPlaylistTabView.this, false);
        swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeResources(R.color.color_primary);
        swipeRefresh.setOnRefreshListener(this);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);
        adapter = new MediaAdapter(activity, items) {
            @Override
            protected void onVideoClicked(TrackRecord media) {
                // The row's menu action opens the playlist picker for that song, where
                // SearchTabView shows the general media menu instead.
                MediaBottomSheet.showPlaylistPicker(SongsPlaylistTabView.this.getFragmentActivity(), media);
            }
        };
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        setGravity(Gravity.TOP);
        addView(view);
    }
}

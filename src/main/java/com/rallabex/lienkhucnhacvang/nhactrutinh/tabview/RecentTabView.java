/*
 * Shows up to 100 recent songs from PlaylistDatabase in SearchTabView's list, with a null query,
 * because fetchItems here replaces every search path.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.tabview;

import android.app.Activity;

import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.RecentActivity;

import java.util.ArrayList;

import unnamed.PlaylistDatabase;
import unnamed.TrackRecord;

public class RecentTabView extends SearchTabView {
    public RecentTabView(Activity activity) {
        super(activity, null);
        getData();
    }

    @Override
    protected ArrayList<TrackRecord> fetchItems() {
        return PlaylistDatabase.getInstance(activity).getRecentSongs(100);
    }

    /**
     * The host must be a RecentActivity; it is told that items arrived before the inherited list
     * views are built.
     */
    @Override
    protected void showItems(ArrayList<TrackRecord> result) {
        ((RecentActivity) activity).onItemsLoaded();
        super.showItems(result);
    }

    @Override
    protected boolean isAutoLoadEnabled() {
        // Stops SearchTabView.showItems from calling loadNextPage right after the first page.
        return false;
    }
}

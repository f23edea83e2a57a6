/*
 * Screen for recent songs: it uses the shared list layout with an up arrow and a title, and puts
 * into its container a RecentTabView, which loads and shows the rows and calls onItemsLoaded here
 * when they arrive.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import com.rallabex.lienkhucnhacvang.nhactrutinh.R;
import com.rallabex.lienkhucnhacvang.nhactrutinh.tabview.RecentTabView;

/**
 * Songs played lately, newest first.
 */
public class RecentActivity extends BaseMusicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_recent);
        ((ViewGroup) findViewById(R.id.container)).addView(new RecentTabView(this));
    }

    /**
     * RecentTabView calls this when the recent rows have arrived; the list shows them itself, so
     * the screen has nothing more to do.
     */
    public void onItemsLoaded() {
    }
}

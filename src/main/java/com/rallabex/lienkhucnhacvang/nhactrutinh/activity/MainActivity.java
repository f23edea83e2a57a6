/*
 * Builds the main screen's four tabs as plain views, feeds them to a ViewPager through an inline
 * PagerAdapter, and binds a TabLayout to the pager for the titles. Tabs and titles are parallel
 * arrays indexed by page position, so both must keep the same order and length. The options menu
 * routes search, recent and settings taps to their activities and leaves every other item, such as
 * the up arrow, to BaseMusicActivity.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.rallabex.lienkhucnhacvang.nhactrutinh.R;
import com.rallabex.lienkhucnhacvang.nhactrutinh.tabview.FavoriteTabView;
import com.rallabex.lienkhucnhacvang.nhactrutinh.tabview.HomepageTabView;
import com.rallabex.lienkhucnhacvang.nhactrutinh.tabview.MyPlaylistTabView;
import com.rallabex.lienkhucnhacvang.nhactrutinh.tabview.SongsTabView;

/**
 * Main screen: the home, songs (default playlist), favourites and playlists tabs above the quick
 * playback bar. Its menu opens search, recent songs and settings.
 */
public class MainActivity extends BaseMusicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The tabs are plain views. Each registers its receiver and bus subscription once, in its
        // constructor, and drops them when detached, so all of them stay attached to the pager.
        final View[] tabs = {new HomepageTabView(this), new SongsTabView(this, null),
                new FavoriteTabView(this), new MyPlaylistTabView(this)};
        final int[] titles = {R.string.title_tab_home, R.string.title_tab_songs,
                R.string.title_tab_favorites, R.string.title_tab_playlists};
        ViewPager pager = findViewById(R.id.view_pager);
        // A limit of length minus one (3 here) keeps all four pages in the pager, so paging never
        // calls destroyItem on a tab and no tab loses its subscriptions.
        pager.setOffscreenPageLimit(tabs.length - 1);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return tabs.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The same view instances are added every time, so a tab keeps its state; the view
                // itself is returned as the page key, which isViewFromObject compares by identity.
                container.addView(tabs[position]);
                return tabs[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Detaching a tab here makes it drop its receiver and subscription; the offscreen
                // limit keeps this from happening during normal paging.
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tab_layout)).setupWithViewPager(pager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids not handled here go to BaseMusicActivity, which closes the screen for the up arrow.
        switch (item.getItemId()) {
            case R.id.action_search:
                startActivity(new Intent(this, SearchActivity.class));
                return true;
            case R.id.action_recent:
                startActivity(new Intent(this, RecentActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

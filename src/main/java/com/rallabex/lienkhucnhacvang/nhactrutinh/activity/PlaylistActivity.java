/*
 * Shows one stored playlist: it reads the Playlist passed as a serializable extra, titles the
 * action bar with the playlist's name and adds a SongsPlaylistTabView for its id to the container.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.rallabex.lienkhucnhacvang.nhactrutinh.R;
import com.rallabex.lienkhucnhacvang.nhactrutinh.tabview.SongsPlaylistTabView;

import unnamed.Playlist;

/**
 * The songs of one stored playlist, which comes as EXTRA_STREAM.
 */
public class PlaylistActivity extends BaseMusicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A Playlist extra must be present, because getName is called on it without a check.
        Playlist playlist = (Playlist) getIntent().getSerializableExtra(Intent.EXTRA_STREAM);
        getSupportActionBar().setTitle(playlist.getName());
        ((ViewGroup) findViewById(R.id.container)).addView(new SongsPlaylistTabView(this, playlist.getId()));
    }

    /**
     * SongsPlaylistTabView calls this when the playlist's rows have arrived; the list shows them
     * itself, so the screen has nothing more to do.
     */
    public void onItemsLoaded() {
    }
}

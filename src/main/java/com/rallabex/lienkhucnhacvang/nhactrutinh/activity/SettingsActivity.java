/*
 * Settings screen: it adds an up arrow and a title, then places SettingsFragment straight into the
 * window's content view, with no layout of its own, on first creation only.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.activity;

import android.os.Bundle;

import com.rallabex.lienkhucnhacvang.nhactrutinh.R;
import com.rallabex.lienkhucnhacvang.nhactrutinh.fragment.SettingsFragment;

/**
 * Hosts SettingsFragment.
 */
public class SettingsActivity extends BaseMusicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_settings);
        // A recreated screen gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // Replacing into android.R.id.content makes the fragment fill the activity's content
            // area.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}

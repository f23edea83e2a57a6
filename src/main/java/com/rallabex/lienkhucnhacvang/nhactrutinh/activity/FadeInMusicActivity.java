/*
 * Launcher screen that starts MainActivity, fades the switch and finishes, so back from the main
 * screen leaves the app instead of returning here.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.activity;

import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher. It fades over to MainActivity and closes itself.
 */
public class FadeInMusicActivity extends SuperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}

/*
 * Gives the music screens two shared pieces: a rotation angle for the album disc, kept in a static
 * field and read and written through static methods, and an up-button handler that closes the
 * screen. Because the angle is static, it outlives any single screen and is lost only when the
 * process ends.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.activity;

import android.content.Context;
import android.view.MenuItem;

/**
 * Base of the music screens. It keeps the album art's rotation angle for the whole process, so a
 * disc shown on the next screen turns on from where the last one stopped, and it closes a screen
 * from the action bar's up button.
 */
public class BaseMusicActivity extends SuperActivity {

    /**
     * Null until an angle is stored, so getRotateDegrees can hand back the caller's default.
     */
    private static Float rotateDegrees;

    /**
     * Returns the stored angle, or defaultDegrees until setRotateDegrees has run once; for
     * example, a first call with 0 returns 0.
     */
    public static float getRotateDegrees(Context context, float defaultDegrees) {
        return rotateDegrees != null ? rotateDegrees : defaultDegrees;
    }

    public static void setRotateDegrees(Context context, float degrees) {
        rotateDegrees = degrees;
    }

    /**
     * Maps any angle into [0, 360): -90 gives 270 and 725 gives 5.
     */
    public static float normalizeDegrees(float degrees) {
        return (degrees % 360f + 360f) % 360f;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow that subclasses enable with setDisplayHomeAsUpEnabled;
        // every other item falls through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Draws four bars up from the bottom edge. While playing is true, each draw schedules the next one
 * 100 ms later, so the bars animate. setPlaying triggers a redraw, and once playing is false the
 * next draw leaves every bar at 30 % height and schedules no further frames.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.rallabex.lienkhucnhacvang.nhactrutinh.R;

/**
 * Marks the queue's current row with four bars that move while the song plays and rest low while
 * it does not.
 */
public class WaveView extends View {

    private static final int BARS = 4;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean playing;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.color_primary));
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The width is split into eight equal units, and each bar takes one unit centred in a
        // two-unit slot; for example, a width of 80 gives 10 px bars starting at 5, 25, 45 and 65.
        float barWidth = getWidth() / (BARS * 2f);
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < BARS; i++) {
            // Each bar's height follows the clock with its own phase, between 30 % and 100 %.
            float level = playing ? 0.3f + 0.7f * (float) Math.abs(Math.sin(now / 200.0 + i)) : 0.3f;
            float left = barWidth * (2 * i + 0.5f);
            canvas.drawRect(left, getHeight() * (1 - level), left + barWidth, getHeight(), paint);
        }
        if (playing) {
            postInvalidateDelayed(100);
        }
    }
}

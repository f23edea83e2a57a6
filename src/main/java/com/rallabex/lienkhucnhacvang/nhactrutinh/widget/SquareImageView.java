/*
 * Image view that is always drawn as a square whose side is the smaller of its normally measured
 * width and height.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class SquareImageView extends AppCompatImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // After the normal measure, the shorter side wins, so 300×200 becomes 200×200.
        final int measuredSize = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(measuredSize, measuredSize);
    }
}

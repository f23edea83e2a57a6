/*
 * Image view forced into a square whose side is its measured width, whatever height was measured.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class SquareImageViewCompat extends AppCompatImageView {
    public SquareImageViewCompat(Context context) {
        super(context);
    }

    public SquareImageViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageViewCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // The measured height is ignored, so 300 wide by 500 tall becomes 300×300; a tall enough
        // width gives a height above the one measured.
        setMeasuredDimension(width, width);
    }
}

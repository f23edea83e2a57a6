/*
 * Scales and fades each slider page by its distance from the centre, capped at one page width; for
 * example, position 0.5 gives scale 0.925 and alpha 0.75.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Slider pages shrink and fade as they leave the centre: a page one width away is drawn at 85 %
 * size and half alpha.
 */
public class PageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        float offset = Math.min(1f, Math.abs(position));
        float scale = 1f - 0.15f * offset;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1f - 0.5f * offset);
    }
}

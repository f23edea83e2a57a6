/*
 * Draws one small dot per ViewPager page and highlights the dot of the current page. setViewPager
 * builds the dots and subscribes to page changes. On each selection the previously selected dot
 * gets the unselected drawable and a reverse animation, and the new dot gets the selected drawable
 * and animation. The observer from getDataSetObserver rebuilds the dots when the adapter's page
 * count changes; it acts only if the caller registers it with the adapter. During a rebuild,
 * zero-duration copies of the animators set each dot's final look without visible motion.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.widget;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.rallabex.lienkhucnhacvang.nhactrutinh.R;

public class CircleIndicator extends LinearLayout {

    /**
     * A value of -1 means the size was not given; initAnimators replaces it with 5dp.
     */
    private int margin = -1;
    private int itemWidth = -1;
    private int itemHeight = -1;
    private int animatorResId = R.animator.scale_with_alpha;
    /**
     * 0 means there is no separate unselected animator, so the selected one is played in reverse.
     */
    private int unselectedAnimatorResId = 0;
    private int selectedDrawableResId = R.drawable.ci_white_radius;
    private int unselectedDrawableResId = R.drawable.ci_white_radius;
    /**
     * Index of the dot styled as selected; -1 means no dot has that styling yet.
     */
    private int lastPosition = -1;
    private Animator selectedAnimator;
    private Animator unselectedAnimator;
    private ViewPager viewPager;
    private Animator selectedInstantAnimator;
    private Animator unselectedInstantAnimator;
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // no-op
        }

        @Override
        public void onPageSelected(int position) {
            if(viewPager.getAdapter() == null || viewPager.getAdapter().getCount() <= 0) {
                return;
            }
            // Running animations are ended and then cancelled, so they reach their final state
            // before the animators are retargeted.
            if (unselectedAnimator.isRunning()) {
                unselectedAnimator.end();
                unselectedAnimator.cancel();
            }
            if (selectedAnimator.isRunning()) {
                selectedAnimator.end();
                selectedAnimator.cancel();
            }

            if (lastPosition >= 0) {
                View currentIndicator = getChildAt(lastPosition);
                // getChildAt returns null for an index with no dot, and such an index is skipped.
                if(currentIndicator != null) {
                    currentIndicator.setBackgroundResource(unselectedDrawableResId);
                    unselectedAnimator.setTarget(currentIndicator);
                    unselectedAnimator.start();
                }
            }

            View selectedIndicator = getChildAt(position);
            if(selectedIndicator != null) {
                selectedIndicator.setBackgroundResource(selectedDrawableResId);
                selectedAnimator.setTarget(selectedIndicator);
                selectedAnimator.start();
            }
            lastPosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // no-op
        }
    };
    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            if(viewPager == null) {
                return;
            }
            int newCount = viewPager.getAdapter().getCount();
            int currentCount = getChildCount();
            // Only a change in the page count triggers a rebuild; content changes that keep the
            // same count leave the dots as they are.
            if (newCount == currentCount) {
                // No change
                return;
            } else if(lastPosition < newCount) {
                lastPosition = viewPager.getCurrentItem();
            } else {
                lastPosition = -1;
            }
            refreshIndicators();
        }
    };

    public CircleIndicator(Context context) {
        super(context);
        init(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CircleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CircleIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
        initAnimators(context);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Without attributes, the field defaults are kept and initAnimators fills in the sizes.
        if (attrs == null) return;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleIndicator);
        // Unset sizes stay -1.
        itemWidth = typedArray.getDimensionPixelSize(R.styleable.CircleIndicator_ci_width, -1);
        itemHeight = typedArray.getDimensionPixelSize(R.styleable.CircleIndicator_ci_height, -1);
        margin = typedArray.getDimensionPixelSize(R.styleable.CircleIndicator_ci_margin, -1);

        animatorResId = typedArray.getResourceId(R.styleable.CircleIndicator_ci_animator, R.animator.scale_with_alpha);
        unselectedAnimatorResId = typedArray.getResourceId(R.styleable.CircleIndicator_ci_animator_reverse, 0);

        selectedDrawableResId = typedArray.getResourceId(R.styleable.CircleIndicator_ci_drawable, R.drawable.ci_white_radius);
        unselectedDrawableResId = typedArray.getResourceId(R.styleable.CircleIndicator_ci_drawable_unselected, selectedDrawableResId);

        int orientation = typedArray.getInt(R.styleable.CircleIndicator_ci_orientation, -1);
        // Any value other than VERTICAL, including the unset -1, gives a horizontal row.
        setOrientation(orientation == VERTICAL ? VERTICAL : HORIZONTAL);

        int gravity = typedArray.getInt(R.styleable.CircleIndicator_ci_gravity, -1);
        // An unset gravity of -1 becomes CENTER; any value of 0 or more is used as given.
        setGravity(gravity >= 0 ? gravity : Gravity.CENTER);

        typedArray.recycle();
    }

    private void initAnimators(Context context) {
        // Sizes still negative here become 5dp. At density 2.0 that is (int)(5 * 2.0 + 0.5) = 10
        // pixels.
        itemWidth = itemWidth < 0 ? dpToPx(5) : itemWidth;
        itemHeight = itemHeight < 0 ? dpToPx(5) : itemHeight;
        margin = margin < 0 ? dpToPx(5) : margin;
        animatorResId = animatorResId == 0 ? R.animator.scale_with_alpha : animatorResId;
        // Separate animator instances are loaded because each Animator has one target at a time.
        // The instant copies, with zero duration, are kept for refreshIndicators.
        selectedAnimator = loadSelectedAnimator(context);
        selectedInstantAnimator = loadSelectedAnimator(context);
        selectedInstantAnimator.setDuration(0);
        unselectedAnimator = loadUnselectedAnimator(context);
        unselectedInstantAnimator = loadUnselectedAnimator(context);
        unselectedInstantAnimator.setDuration(0);
        selectedDrawableResId = selectedDrawableResId == 0 ? R.drawable.ci_white_radius : selectedDrawableResId;
        unselectedDrawableResId = unselectedDrawableResId == 0 ? selectedDrawableResId : unselectedDrawableResId;
    }

    private Animator loadSelectedAnimator(Context context) {
        return AnimatorInflater.loadAnimator(context, animatorResId);
    }

    private Animator loadUnselectedAnimator(Context context) {
        Animator animator;
        if (unselectedAnimatorResId == 0) {
            animator = AnimatorInflater.loadAnimator(context, animatorResId);
            // The same animation played through ReverseInterpolator runs from its end state back
            // to its start.
            animator.setInterpolator(new ReverseInterpolator());
        } else {
            animator = AnimatorInflater.loadAnimator(context, unselectedAnimatorResId);
        }
        return animator;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        if(this.viewPager != null && this.viewPager.getAdapter() != null) {
            // lastPosition is reset before the rebuild, so the manual onPageSelected call below
            // styles only the current dot.
            lastPosition = -1;
            refreshIndicators();
            // The listener is removed before it is added, so calling setViewPager again does not
            // register it twice.
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
            this.viewPager.addOnPageChangeListener(pageChangeListener);
            // Called directly so the current page's dot is selected and animated at once, without
            // waiting for a page change.
            pageChangeListener.onPageSelected(this.viewPager.getCurrentItem());
        }
    }

    public DataSetObserver getDataSetObserver() {
        return dataSetObserver;
    }

    @Deprecated
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        if(viewPager == null) {
            // The pager must be set first; without it this method throws.
            throw new NullPointerException("can not find Viewpager , setViewPager first");
        }
        viewPager.removeOnPageChangeListener(onPageChangeListener);
        viewPager.addOnPageChangeListener(onPageChangeListener);
    }

    private void refreshIndicators() {
        // All dots are removed and rebuilt from the adapter's count; a count of 0 or less leaves
        // no dots.
        removeAllViews();
        int count = viewPager.getAdapter().getCount();
        if (count <= 0) {
            return;
        }
        int currentItem = viewPager.getCurrentItem();
        int orientation = getOrientation();

        for (int i = 0; i < count; i++) {
            if (currentItem == i) {
                // The current page's dot gets the selected drawable and the instant selected
                // animator; every other dot gets the unselected pair.
                addIndicator(orientation, selectedDrawableResId, selectedInstantAnimator, i);
            } else {
                addIndicator(orientation, unselectedDrawableResId, unselectedInstantAnimator, i);
            }
        }

    }

    private void addIndicator(int orientation, int backgroundDrawableId, Animator animator, final int position) {
        // One animator is shared by every dot in a rebuild, so an unfinished run is ended before
        // the animator moves to the next dot.
        if (animator.isRunning()) {
            animator.end();
            animator.cancel();
        }

        View indicator = new View(getContext());
        indicator.setBackgroundResource(backgroundDrawableId);
        addView(indicator, itemWidth, itemHeight);
        // The cast holds because addView here places the dot in this LinearLayout.
        LayoutParams lp = (LayoutParams) indicator.getLayoutParams();
        // Margins go on both sides along the layout axis, so two adjacent dots are 2 × margin
        // apart.
        if (orientation == HORIZONTAL) {
            lp.leftMargin = margin;
            lp.rightMargin = margin;
        } else {
            lp.topMargin = margin;
            lp.bottomMargin = margin;
        }
        indicator.setLayoutParams(lp);
        indicator.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the dot of the page already shown does nothing; any other dot switches
                // the pager to its page.
                if(position != viewPager.getCurrentItem()) {
                    viewPager.setCurrentItem(position);
                }
            }
        });
        animator.setTarget(indicator);
        animator.start();
    }

    public int dpToPx(float dp) {
        float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, so 5dp at density 1.5 gives
        // (int)8.0 = 8.
        return (int) (dp * scale + 0.5f);
    }

    private class ReverseInterpolator implements Interpolator {

        @Override
        public float getInterpolation(float value) {
            // Maps progress v to |1 - v|: 0 gives 1, 0.25 gives 0.75 and 1 gives 0, so the
            // animation plays backwards.
            return Math.abs(1.0f - value);
        }
    }
}

/*
 * Static helpers that check whether an Activity can still be used and that change its window:
 * lifecycle checks, status-bar translucency, layout and system-bar flags, immersive mode, and
 * status-bar height for padding. Each window helper first checks the SDK level and swallows
 * exceptions, so on older platforms or on failure it leaves the window unchanged.
 * applyStatusBarPadding relies on getStatusBarHeight, which falls back in two steps when the
 * system dimension is missing.
 */
package unnamed;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ActivityWindowUtils {
    /**
     * Returns true for a null activity, one that is finishing, or one reported as destroyed, so
     * callers can use it as a single guard before touching the UI.
     */
    public static boolean isFinishedOrDestroyed(Activity activity) {
        return activity == null || activity.isFinishing() || isDestroyed(activity);
    }

    /**
     * Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so on older versions any
     * non-null activity counts as not destroyed.
     */
    public static boolean isDestroyed(Activity activity) {
        return activity == null
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && tryCheckDestroyed(activity));
    }

    private static boolean tryCheckDestroyed(Activity activity) {
        // Any Throwable from the platform call is turned into false, meaning "not destroyed".
        try { return activity.isDestroyed(); } catch (Throwable t) { return false; }
    }

    public static void setTranslucentStatus(Activity activity, boolean on) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                WindowManager.LayoutParams winParams = window.getAttributes();
                int TRANSLUCENT_FLAG = android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                // The flags are changed on the current attributes so other window flags survive;
                // on=true sets the translucent bit and false clears it, and setAttributes must
                // follow for the change to apply.
                if (on) winParams.flags |= TRANSLUCENT_FLAG;
                else winParams.flags &= ~TRANSLUCENT_FLAG;
                window.setAttributes(winParams);
            }
        } catch (Exception ignored) {}
    }

    public static void setLayoutNoLimits(Activity activity) {
        try {
            if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                if (window != null) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Replaces the decor view's whole system UI visibility value with hide-navigation plus sticky
     * immersive, so visibility flags set earlier are dropped.
     */
    public static void setImmersiveMode(Activity activity) {
        try {
            if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Window window = activity.getWindow();
                if (window != null) {
                    View decor = window.getDecorView();
                    if (decor != null) {
                        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    public static void setDrawsSystemBarBackgrounds(Window window) {
        try {
            if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Sets the top padding to the status bar height and zeroes left, right and bottom, so any
     * existing padding on the view is lost.
     */
    public static void applyStatusBarPadding(Activity activity, View view) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int statusHeight = getStatusBarHeight(activity);
                view.setPadding(0, statusHeight, 0, 0);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Lookup order: the system "status_bar_height" dimension, else a fallback of 24 dp (from M) or
     * 25 dp (before) scaled by density and rounded up, e.g. 24 dp at density 2.75 gives ceil(66.0)
     * = 66 px; if the result is still zero or negative, or an exception occurred,
     * getDefaultStatusBarHeight decides.
     */
    public static int getStatusBarHeight(Activity activity) {
        int result = 0;
        Resources res = null;
        try {
            res = activity.getResources();
            int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId != 0) result = res.getDimensionPixelSize(resourceId);
            else {
                int fallbackDp = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? 24 : 25;
                result = (int) Math.ceil(fallbackDp * res.getDisplayMetrics().density);
            }
        } catch (Exception ignored) {}
        // res is still null here when the activity was null or getResources threw, and
        // getDefaultStatusBarHeight handles that case.
        if (result <= 0) result = getDefaultStatusBarHeight(res);
        return result;
    }

    /**
     * With resources it returns 25 dp truncated to int, e.g. density 3.0 gives 75; without
     * resources it returns the fixed value 37.
     */
    private static int getDefaultStatusBarHeight(Resources res) {
        if (res == null) return 37;
        float density = res.getDisplayMetrics().density;
        return (int) (density * 25f);
    }
}

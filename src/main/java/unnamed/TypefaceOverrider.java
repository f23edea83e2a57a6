/*
 * Replaces the platform's default typefaces through reflection with one typeface loaded from an
 * asset path. On Lollipop and later each call swaps the whole system font map for a map holding
 * only "sans-serif"; before that it overwrites the named static Typeface field. Any failure,
 * including a missing asset or blocked reflection, is swallowed.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class TypefaceOverrider {
    public static void overrideAllFonts(Context context, String path) {
        // On Lollipop and later all four calls write the same one-entry map, so fontType has no
        // effect there, and the asset is loaded again on each call.
        overrideFontFamily(context, "DEFAULT", path);
        overrideFontFamily(context, "MONOSPACE", path);
        overrideFontFamily(context, "SERIF", path);
        overrideFontFamily(context, "SANS_SERIF", path);
    }

    public static void overrideFontFamily(Context context, String fontType, String assetFontName) {
        try {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), assetFontName);
            if (tf == null)
                return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Map<String, Typeface> map = new HashMap<>();
                map.put("sans-serif", tf);
                Field field = Typeface.class.getDeclaredField("sSystemFontMap");
                field.setAccessible(true);
                field.set(null, map);
            } else {
                Field field = Typeface.class.getDeclaredField(fontType);
                field.setAccessible(true);
                field.set(null, tf);
            }
        } catch (Throwable ignored) {
        }
    }
}

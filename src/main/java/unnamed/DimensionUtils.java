/*
 * Converts a dimension resource id to whole pixels for the context's display density.
 */
package unnamed;

import android.content.Context;

public class DimensionUtils {

    public static int getDimensionPixelSize(Context context, int dimenId) {
        return context.getResources().getDimensionPixelSize(dimenId);
    }
}

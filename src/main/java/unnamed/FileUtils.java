/*
 * Picks the app's storage directory, falling back to internal storage when external storage is
 * unavailable.
 */
package unnamed;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /**
     * The app's folder on shared storage, or its private files folder when there is none.
     */
    public static File getStorageDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }
}

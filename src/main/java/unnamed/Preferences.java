/*
 * Thin readers of the default SharedPreferences. Each call looks the preferences up again and
 * returns the default value when the key is missing.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Remote-config values, kept in the default shared preferences under their setting names.
 */
public class Preferences {

    public static long getLong(Context context, String key, long defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }
}

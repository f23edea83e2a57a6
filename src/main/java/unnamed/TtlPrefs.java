/*
 * Stores the cache time-to-live that JsonRequest compares with a cache file's age, in a private
 * preferences file; a null context reads as the default and makes setTtl return false.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class TtlPrefs {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mad-support__preferences", Context.MODE_PRIVATE);
    }

    static long getTtl(Context context, long def) {
        return context != null ? prefs(context).getLong("key_request_ttl", def) : def;
    }

    public static boolean setTtl(Context context, long value) {
        if (context != null) {
            // commit writes synchronously and reports whether the write succeeded.
            return prefs(context).edit().putLong("key_request_ttl", value).commit();
        }
        return false;
    }

}

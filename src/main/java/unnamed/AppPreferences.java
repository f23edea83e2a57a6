/*
 * Typed accessors over the default SharedPreferences, each tied to one fixed key except the
 * generic getLong and putLong. Every method treats a null Context as missing storage: getters
 * return 0, false or the caller's default, and setters do nothing. Writes use apply(), which
 * commits to disk in the background while an immediate read already sees the new value in memory.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

public class AppPreferences {
    /**
     * Returns 0 when nothing has been stored, so 0 reads as "first launch not yet recorded".
     */
    public static long getFirstLaunchTime(Context context) {
        if (context == null) return 0;
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("launch_first_time", 0);
    }

    public static void setFirstLaunchTime(Context context, long launchTime) {
        if (context != null)
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit().putLong("launch_first_time", launchTime).apply();
    }

    /**
     * Generic read for any key; the default comes back both for a null context and for a missing
     * key.
     */
    public static long getLong(Context context, String key, long defaultValue) {
        return context != null
                ? PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(key, defaultValue)
                : defaultValue;
    }

    public static void putLong(Context context, String key, long value) {
        if (context != null)
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit().putLong(key, value).apply();
    }

    /**
     * Defaults to false when the key was never written.
     */
    public static boolean isShowThumb(Context context) {
        return context != null &&
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean("app_show_thumb", false);
    }

    public static void setShowThumb(Context context, boolean value) {
        if (context != null)
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit().putBoolean("app_show_thumb", value).apply();
    }

    public static void setSplashInterstitialAds(Context context, boolean value) {
        if (context != null)
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit().putBoolean("splash_interstitial_ads2", value).apply();
    }

    /**
     * Off-timer switch; the start_timer and off_timer longs below hold the related times and read
     * as 0 until set.
     */
    public static boolean isOffTimerEnabled(Context context) {
        return context != null &&
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean("enable_off_timer", false);
    }

    public static void setOffTimerEnabled(Context context, boolean value) {
        if (context != null)
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit().putBoolean("enable_off_timer", value).apply();
    }

    /**
     * Returns 0 both for a null context and when no start time has been stored.
     */
    public static long getStartTimer(Context context) {
        if (context == null) return 0;
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("start_timer", 0);
    }

    public static void setStartTimer(Context context, long value) {
        if (context != null)
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit().putLong("start_timer", value).apply();
    }

    public static long getOffTimer(Context context) {
        if (context == null) return 0;
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("off_timer", 0);
    }

    /**
     * Overwrites any earlier value under "off_timer".
     */
    public static void setOffTimer(Context context, long offTimer) {
        if (context != null)
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit().putLong("off_timer", offTimer).apply();
    }

    /**
     * Defaults to false when the key was never written.
     */
    public static boolean isAutoNextOnError(Context context) {
        return context != null &&
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean("auto_next_error", false);
    }

    public static void setAudioEffectEnabled(Context context, boolean value){
        if (context != null)
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit().putBoolean("audio_effect_enable", value).apply();
    }

    /**
     * EqualizerIntents reads this with a default of 0 to fill the audio-session extra of its
     * intent.
     */
    public static int getAudioSessionId(Context context, int defaultValue) {
        return context != null
                ? PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("audio_session_id", defaultValue)
                : defaultValue;
    }

    /**
     * Overwrites any earlier id, so equalizer intents built afterwards carry the new value.
     */
    public static void setAudioSessionId(Context context, int id) {
        if (context != null)
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit().putInt("audio_session_id", id).apply();
    }
}

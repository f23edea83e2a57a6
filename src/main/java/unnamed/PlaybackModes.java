/*
 * Keeps the shuffle and repeat modes as enum names in the default SharedPreferences, and cycles
 * each through its values for a toggle control.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PlaybackModes {

	private static final String PREF_SHUFFLE_MODE = "pb_shuffle_mode";
	private static final String PREF_REPEAT_MODE = "pb_repeat_mode";

	public static enum ShuffleMode { OFF, ON }
	public static enum RepeatMode { NONE, REPEAT_ALL, REPEAT_ONE }

	public static ShuffleMode getShuffleMode(Context context) {
        String stored = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_SHUFFLE_MODE, ShuffleMode.OFF.toString());
        // valueOf throws IllegalArgumentException if the stored string isn't an exact constant
        // name.
        return ShuffleMode.valueOf(stored);
    }

	/**
	 * A null mode is stored as OFF. commit() writes at once and returns whether the write
	 * succeeded.
	 */
	public static boolean setShuffleMode(Context context, ShuffleMode mode) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(PREF_SHUFFLE_MODE, (mode == null ? ShuffleMode.OFF : mode).toString())
            .commit();
    }

	public static RepeatMode getRepeatMode(Context context) {
        String stored = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_REPEAT_MODE, RepeatMode.NONE.toString());
        return RepeatMode.valueOf(stored);
    }

	public static boolean setRepeatMode(Context context, RepeatMode mode) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(PREF_REPEAT_MODE, (mode == null ? RepeatMode.NONE : mode).toString())
            .commit();
    }

	/**
	 * Cycles NONE to REPEAT_ALL to REPEAT_ONE and back to NONE. A null mode gives NONE.
	 */
	public static RepeatMode nextRepeatMode(RepeatMode mode) {
        if (mode == null) {
            return RepeatMode.NONE;
        }
        
        switch (mode) {
            case NONE:
                return RepeatMode.REPEAT_ALL;
            case REPEAT_ALL:
                return RepeatMode.REPEAT_ONE;
            case REPEAT_ONE:
            default:
                return RepeatMode.NONE;
        }
    }

	/**
	 * Toggles between OFF and ON. A null mode gives OFF.
	 */
	public static ShuffleMode nextShuffleMode(ShuffleMode mode) {
        if (mode == null) {
            return ShuffleMode.OFF;
        }
        
        switch (mode) {
            case OFF:
                return ShuffleMode.ON;
            case ON:
            default:
                return ShuffleMode.OFF;
        }
    }
}

/*
 * Parses a string of decimal digits to an int and returns the caller's default for null,
 * non-numeric or out-of-range input.
 */
package unnamed;

import android.text.TextUtils;

public class IntParser {
    public static int parseIntOrDefault(String s, int defaultValue) {
        int result = defaultValue;
        try {
            // The digits-only check rejects signs, spaces and decimal points; a value that
            // overflows int, e.g. "9999999999", makes parseInt throw, so the default is returned.
            boolean isDigit = s != null && TextUtils.isDigitsOnly(s);
            if (isDigit)
                result = Integer.parseInt(s);
        } catch (Exception ignored) {
        }
        return result;
    }
}

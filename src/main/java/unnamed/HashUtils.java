/*
 * String helpers for emptiness checks, exact title matching, accent folding and MD5-based request
 * signing, where sign builds on hash.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;

public class HashUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isBlank(String text) {
        // Unlike isEmpty, text made only of whitespace, such as "  ", counts as blank.
        return text == null || text.trim().length() == 0;
    }

    /**
     * Titles hold video ids, which differ by case, so they must match exactly.
     */
    public static boolean isSameTitle(String title, String other) {
        return title != null && title.equals(other);
    }

    /**
     * Strips accents, and maps the Vietnamese đ and Đ, which have no decomposed form, to d and D.
     */
    public static String removeDiacritics(String text) {
        // NFD splits "é" into e plus a combining accent, and the regex then removes that accent.
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .replace('đ', 'd').replace('Đ', 'D');
    }

    /**
     * MD5 of the text as 32 lowercase hex digits.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Formatter treats a negative byte as unsigned, so -1 prints as ff and every byte
                // gives exactly two digits.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // This fallback gives a decimal number, not 32 hex digits.
            return String.valueOf(text.hashCode());
        }
    }

    /**
     * Appends the address's own hash as a sign parameter.
     */
    public static String sign(String url) {
        // The hash covers the address before the parameter is added, so "a?b=1" becomes
        // "a?b=1&sign=" followed by the MD5 of "a?b=1".
        return url + (url.indexOf('?') < 0 ? "?" : "&") + "sign=" + hash(url);
    }
}

/*
 * Returns true for null or a zero-length string; a string of spaces counts as not empty.
 */
package util;

public final class StringUtils {
    private StringUtils() {}

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

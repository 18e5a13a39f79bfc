/*
 * Lenient parsers for config text that fall back to a default instead of throwing.
 */
package com.garlavo.android.common.util;

/**
 * Parses config and feed values.
 */
public final class ParseUtil {

    private ParseUtil() {
    }

    /**
     * @return the number, or def when the value is null or not a number.
     */
    public static int parseInt(String s, int def) {
        try {
            // Trimming lets " 30 " parse as 30; the catch also takes the NullPointerException that
            // a null s raises.
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /**
     * @return true only for "true" in any case; null gives false.
     */
    public static boolean parseBoolean(String s) {
        return s != null && Boolean.parseBoolean(s.trim());
    }
}

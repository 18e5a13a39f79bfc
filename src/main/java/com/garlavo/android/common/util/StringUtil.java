/*
 * Null-tolerant checks for blank text.
 */
package com.garlavo.android.common.util;

/**
 * String checks.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * @return true for null, an empty string or one of whitespace only.
     */
    public static boolean isBlankSpace(String s) {
        // trim removes only characters up to U+0020, so other Unicode spaces count as content.
        return s == null || s.trim().length() == 0;
    }

    /**
     * @return true if any of the strings is blank.
     */
    public static boolean hasBlankSpace(String... strings) {
        // Stops at the first blank string; with no arguments the result is false.
        for (String s : strings) {
            if (isBlankSpace(s)) {
                return true;
            }
        }
        return false;
    }
}

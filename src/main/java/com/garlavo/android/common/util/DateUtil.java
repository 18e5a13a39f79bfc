/*
 * Sets the process-wide default time zone, which every later TimeZone.getDefault and date format
 * in the process then uses, and keeps the format string.
 */
package com.garlavo.android.common.util;

import java.util.TimeZone;

/**
 * The application's time zone, from the config keys "timezone" and "timezone_format".
 */
public final class DateUtil {

    private static String sTimeZoneFormat;

    private DateUtil() {
    }

    /**
     * @param timezoneId     a time zone id; when blank, the device's zone stays.
     * @param timezoneFormat how the zone is written; may be null.
     */
    public static void initialize(String timezoneId, String timezoneFormat) {
        if (!StringUtil.isBlankSpace(timezoneId)) {
            // An unknown id makes TimeZone.getTimeZone return GMT, so a mistyped id gives GMT
            // rather than the device's zone.
            TimeZone.setDefault(TimeZone.getTimeZone(timezoneId));
        }
        sTimeZoneFormat = timezoneFormat;
    }
}

/*
 * Sends debug, info and warning lines to android.util.Log under one app tag, with the caller's tag
 * as a prefix on each message. url and video are debug shortcuts with fixed tags.
 */
package com.garlavo.android.common.util;

/**
 * The application's log: android.util.Log under the application's tag, when enabled.
 */
public final class Log {

    private static String sAppTag = "";
    /**
     * False by default, so nothing is logged before initialize turns it on.
     */
    private static boolean sEnabled;

    private Log() {
    }

    public static void initialize(String appTag, boolean enabled) {
        sAppTag = appTag;
        sEnabled = enabled;
    }

    public static void d(String tag, String msg) {
        if (sEnabled) {
            // Example: app tag "Kylin", tag "url" and message "/list" log "url: /list" under
            // "Kylin".
            android.util.Log.d(sAppTag, tag + ": " + msg);
        }
    }

    public static void i(String tag, String msg) {
        if (sEnabled) {
            android.util.Log.i(sAppTag, tag + ": " + msg);
        }
    }

    public static void w(String tag, String msg) {
        if (sEnabled) {
            android.util.Log.w(sAppTag, tag + ": " + msg);
        }
    }

    /**
     * Logs the url of a request.
     */
    public static void url(String url) {
        d("url", url);
    }

    /**
     * Logs the url of a video that is opened.
     */
    public static void video(String url) {
        d("video", url);
    }
}

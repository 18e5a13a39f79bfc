/*
 * Sends verbose messages to the Android log under one fixed tag.
 */
package com.garlavo.media.tv.utils;

import android.util.Log;

public class TelevisionLogUtils {

    private static final String TAG = "Television";

    public static void logV(String v) {
        Log.v(TAG, v);
    }

}

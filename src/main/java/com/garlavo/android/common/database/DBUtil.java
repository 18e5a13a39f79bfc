/*
 * Holds one lazily created cache for the whole process in a static field.
 */
package com.garlavo.android.common.database;

import android.content.Context;

/**
 * The application's databases.
 */
public final class DBUtil {

    /**
     * The cache of http answers; null until {@link #initHttpDataCache} runs.
     */
    public static HttpDataCache httpDataCache;

    private DBUtil() {
    }

    public static void initHttpDataCache(Context context) {
        if (httpDataCache == null) {
            // Built on the application context, so the static field keeps no activity alive; later
            // calls keep the first cache.
            httpDataCache = new HttpDataCache(context.getApplicationContext());
        }
    }
}

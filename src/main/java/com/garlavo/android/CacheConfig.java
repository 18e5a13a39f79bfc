package com.garlavo.android;

import com.garlavo.android.common.connection.HttpDataCacheControl;

/**
 * a Configuration class holding information of HttpCache.
 *
 */
public final class CacheConfig {

    /**
     * Set if http data should be cached or not.
     * The value can be:
     * <p>
     * {@link HttpDataCacheControl#CACHE_TYPE_ALL_EXCEPT_BLACK_LIST <br>}
     * {@link HttpDataCacheControl#CACHE_TYPE_NONE_EXCEPT_WHITE_LIST <br>}
     * .
     */
    public static int CACHE_TYPE = HttpDataCacheControl.CACHE_TYPE_ALL_EXCEPT_BLACK_LIST;

    /**
     * This list contains all URLs that should be cached.
     * Default,an empty list.
     *
     * to enable it, the CACHE_TYPE should be set to {@link HttpDataCacheControl#CACHE_TYPE_NONE_EXCEPT_WHITE_LIST}.
     */
    public static String[] WHITE_LIST = new String[]{};

    /**
     * This list contains all URLs that should not be cached.
     * Default,an empty list.
     * <p>
     * to enable it, the CACHE_TYPE should be set to {@link HttpDataCacheControl#CACHE_TYPE_ALL_EXCEPT_BLACK_LIST}.
     */
    public static String[] BLACK_LIST = new String[]{};
}

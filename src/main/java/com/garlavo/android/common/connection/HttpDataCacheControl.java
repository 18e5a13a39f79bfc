package com.garlavo.android.common.connection;

/**
 * a Configuration class holding information of HttpCache.
 *
 */
public final class HttpDataCacheControl {

    /**
     * cache all http data except the data that are in black list.
     */
    public static final int CACHE_TYPE_ALL_EXCEPT_BLACK_LIST = 0;

    /**
     * cache none http data except the data that are in white list.
     */
    public static final int CACHE_TYPE_NONE_EXCEPT_WHITE_LIST = 1;
}

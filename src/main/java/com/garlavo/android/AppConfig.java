package com.garlavo.android;

/**
 * a Configuration class holding application feature flags.
 *
 */
public final class AppConfig {

    /**
     * Read as a static flag, so changes affect all later readers.
     */
    public static boolean NEED_SHOW_AD = true;
    public static boolean CAN_PLAY_VIDEO = true;
}

package com.garlavo.media.core.logger;

/**
 * Logging sink used by the video view and its surface.
 */
public interface ILogger {

    /**
     * Send a logger command to output a message for info , working like {@link android.util.Log.i}
     * @param tag The tag of the logger point
     * @param msg The message you would like to output
     */
    void i(final String tag, final String msg);

    /**
     * Send a logger command to output a message for error , working like {@link android.util.Log.e}
     * @param tag The tag of the logger point
     * @param msg The message you would like to output
     */
    void e(final String tag, final String msg);

    /**
     * Indicate whether the logger is open or not
     * @return True means the logger is open .
     * False means the logger is not open .
     */
    boolean isLog();
}

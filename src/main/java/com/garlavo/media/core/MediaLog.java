/*
 * Static logging front end: i, d and e forward to a replaceable MediaLogger, which by default
 * writes to Android's Log. Every method is synchronized on the class, so swapping the logger and
 * logging calls do not interleave.
 */
package com.garlavo.media.core;

import android.util.Log;

public class MediaLog {
    private static boolean sDebugging;
    private static MediaLogger sLogger=new DefaultMediaLogger();
    /**
     * set media logger
     *
     * @param logger
     */
    public static synchronized void setLogger(MediaLogger logger) {
        sLogger=logger;
    }

    /**
     * allow media library to output debugging information
     *
     * @param debugging
     */
    public static synchronized void setDebugging(boolean debugging) {
        // The flag is stored here and also pushed to MediaPlayerManager; it does not gate i, d or
        // e, which depend only on the logger.
        sDebugging=debugging;
        MediaPlayerManager.innerSetDebugging(debugging);
    }

    /**
     * @return  debugging status
     */
    public static synchronized boolean isDebugging()
    {
        return sDebugging;
    }

    public static synchronized boolean isLoggingEnabled(){
        // Passing null to setLogger, or using a logger whose isEnabled returns false, silences
        // every log call.
        return (sLogger!=null && sLogger.isEnabled());
    }

    public static synchronized void i(String tag, CharSequence content) {
        if (isLoggingEnabled()) {
            // content must be non-null when logging is enabled, because toString is called on it
            // before the logger sees it.
            sLogger.i(tag, content.toString());
        }
    }

    public static synchronized void d(String tag, CharSequence content) {
        if (isLoggingEnabled()) {
            sLogger.d(tag, content.toString());
        }
    }

    public static synchronized void e(String tag, CharSequence content) {
        if (isLoggingEnabled()) {
            sLogger.e(tag, content.toString());
        }
    }

    public interface MediaLogger{
        boolean isEnabled();
        void i(String tag,CharSequence content);
        void d(String tag, CharSequence content);
        void e(String tag, CharSequence content);
    }

    private static class DefaultMediaLogger implements MediaLogger{

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void i(String tag, CharSequence content) {
            Log.i(tag, content.toString());
        }

        @Override
        public void d(String tag, CharSequence content) {
            Log.d(tag, content.toString());
        }

        @Override
        public void e(String tag, CharSequence content) {
            Log.e(tag, content.toString());
        }
    }
}

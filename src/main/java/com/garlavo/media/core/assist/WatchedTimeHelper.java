/*
 * Adds up uptime between resume and pause calls. A zero timestamp means the timer is not running,
 * so pause without resume adds nothing, and after complete no later pause adds time.
 */
package com.garlavo.media.core.assist;

import android.os.SystemClock;

public class WatchedTimeHelper {

    private long mTimestamp;
    private long mWatchedTime;
    private boolean mCompleted = false;

    public void prepare() {
        mTimestamp = 0L;
        mWatchedTime = 0L;
        mCompleted = false;
    }

    public void resume() {
        mTimestamp = SystemClock.uptimeMillis();
    }

    public void pause() {
        if (!mCompleted && mTimestamp > 0) {
            mWatchedTime += (SystemClock.uptimeMillis() - mTimestamp);
            mTimestamp = 0L;
        }
    }

    public void complete() {
        pause();
        mCompleted = true;
    }

    public long getWatchedTime() {
        return mWatchedTime;
    }
}

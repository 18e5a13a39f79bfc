/*
 * Runs onUpdate again and again on the main thread. Each delivered message calls it; a
 * non-negative return schedules the next call after that many milliseconds, and a negative one
 * such as INTERVAL_NONE ends the chain.
 */
package com.garlavo.media.core.assist;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class HandlerTimer {

    public static final long INTERVAL_NONE = -1;

    /**
     * Keeps the sooner non-negative interval: prefer 500 with next -1 gives 500, and with next 200
     * gives 200; a negative prefer returns next unchanged.
     */
    public static long chooseInterval(long prefer, long next) {
        if (prefer >= 0) {
            if (next < 0) {
                next = prefer;
            } else {
                next = Math.min(prefer, next);
            }
        }

        return next;
    }

    private static final int MESSAGE = 1;

    private final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean result = true;
            if (msg.what == MESSAGE) {
                long interval = onUpdate();
                if (interval >= 0) {
                    mHandler.sendEmptyMessageDelayed(MESSAGE, interval);
                }
            } else {
                result = false;
            }

            return result;
        }
    });

    public void startUpdate() {
        // Pending messages are removed first so a restart never runs two chains; the first update
        // is immediate.
        stopUpdate();

        mHandler.sendEmptyMessage(MESSAGE);
    }

    public void stopUpdate() {
        mHandler.removeMessages(MESSAGE);
    }

    public boolean isUpdating() {
        return mHandler.hasMessages(MESSAGE);
    }

    protected abstract long onUpdate();

}

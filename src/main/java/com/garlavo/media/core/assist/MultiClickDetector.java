/*
 * Groups rapid clicks into one session for subclasses. The first onClick starts the session, each
 * click calls onSingleClick and restarts a 2000 ms timer, and the session ends with
 * onFinishMultiClick when no click comes before the timer runs out. cancel ends it early with
 * onCancelMultiClick. The Handler binds to the constructing thread's Looper.
 */
package com.garlavo.media.core.assist;

import android.os.Handler;
import android.os.Message;

public abstract class MultiClickDetector {
    private static final int MSG_TIMEOUT = 1;
    private static final int TIMEOUT = 2000;

    private final Handler mHandler;
    private boolean mStarted;

    public MultiClickDetector() {
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_TIMEOUT:
                        mStarted = false;
                        onFinishMultiClick();
                        return true;
                }
                return false;
            }
        });
    }

    public final void onClick(int clickTimes) {
        if (!mStarted) {
            mStarted = true;
            onStartMultiClick();
        }

        onSingleClick(clickTimes);

        // Removing before sending keeps one pending timeout, so the finish comes two seconds after
        // the last click.
        mHandler.removeMessages(MSG_TIMEOUT);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_TIMEOUT), TIMEOUT);
    }

    public final void cancel() {
        // Does nothing when no session is running, so onCancelMultiClick never fires twice.
        if (mStarted) {
            mStarted = false;
            mHandler.removeMessages(MSG_TIMEOUT);
            onCancelMultiClick();
        }
    }

    protected abstract void onStartMultiClick();

    protected abstract void onSingleClick(int clickTimes);

    protected abstract void onFinishMultiClick();

    protected abstract void onCancelMultiClick();
}

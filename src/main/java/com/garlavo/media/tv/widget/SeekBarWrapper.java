/*
 * Turns D-pad left and right key events on a focused leanback SeekBar into seek callbacks, and
 * tells a short tap from a long press. A key down arms a delayed long-press check on a Handler. A
 * key up cancels that check and reports either a click, which is one seek by the base offset, or
 * the end of a long press. When the check fires, it records the start time and starts a
 * self-reposting message that seeks every 200 ms, with the offset scaled by how long the key has
 * been held.
 */
package com.garlavo.media.tv.widget;

import android.os.Handler;
import android.os.Message;
import android.support.v17.leanback.widget.SeekBar;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.garlavo.media.tv.utils.TelevisionLogUtils;

public class SeekBarWrapper implements Handler.Callback {

    private SeekBar mSeekBar;

    private boolean mPressed;

    private CheckForLongPress mPendingCheckForLongPress;

    private int mKeyCode;

    private boolean mIsLongEvent;

    private OnSeekBarKeyListener mOnSeekBarKeyListener;

    private OnSeekBarChangeListener mOnSeekBarChangeListener;

    /**
     * Stays -1 until the first long press begins; getSpeedFactor measures hold time from this
     * value.
     */
    private long mKeyDownStart = -1;

    /**
     * Delay in milliseconds between repeated seeks during a long press.
     */
    private final long INTERVAL_TIME = 200l;

    private int mFastForwardRewindOffset;

    private Handler mHandler;

    /**
     * Paired by index with SPEED_MULTIPLE: a hold of at least SPEED_INTERVAL_POINTS[i] ms gives
     * factor SPEED_MULTIPLE[i], so both arrays must keep the same length and this one must stay
     * ascending.
     */
    private final long[] SPEED_INTERVAL_POINTS = {1000l, 2000l, 4000, 5000, 8000};

    private final int[] SPEED_MULTIPLE = {4, 6, 8, 12, 30};

    public SeekBarWrapper(SeekBar seekBar, int fastForwardRewindOffset) {
        mSeekBar = seekBar;
        mFastForwardRewindOffset = fastForwardRewindOffset;
        // Handler(Callback) binds to the constructing thread's Looper, so this must be built on a
        // looper thread such as the UI thread.
        mHandler = new Handler(this);
    }

    public boolean onKey(int keyCode, KeyEvent event) {
        // Returns false in every case, so the key event still reaches other handlers.
        if (mSeekBar != null && !mSeekBar.isFocused()) {
            return false;
        }
        if (isConfirmKey(keyCode)) {
            mKeyCode = keyCode;
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    // Auto-repeated ACTION_DOWN events are ignored, so the long-press timer is
                    // armed only once per press.
                    if (!isPressed()) {
                        setPressed(true);
                        checkForLongClick();
                    }
                    break;
                case KeyEvent.ACTION_UP:
                    // Cancels first so the long-press runnable cannot fire after release and
                    // repeating seeks stop.
                    removeLongPressCallback();
                    setPressed(false);
                    // Only CheckForLongPress sets this flag, so a release after a long press
                    // reports its end and gives no extra click seek.
                    if (mIsLongEvent) {
                        onLongClick(false);
                    } else {
                        onClick();
                    }
                    break;
            }
        }
        return false;
    }

    // Repeats the seek at a fixed interval while the key is held down.
    @Override
    public boolean handleMessage(Message msg) {
        // The message code is the key code sent by onLongClick, and each pass reposts itself until
        // the queue is cleared.
        switch (msg.what) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (mOnSeekBarChangeListener != null) {
                    TelevisionLogUtils.logV("SpeedFactor:" + getSpeedFactor());
                    // With an offset of 10000 and a hold of 3000 ms, the loop stops at 2000,
                    // giving factor 6 and an offset of 60000.
                    mOnSeekBarChangeListener.onSeekChange(mKeyCode, mFastForwardRewindOffset * getSpeedFactor());
                }
                mHandler.sendEmptyMessageDelayed(KeyEvent.KEYCODE_DPAD_LEFT, INTERVAL_TIME);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (mOnSeekBarChangeListener != null) {
                    TelevisionLogUtils.logV("SpeedFactor:" + getSpeedFactor());
                    mOnSeekBarChangeListener.onSeekChange(mKeyCode, mFastForwardRewindOffset * getSpeedFactor());
                }
                mHandler.sendEmptyMessageDelayed(KeyEvent.KEYCODE_DPAD_RIGHT, INTERVAL_TIME);
                break;
        }
        return false;
    }

    private void checkForLongClick() {
        // Cleared so each new press counts as a click unless the timeout passes.
        mIsLongEvent = false;
        if (mPendingCheckForLongPress == null) {
            mPendingCheckForLongPress = new CheckForLongPress();
        }
        mHandler.removeCallbacks(mPendingCheckForLongPress);
        mHandler.postDelayed(mPendingCheckForLongPress, ViewConfiguration.getLongPressTimeout());
    }

    private void removeLongPressCallback() {
        if (mPendingCheckForLongPress != null) {
            mHandler.removeCallbacks(mPendingCheckForLongPress);
        }
        // A null token removes every callback and message, including the repeating seek messages.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void destroy() {
        mOnSeekBarKeyListener = null;
        // Drops pending long-press checks and repeat seeks so nothing fires after teardown.
        mHandler.removeCallbacksAndMessages(null);
        mSeekBar.setOnFocusChangeListener(null);
    }

    public static final boolean isConfirmKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return true;
        }
        return false;
    }

    private boolean isPressed() {
        return mPressed;
    }

    private void setPressed(boolean pressed) {
        this.mPressed = pressed;
    }

    public void onClick() {
        if (mOnSeekBarKeyListener != null) {
            mOnSeekBarKeyListener.onSeekKeyClick(mKeyCode);
        }
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onSeekChange(mKeyCode, mFastForwardRewindOffset);
        }
    }

    public void onLongClick(boolean down) {
        if (mOnSeekBarKeyListener != null) {
            mOnSeekBarKeyListener.onSeekKeyLongClick(mKeyCode, down);
        }
        if (down) {
            mKeyDownStart = System.currentTimeMillis();
            // Sent with no delay, so seeking starts right at the long-press threshold.
            mHandler.sendEmptyMessage(mKeyCode);
        }
    }

    private int getSpeedFactor() {
        long timeInterval = System.currentTimeMillis() - mKeyDownStart;
        for (int i = SPEED_INTERVAL_POINTS.length - 1; i >= 0; i--) {
            if (timeInterval >= SPEED_INTERVAL_POINTS[i]) {
                return SPEED_MULTIPLE[i];
            }
        }
        // Holds under 1000 ms fall through to here, so the factor is 4 for any hold under 2000 ms.
        return SPEED_MULTIPLE[0];
    }

    public void setOnSeekBarKeyListener(OnSeekBarKeyListener onSeekBarKeyListener) {
        mOnSeekBarKeyListener = onSeekBarKeyListener;
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener) {
        mOnSeekBarChangeListener = onSeekBarChangeListener;
    }

    private final class CheckForLongPress implements Runnable {
        @Override
        public void run() {
            // Set before onLongClick so the later ACTION_UP is treated as a long-press end.
            mIsLongEvent = true;
            onLongClick(true);
        }
    }

    public interface OnSeekBarKeyListener {
        void onSeekKeyClick(int keyCode);

        void onSeekKeyLongClick(int keyCode, boolean down);
    }

    public interface OnSeekBarChangeListener {
        void onSeekChange(int keyCode, long offset);
    }

}

/*
 * Extends the platform GestureDetector so that, once thrice or continuous tapping is switched on,
 * tap times are tracked in a TimeStampQueue and multi-tap callbacks are raised through an internal
 * Handler. onTouchEvent keeps copies of the latest down and up events and asks the queue whether
 * the current time completes a continuous, thrice or double tap. When one matches, it posts a
 * message, and PlayerGestureHandler later reads the stored copies and calls the
 * OnMultiTabListener. Confirmation messages are posted with a delay and withdrawn by any later
 * down or up, so a confirmed callback only arrives once tapping stops. With both modes off, every
 * event goes straight to the base detector.
 */
package com.garlavo.media.core.assist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;

@SuppressLint("ClickableViewAccessibility") @SuppressWarnings("unused") public class MultiClickGestureDetector
        extends GestureDetector {

    private static final int MSG_DOUBLE_TAB_CONFIRMED = 1;
    private static final int MSG_THRICE_TAB = 2;
    private static final int MSG_THRICE_TAB_CONFIRMED = 3;
    private static final int MSG_CONTINUOUS_TAB = 4;
    private static final int MSG_CONTINUOUS_TAB_UP = 5;

    /**
     * Delay in milliseconds before a double or thrice tap is confirmed. A down or up arriving
     * within it removes the pending confirmation, so the callback fires 2000 ms after the last up
     * of the sequence.
     */
    public static final int DOUBLE_TAP_TIMEOUT = 2000;
    public static final int DOUBLE_TAP_MIN_TIME = 40;

    /**
     * This is the same object passed to super, so one listener receives both the base gesture
     * callbacks and the multi-tap callbacks.
     */
    private final OnMultiTabListener mThriceTabListener;
    private final Handler mMultipleClickHandler;

    private boolean mThriceClickEnabled = false;
    private boolean mContinuousClickEnabled = false;
    private TimeStampQueue mTimeStampQueue;
    /**
     * These are private copies owned by this class, and each is recycled before being replaced.
     * The handler reads whichever copy is current when a message runs, not the one present when
     * the message was posted.
     */
    private MotionEvent mCurrentDownEvent;
    private MotionEvent mCurrentUpEvent;

    @Deprecated
    public MultiClickGestureDetector(PlayerSimpleOnGestureListener onGestureListener) {
        super(onGestureListener);
        mThriceTabListener = onGestureListener;
        mTimeStampQueue = new TimeStampQueue();
        mMultipleClickHandler = new PlayerGestureHandler();
    }

    @Deprecated
    public MultiClickGestureDetector(PlayerSimpleOnGestureListener onGestureListener, Handler handler) {
        super(onGestureListener, handler);
        mThriceTabListener = onGestureListener;
        mTimeStampQueue = new TimeStampQueue();
        mMultipleClickHandler = new PlayerGestureHandler();
    }

    public MultiClickGestureDetector(Context context, PlayerSimpleOnGestureListener onGestureListener) {
        super(context, onGestureListener);
        mThriceTabListener = onGestureListener;
        mTimeStampQueue = new TimeStampQueue();
        mMultipleClickHandler = new PlayerGestureHandler();
    }


    /**
     * Drops every pending multi-tap message except MSG_CONTINUOUS_TAB_UP and empties the tap
     * history, so taps recorded under an old setting cannot complete a gesture under the new one.
     */
    private void reset() {
        if (mMultipleClickHandler.hasMessages(MSG_DOUBLE_TAB_CONFIRMED)) {
            mMultipleClickHandler.removeMessages(MSG_DOUBLE_TAB_CONFIRMED);
        }
        if (mMultipleClickHandler.hasMessages(MSG_THRICE_TAB)) {
            mMultipleClickHandler.removeMessages(MSG_THRICE_TAB);
        }
        if (mMultipleClickHandler.hasMessages(MSG_THRICE_TAB_CONFIRMED)) {
            mMultipleClickHandler.removeMessages(MSG_THRICE_TAB_CONFIRMED);
        }
        if (mMultipleClickHandler.hasMessages(MSG_CONTINUOUS_TAB)) {
            mMultipleClickHandler.removeMessages(MSG_CONTINUOUS_TAB);
        }
        mTimeStampQueue.clear();
    }

    public boolean isThriceClickEnabled() {
        return mThriceClickEnabled;
    }

    public void setThriceClickEnabled(boolean enabled) {
        mThriceClickEnabled = enabled;

        reset();

        // Whichever setter runs last decides the queue limit. Enabling thrice sets 4 even if
        // continuous clicking had set 3, so setContinuousClickEnabled(true) followed by
        // setThriceClickEnabled(true) leaves the limit at 4.
        mTimeStampQueue.setContinuousClickLimitNum(enabled ? 4 : 3);
    }

    public boolean isContinuousClickEnabled() {
        return mContinuousClickEnabled;
    }

    public void setContinuousClickEnabled(boolean enabled) {
        mContinuousClickEnabled = enabled;

        // With continuous clicking off, the limit falls back to the thrice setting; for example,
        // thrice on and continuous off gives 4.
        reset();

        // -1 disables continuous click detection
        mTimeStampQueue.setContinuousClickLimitNum(
                enabled ? 3 : mThriceClickEnabled ? 4 : -1);
    }

    /**
     * Set when a down is recognised as continuous tapping and cleared on the next up or cancel.
     * That up or cancel then posts MSG_CONTINUOUS_TAB_UP so the listener sees the matching
     * release.
     */
    @SuppressWarnings("UnusedReturnValue")
    boolean isContinuousClicking;

    @Override public boolean onTouchEvent(MotionEvent ev) {
        boolean ret = true;
        // With neither mode on, the queue is never consulted or filled.
        if (!mThriceClickEnabled && !mContinuousClickEnabled) {
            ret = super.onTouchEvent(ev);
        } else {
            boolean trickIsDefined = false;
            long time = ev.getEventTime();
            int action = ev.getAction();

            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    if (mCurrentDownEvent != null) {
                        mCurrentDownEvent.recycle();
                    }

                    // obtain makes a copy that stays valid after this call returns, independent of
                    // what happens to ev.
                    mCurrentDownEvent = MotionEvent.obtain(ev);

                    // A new down means the earlier taps were not the end of the sequence, so
                    // pending confirmations are withdrawn before they fire.
                    if (mMultipleClickHandler.hasMessages(MSG_DOUBLE_TAB_CONFIRMED)) {
                        mMultipleClickHandler.removeMessages(MSG_DOUBLE_TAB_CONFIRMED);
                    }
                    if (mMultipleClickHandler.hasMessages(MSG_THRICE_TAB_CONFIRMED)) {
                        mMultipleClickHandler.removeMessages(MSG_THRICE_TAB_CONFIRMED);
                    }

                    // Continuous tapping is checked first and wins over thrice tapping. When
                    // either matches, the down is consumed and never reaches the base detector.
                    if (mTimeStampQueue.isConsideredContinuousTaps(time)) {
                        isContinuousClicking = true;
                        mMultipleClickHandler.sendEmptyMessage(MSG_CONTINUOUS_TAB);
                        trickIsDefined = true;
                    } else if (mThriceClickEnabled && mTimeStampQueue.isConsideredThriceTap(time)) {
                        mMultipleClickHandler.sendEmptyMessage(MSG_THRICE_TAB);
                        trickIsDefined = true;
                    }

                    if (trickIsDefined) {
                        return ret;
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    if (mCurrentUpEvent != null) {
                        mCurrentUpEvent.recycle();
                    }

                    mCurrentUpEvent = MotionEvent.obtain(ev);

                    if (mMultipleClickHandler.hasMessages(MSG_DOUBLE_TAB_CONFIRMED)) {
                        mMultipleClickHandler.removeMessages(MSG_DOUBLE_TAB_CONFIRMED);
                    }
                    if (mMultipleClickHandler.hasMessages(MSG_THRICE_TAB_CONFIRMED)) {
                        mMultipleClickHandler.removeMessages(MSG_THRICE_TAB_CONFIRMED);
                    }

                    if (isContinuousClicking) {
                        isContinuousClicking = false;
                        mMultipleClickHandler.sendEmptyMessage(MSG_CONTINUOUS_TAB_UP);
                    }

                    // On up the thrice check comes before the double check, so a third tap is
                    // reported as thrice rather than double. Either match only schedules the
                    // delayed confirmation.
                    if (mThriceClickEnabled && mTimeStampQueue.isConsideredThriceTap(time)) {
                        mMultipleClickHandler
                                .sendEmptyMessageDelayed(MSG_THRICE_TAB_CONFIRMED, DOUBLE_TAP_TIMEOUT);
                        trickIsDefined = true;
                    } else if (mTimeStampQueue.isConsideredDoubleTap(time)) {
                        mMultipleClickHandler
                                .sendEmptyMessageDelayed(MSG_DOUBLE_TAB_CONFIRMED, DOUBLE_TAP_TIMEOUT);
                        trickIsDefined = true;
                    }

                    // The time is added after the checks, so the checks compare against earlier
                    // taps only.
                    mTimeStampQueue.put(time);

                    // A copy of the up with ACTION_CANCEL goes to the base detector so its own
                    // handling of this up is abandoned instead of completing. The real up is not
                    // passed on.
                    if (trickIsDefined) {
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                        return ret;
                    }

                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (isContinuousClicking) {
                        isContinuousClicking = false;
                        mMultipleClickHandler.sendEmptyMessage(MSG_CONTINUOUS_TAB_UP);
                    }
                    break;
            }
            // Downs and ups not claimed as multi-taps, cancels and all other actions reach the
            // base detector unchanged.
            ret = super.onTouchEvent(ev);
        }
        return ret;
    }

    /**
     * Created without a Looper argument, so it binds to the looper of the thread constructing the
     * detector and runs the listener callbacks on that thread.
     */
    private class PlayerGestureHandler extends Handler {

        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mThriceTabListener != null) {
                switch (msg.what) {
                    case MSG_DOUBLE_TAB_CONFIRMED:
                        mThriceTabListener.onDoubleTapConfirmed(mCurrentUpEvent);
                        break;
                    case MSG_THRICE_TAB:
                        mThriceTabListener.onThriceTab(mCurrentDownEvent);
                        break;
                    case MSG_THRICE_TAB_CONFIRMED:
                        mThriceTabListener.onThriceTabConfirmed(mCurrentUpEvent);
                        break;
                    // Both continuous messages call onContinuousTab. The listener tells press from
                    // release by the event passed: the stored down copy or the stored up copy.
                    case MSG_CONTINUOUS_TAB:
                        mThriceTabListener.onContinuousTab(mCurrentDownEvent);
                        break;
                    case MSG_CONTINUOUS_TAB_UP:
                        mThriceTabListener.onContinuousTab(mCurrentUpEvent);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public interface OnMultiTabListener {
        boolean onDoubleTapConfirmed(MotionEvent e);

        boolean onThriceTab(MotionEvent e);

        boolean onThriceTabConfirmed(MotionEvent e);

        boolean onContinuousTab(MotionEvent e);
    }

    /**
     * Default implementation whose multi-tap callbacks do nothing and return false; every
     * constructor requires a listener of this type.
     */
    public static class PlayerSimpleOnGestureListener extends SimpleOnGestureListener
            implements OnMultiTabListener {

        @Override public boolean onDoubleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override public boolean onThriceTab(MotionEvent e) {
            return false;
        }

        @Override public boolean onThriceTabConfirmed(MotionEvent e) {
            return false;
        }

        @Override public boolean onContinuousTab(MotionEvent e) {
            return false;
        }
    }
}

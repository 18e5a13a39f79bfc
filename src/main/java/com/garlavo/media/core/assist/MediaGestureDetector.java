/*
 * Turns raw touch events on a view into media gestures: two-finger pinch, horizontal or vertical
 * drags tagged with a screen area, single, double, triple and continuous clicks, and a debug
 * gesture held in the top-right corner. Each event first passes through handleTouchEvent, which
 * tracks pinching and ends drags on up or cancel. Unless a pinch consumed the event, it is then
 * passed to a MultiClickGestureDetector whose listener, mOnGestureListener, handles taps and picks
 * the drag direction. Both paths share mState, and the view size is refreshed on every event.
 * testDebug is a separate entry point that must be fed events on its own, and ScrollHelper turns
 * drag offsets into a fraction.
 */
package com.garlavo.media.core.assist;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

@SuppressWarnings("unused")
public class MediaGestureDetector {
    private static final int STATE_IDEL = 0;
    private static final int STATE_PINCHING = 1;
    private static final int STATE_SCROLLING_HORIZONTALLY = 2;
    private static final int STATE_SCROLLING_VERTICALLY = 3;

    public static final int TOUCH_AREA_UNKNOWN = 0;
    public static final int TOUCH_AREA_LEFT = 1;
    public static final int TOUCH_AREA_MIDDLE = 2;
    public static final int TOUCH_AREA_RIGHT = 3;

    /**
     * DP defaults are multiplied by the display density in the setters below.
     */
    public static final float DEFAULT_MIN_DEBUG_DISTANCE_DP = 80f;
    public static final float DEFAULT_MIN_PINCH_DISTANCE_DP = 150f;
    public static final float DEFAULT_SCROLL_BORDER = 20f;
    /**
     * Stored as its reciprocal; 2 makes each side area half the width inside the border.
     */
    public static final int DEFAULT_SIDE_GESTURE_DISTANCE = 2;

    /**
     * How long, in milliseconds, the finger must stay in the corner square before onDebug fires.
     */
    private static final long DEBUG_TIMEOUT = 5000L;
    private static final int MSG_DEBUG = 1;

    private final float mDensity;
    private float mMinDebugDistance;
    private float mScrollBorder;
    /**
     * Holds a squared length (2·d²) because computePinchDistance skips the square root; for
     * example 150dp at density 2 gives 300px and a threshold of 180000.
     */
    private float mMinPinchDistance;
    /**
     * Fraction of the inner width given to each side area, as 1 / distance.
     */
    private float mSideGestureDistance;

    private boolean mPinchSupported = true;
    private boolean mDoubleClickSupported = false;
    private boolean mThriceClickSupported = false;
    private boolean mContinuousClickSupported = false;
    private boolean mScrollHorizontallySupported = true;
    private boolean mScrollVerticallySupported = true;
    private boolean mTestingDebug;

    private OnMediaGestureListener mListener;

    private int mWidth, mHeight;

    private final MultiClickGestureDetector mGestureDetector;

    /**
     * Created with no Looper argument, so it binds to the constructing thread's Looper; the
     * detector must be built on a thread that has one, such as the UI thread.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DEBUG:
                    // Clears the flag before notifying, so a later up event does not try to cancel
                    // a message that has already run.
                    mTestingDebug = false;
                    if (mListener != null) mListener.onDebug();
                    return true;
            }

            return false;
        }
    });

    /**
     * Shared by handleTouchEvent and the inner listener: a pinch can only start from idle, and a
     * drag direction is locked only from idle.
     */
    private int mState = STATE_IDEL;
    /**
     * Set on each down, and true only when the down lands inside the scroll border; onScroll
     * ignores drags while it is false.
     */
    private boolean mScrollDown;

    private float mStartPinchDistance;
    /**
     * Last drag offset in pixels, reported to the finish callbacks on up or cancel.
     */
    private int mScrollOffset;

    public MediaGestureDetector(Context context) {
        this(context, null);
    }

    public MediaGestureDetector(Context context, OnMediaGestureListener listener) {
        mDensity = context.getResources().getDisplayMetrics().density;

        mGestureDetector = new MultiClickGestureDetector(context, mOnGestureListener);
        mGestureDetector.setIsLongpressEnabled(false);

        setOnGestureListener(listener);

        setScrollBorderDP(DEFAULT_SCROLL_BORDER);
        setMinDebugDistanceDP(DEFAULT_MIN_DEBUG_DISTANCE_DP);
        setMinPinchDistanceDP(DEFAULT_MIN_PINCH_DISTANCE_DP);
        setSideGestureDistance(DEFAULT_SIDE_GESTURE_DISTANCE);
    }

    public void setOnGestureListener(OnMediaGestureListener listener) {
        mListener = listener;
    }

    public void setScrollBorderDP(float distance) {
        setScrollBorderPX(mDensity * distance);
    }

    public void setScrollBorderPX(float distance) {
        mScrollBorder = distance;
    }

    public void setMinDebugDistanceDP(float distance) {
        setMinDebugDistancePX(mDensity * distance);
    }

    public void setMinDebugDistancePX(float distance) {
        mMinDebugDistance = distance;
    }

    public void setMinPinchDistanceDP(float distance) {
        setMinPinchDistancePX(mDensity * distance);
    }

    public void setMinPinchDistancePX(float distance) {
        if (distance > 0) {
            // Squares the threshold the same way the live pinch distance is squared, so the two
            // can be compared directly.
            mMinPinchDistance = computePinchDistance(distance, distance);
        } else {
            mMinPinchDistance = 0;
        }
    }

    public void setSideGestureDistance(int distance) {
        mSideGestureDistance = 1.0f / distance;
    }

    public void setPinchSupported(boolean supported) {
        mPinchSupported = supported;
    }

    public void setDoubleClickSupported(boolean supported) {
        mDoubleClickSupported = supported;
    }

    public void setThriceClickSupported(boolean supported) {
        mThriceClickSupported = supported;
        // Triple and continuous clicks also need the inner detector switched on; double click is
        // only checked in the listener callbacks.
        mGestureDetector.setThriceClickEnabled(supported);
    }

    public void setContinuousClickSupported(boolean supported) {
        mContinuousClickSupported = supported;
        mGestureDetector.setContinuousClickEnabled(supported);
    }

    public void setScrollHorizontallySupported(boolean supported) {
        mScrollHorizontallySupported = supported;
    }

    public void setScrollVerticallySupported(boolean supported) {
        mScrollVerticallySupported = supported;
    }

    /**
     * On down inside the corner square it schedules MSG_DEBUG for five seconds later; lifting the
     * finger, cancelling, or moving out of the square removes it. It uses getAction, so events
     * from a second pointer do not match these cases.
     */
    public void testDebug(View target, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (checkTestingDebug(target, event)) {
                    mTestingDebug = true;
                    // Removing first keeps at most one pending message, so the timer restarts on
                    // every qualifying down.
                    mHandler.removeMessages(MSG_DEBUG);
                    mHandler.sendEmptyMessageDelayed(MSG_DEBUG, DEBUG_TIMEOUT);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTestingDebug) mHandler.removeMessages(MSG_DEBUG);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTestingDebug && !checkTestingDebug(target, event)) mHandler.removeMessages(MSG_DEBUG);
                break;
        }
    }

    /**
     * This method can be ALSO called in a callback of {@link View.OnTouchListener#onTouch(View, MotionEvent)}.
     *
     * @param target the {@link View} which make a call of this method
     * @param event  the {@link MotionEvent} delivered to the callback
     * @return Return true if this event was consumed.
     */
    public boolean onTouchEvent(View target, MotionEvent event) {
        updateSize(target);

        // If handleTouchEvent reports the pinch as consumed, the inner detector never sees the
        // event and this returns false.
        return !handleTouchEvent(event) && mGestureDetector.onTouchEvent(event);
    }

    /**
     * This method should be called in ALL callback of {@link View.OnTouchListener#onTouch(View, MotionEvent)}
     * on the TOP View directly.
     *
     * @param target the {@link View} which make a call of this method
     * @param event  the {@link MotionEvent} delivered to the callback
     * @return Return true if this event should be caught in the gesture detector.
     */
    public boolean onContainerTouchEvent(View target, MotionEvent event) {
        updateSize(target);

        return !handleTouchEvent(event) && mGestureDetector.onTouchEvent(event);
    }

    private void updateSize(View target) {
        if (target == null) {
            // A zero size makes the border check in onDown fail, so no drag can start without a
            // target.
            mWidth = mHeight = 0;
        } else {
            mWidth = target.getWidth();
            mHeight = target.getHeight();
        }
    }

    private boolean handleTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger starts a pinch only from idle, so a drag already in progress is
                // never turned into a pinch.
                if (mState == STATE_IDEL && mPinchSupported) {
                    mStartPinchDistance = computePinchDistance(event);
                    mState = STATE_PINCHING;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mState == STATE_PINCHING) {
                    float distance = computePinchDistance(event);
                    // -1 means fewer than two pointers remain, so pinching is dropped instead of
                    // comparing against a bogus distance.
                    if (distance >= 0) {
                        // Difference of squared lengths; a negative delta means the fingers moved
                        // together and is passed to onPinch as zoomIn true.
                        float delta = distance - mStartPinchDistance;
                        if (Math.abs(delta) > mMinPinchDistance && mListener != null) {
                            // The baseline is not reset after firing, so every further move past
                            // the threshold calls onPinch again.
                            if (mListener.onPinch(delta < 0)) return true;
                        }
                    } else {
                        mState = STATE_IDEL;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The pointer count still includes the finger being lifted, so a count of two or
                // less means at most one finger remains.
                if (mState == STATE_PINCHING && event.getPointerCount() <= 2) mState = STATE_IDEL;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends any drag, reporting the last offset, and returns to idle from any state,
                // including pinching.
                mScrollDown = false;
                if (mListener != null) {
                    switch (mState) {
                        case STATE_SCROLLING_HORIZONTALLY:
                            mListener.onFinishScrollHorizontally(mScrollOffset);
                            break;
                        case STATE_SCROLLING_VERTICALLY:
                            mListener.onFinishScrollVertically(mScrollOffset);
                            break;
                    }
                }
                mState = STATE_IDEL;
                break;
        }

        // Only a pinch the listener consumed returns true; every other event also reaches the
        // inner detector.
        return false;
    }

    private static float computePinchDistance(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return computePinchDistance(x, y);
        }
        return -1;
    }

    private static float computePinchDistance(float x, float y) {
        // Squared length; callers compare it only against other squared values.
        return (x * x + y * y);
    }

    private boolean checkTestingDebug(View target, MotionEvent event) {
        float dps = mMinDebugDistance;

        // Shifts x so that 0 ≤ x < dps covers the right-most dps pixels; for example dps 160 and
        // width 1080 accept raw x from 920 up to 1080, with y from 0 up to 160.
        float x = event.getX() - target.getWidth() + dps;
        float y = event.getY();

        return x >= 0 && x < dps && y >= 0 && y < dps;
    }

    /**
     * Click and pinch callbacks return whether the event was consumed; that result is passed back
     * out through the inner detector's callbacks.
     */
    public interface OnMediaGestureListener {
        boolean onContinuousClick(MotionEvent event);

        boolean onDoubleClick(MotionEvent event);

        boolean onThriceClick(MotionEvent event);

        boolean onClick();

        void onScrollHorizontally(int touchArea, int distance, int totalOffset);

        void onFinishScrollHorizontally(int totalOffset);

        void onScrollVertically(int touchArea, int distance, int totalOffset);

        void onFinishScrollVertically(int totalOffset);

        boolean onPinch(boolean zoomIn);

        void onDebug();
    }

    /**
     * Turns drag offsets into a level: the result is the value at the anchor plus the change in
     * totalOffset since then, for example 0.4 anchored at offset 0.1 and now 0.3 gives 0.6. It
     * re-anchors when pushing past an end, so reversing direction responds at once instead of
     * first working off the overshoot. Call reset when a drag ends so the next scroll sets a new
     * anchor.
     */
    public static final class ScrollHelper {
        private boolean mStarted;
        private float mStartValue;
        private float mStartTotalOffset;
        private float mCurrentTotalOffset;

        public void scroll(int distance, float value, float totalOffset) {
            this.mCurrentTotalOffset = totalOffset;
            if ((!mStarted) ||
                    (distance < 0 && value <= 0) ||
                    (distance > 0 && value >= 1)) {
                mStarted = true;
                mStartValue = value;
                mStartTotalOffset = totalOffset;
            }
        }

        public float getScrollPercent() {
            return fix(mStartValue + mCurrentTotalOffset - mStartTotalOffset);
        }

        public boolean isStarted() {
            return mStarted;
        }

        public void reset() {
            this.mStarted = false;
        }

        private static float fix(float value) {
            // Snaps values within 0.001 of either end and also clamps anything outside 0..1, since
            // negatives fall under the first test and values over 1 under the second.
            if (value < 0.001f) {
                value = 0;
            } else if (value > 0.999f) {
                value = 1;
            }
            return value;
        }
    }

    private final MultiClickGestureDetector.PlayerSimpleOnGestureListener mOnGestureListener =
            new MultiClickGestureDetector.PlayerSimpleOnGestureListener() {

                // Recomputed on every down and passed with each drag callback until the next down.
                private int mTouchArea = TOUCH_AREA_UNKNOWN;
                private float mStartScrollPosition;

                @Override
                public boolean onDown(MotionEvent e) {
                    // detect if the down MotionEvent is inside the border
                    final float border = mScrollBorder;
                    final float left = border;
                    final float top = border;
                    final float right = mWidth - border;
                    final float bottom = mHeight - border;

                    float x = e.getX();
                    float y = e.getY();

                    mScrollDown = x >= left && x < right && y >= top && y < bottom;

                    mTouchArea = computeTouchArea(e);
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // A tap fires onClick here at once only when neither double nor triple click
                    // is on; otherwise onSingleTapConfirmed fires it after the double-tap wait.
                    return !mDoubleClickSupported && !mThriceClickSupported && mListener != null &&
                            mListener.onClick();
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    return (mDoubleClickSupported || mThriceClickSupported) && mListener != null &&
                            mListener.onClick();
                }

                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    // With triple click also on, a double tap is reported later through
                    // onDoubleTapConfirmed so a third tap can still be detected.
                    return mDoubleClickSupported && !mThriceClickSupported && mListener != null &&
                            mListener.onDoubleClick(event);
                }

                @Override
                public boolean onDoubleTapConfirmed(MotionEvent event) {
                    return mDoubleClickSupported && mThriceClickSupported && mListener != null &&
                            mListener.onDoubleClick(event);
                }

                @Override
                public boolean onThriceTab(MotionEvent event) {
                    return mThriceClickSupported && mListener != null && mListener.onThriceClick(event);
                }

                @Override
                public boolean onContinuousTab(MotionEvent event) {
                    return mContinuousClickSupported && mListener != null && mListener.onContinuousClick(event);
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                    if (!mScrollDown) {
                        return false;
                    }

                    // The first drag event from idle locks the axis by comparing the distances,
                    // with ties going horizontal. If that axis is off, the state stays idle and
                    // the next event is checked again.
                    if (mState == STATE_IDEL) {
                        if (Math.abs(distanceX) >= Math.abs(distanceY)) {
                            if (mScrollHorizontallySupported) {
                                // Measures from e1, the down event, so the offset counts from
                                // where the finger first landed.
                                mStartScrollPosition = e1.getX();
                                mState = STATE_SCROLLING_HORIZONTALLY;
                            }
                        } else {
                            if (mScrollVerticallySupported) {
                                mStartScrollPosition = e1.getY();
                                mState = STATE_SCROLLING_VERTICALLY;
                            }
                        }
                    }

                    switch (mState) {
                        case STATE_SCROLLING_HORIZONTALLY: {
                            int offset = computeScrollOffset(e2.getX());

                            if (mListener != null) {
                                // GestureDetector gives previous minus current, so the negation
                                // makes right and down positive.
                                mListener.onScrollHorizontally(mTouchArea, (int) -distanceX, offset);
                            }

                            return true;
                        }
                        case STATE_SCROLLING_VERTICALLY: {
                            int offset = computeScrollOffset(e2.getY());

                            if (mListener != null) {
                                mListener.onScrollVertically(mTouchArea, (int) -distanceY, offset);
                            }

                            return true;
                        }
                        default:
                            return false;
                    }
                }

                private int computeScrollOffset(float position) {
                    // Truncates toward zero, for example a down at 300 and a current x of 412.7
                    // give 112.
                    int offset = (int) (position - mStartScrollPosition);
                    mScrollOffset = offset;
                    return offset;
                }

                private int computeTouchArea(MotionEvent e) {
                    float x = e.getX();
                    // With width 1000, border 20 and the default side distance of 2, the inner
                    // width is 960 and gestureDistance is 480. That makes left 20<x<500, middle
                    // exactly 500 and right 500<x<980.
                    float gestureDistance = (mWidth - mScrollBorder * 2) * mSideGestureDistance;

                    if (x > mScrollBorder && x < (mScrollBorder + gestureDistance)) {
                        return TOUCH_AREA_LEFT;
                    } else if (x >= (mScrollBorder + gestureDistance)
                            && x <= (mWidth - mScrollBorder - gestureDistance)) {
                        return TOUCH_AREA_MIDDLE;
                    } else if (x > (mWidth - mScrollBorder - gestureDistance) && x < (mWidth - mScrollBorder)) {
                        return TOUCH_AREA_RIGHT;
                    }

                    // Reached for touches in the border strips or exactly on an outer edge such as
                    // x == border.
                    return TOUCH_AREA_UNKNOWN;
                }
            };
}

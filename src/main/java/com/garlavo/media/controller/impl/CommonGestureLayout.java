/*
 * Sends every touch on a transparent frame to a GestureManager built for the bound
 * CommonVideoController. Until setVideoController is called there is no manager, so touches fall
 * through to FrameLayout and the supported-gesture setters do nothing. Binding a different
 * controller replaces the manager, so gesture flags set on the old manager must be applied again
 * afterwards.
 */
package com.garlavo.media.controller.impl;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class CommonGestureLayout extends FrameLayout {
    /**
     * The gesture flags are distinct powers of two, so they can be OR-ed together:
     * GESTURE_DOUBLE_CLICK_PAUSE | GESTURE_SCROLL_HORIZONTAL_SEEK is 5.
     */
    public static final int GESTURE_NONE = 0;
    public static final int GESTURE_DOUBLE_CLICK_PAUSE = 1;
    public static final int GESTURE_PINCH_FULL_SCREEN = 2;
    public static final int GESTURE_SCROLL_HORIZONTAL_SEEK = 4;
    public static final int GESTURE_SCROLL_VERTICAL_VOLUME = 8;
    public static final int GESTURE_SCROLL_VERTICAL_BRIGHTNESS = 16;
    public static final int GESTURE_PROGRESS_CLICK_CONTROL = 32;
    /**
     * 255 sets the eight low bits, which covers every flag above.
     */
    public static final int GESTURE_ALL = 255;

    private GestureManager mGestureManager;
    private CommonVideoController mController;

    public CommonGestureLayout(@NonNull Context context) {
        super(context);
        initialize(context, null);
    }

    public CommonGestureLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public CommonGestureLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    @TargetApi(21)
    public CommonGestureLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                               int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once a manager exists, its return value alone decides whether this view keeps the touch
        // stream.
        return mGestureManager == null ? super.onTouchEvent(event) : mGestureManager.onTouchEvent(event);
    }

    private void initialize(Context context, AttributeSet attrs) {
        // 透明色，用来拦截事件。
        setBackgroundResource(android.R.color.transparent);
    }

    /****************************************************************************************************************
     * CommonVideoController
     ****************************************************************************************************************/

    /**
     * 绑定手势操作所控制的 controller。
     */
    public void setVideoController(CommonVideoController controller) {
        if (mController != controller) {
            mController = controller;
            // A new manager is made only when the controller differs. Passing the same controller
            // again keeps the current manager and its flags.
            mGestureManager = new GestureManager(getContext(), controller);
        }
    }

    /****************************************************************************************************************
     * getters/setters
     ****************************************************************************************************************/

    public void setSupportedGestures(int gestures) {
        // Forwarded to the manager. Like the add and remove calls below, the call is dropped
        // silently when no controller has been bound yet.
        if (mGestureManager != null) {
            mGestureManager.setSupportedGestures(gestures);
        }
    }

    public void addSupportedGestures(int gestures) {
        if (mGestureManager != null) {
            mGestureManager.addSupportedGestures(gestures);
        }
    }

    public void removeSupportedGestures(int gestures) {
        if (mGestureManager != null) {
            mGestureManager.removeSupportedGestures(gestures);
        }
    }
}

/*
 * Supplies answers for the gesture callbacks a tap-only listener ignores. Being abstract, it
 * leaves onDown, onShowPress and onSingleTapUp for subclasses to implement.
 */
package com.garlavo.android.common.components;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A gesture listener for subclasses that handle only taps: scrolls, long presses and flings are
 * not consumed.
 */
public abstract class AbstractGestureDetector implements GestureDetector.OnGestureListener {

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // False reports the scroll as not handled to the GestureDetector that called it.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}

/*
 * Scrolls one oversized child both horizontally and vertically. The child is measured without
 * limits, and every scroll passes through the clamping scrollTo. Page steps, focus changes and
 * touch drags all end up there, and onScrollChanged relays each move to the registered listeners.
 */
package com.garlavo.android.kylintv.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A scroll view for one child that is larger than it in both directions: it scrolls by touch, by
 * page and to the focused view, and tells its listeners where it scrolled to.
 */
public class TwoDimensionalScrollView extends FrameLayout {

    /**
     * Gets the new and old scroll offsets, in the same order as View.onScrollChanged.
     */
    public interface OnScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    /**
     * Called in the order added; a listener added twice is called twice.
     */
    private final List<OnScrollChangedListener> mListeners = new ArrayList<OnScrollChangedListener>();
    /**
     * The last touch position, set on down and after each event, so each move scrolls by the
     * change since the previous one.
     */
    private float mLastX;
    private float mLastY;

    public TwoDimensionalScrollView(Context context) {
        super(context);
    }

    public TwoDimensionalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addOnScrollChangedListener(OnScrollChangedListener listener) {
        mListeners.add(listener);
    }

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        // UNSPECIFIED in both directions lets the child take its full natural size, larger than
        // this view.
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        // Margins are ignored; the child is measured the same way in both paths.
        measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
    }

    /**
     * Scrolls one page in the direction (View.FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT or FOCUS_RIGHT).
     */
    public boolean pageScroll(int direction) {
        // For example, at y 300 with height 500, FOCUS_DOWN asks for 800 and scrollTo then clamps
        // it. Any other direction leaves the position alone but still returns true.
        int x = getScrollX();
        int y = getScrollY();
        if (direction == View.FOCUS_DOWN) {
            y += getHeight();
        } else if (direction == View.FOCUS_UP) {
            y -= getHeight();
        } else if (direction == View.FOCUS_RIGHT) {
            x += getWidth();
        } else if (direction == View.FOCUS_LEFT) {
            x -= getWidth();
        }
        scrollTo(x, y);
        return true;
    }

    @Override
    public void scrollTo(int x, int y) {
        // Clamps to the child's size. Child 1200 wide and view 800 gives maxX 400, so x 900
        // becomes 400 and x -50 becomes 0. With no child, or a smaller child, the position is 0.
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        int maxX = child == null ? 0 : Math.max(0, child.getWidth() - getWidth());
        int maxY = child == null ? 0 : Math.max(0, child.getHeight() - getHeight());
        super.scrollTo(Math.max(0, Math.min(x, maxX)), Math.max(0, Math.min(y, maxY)));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Listeners run after the superclass has handled the change.
        super.onScrollChanged(l, t, oldl, oldt);
        for (OnScrollChangedListener listener : mListeners) {
            listener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        Rect rect = new Rect();
        focused.getDrawingRect(rect);
        // Converts the focused view's bounds into this view's coordinates, so they compare
        // directly with the scroll offsets.
        offsetDescendantRectToMyCoords(focused, rect);
        int x = getScrollX();
        int y = getScrollY();
        if (rect.left < x) {
            x = rect.left;
        } else if (rect.right > x + getWidth()) {
            // A focused view wider than this one gets its left edge shown. With left 100, right
            // 1000 and width 800, x becomes min(100, 200) = 100.
            x = Math.min(rect.left, rect.right - getWidth());
        }
        if (rect.top < y) {
            y = rect.top;
        } else if (rect.bottom > y + getHeight()) {
            // Here there is no min, so a focused view taller than this one gets its bottom edge
            // shown instead.
            y = rect.bottom - getHeight();
        }
        scrollTo(x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Every move is taken from the children, so they receive the down but not the moves. A tap
        // with any move reported becomes a scroll.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mLastX = event.getX();
            mLastY = event.getY();
        }
        return event.getAction() == MotionEvent.ACTION_MOVE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The scroll moves opposite to the finger: dragging 30 px left raises x by 30. The
            // result is clamped by scrollTo.
            scrollBy((int) (mLastX - event.getX()), (int) (mLastY - event.getY()));
        }
        mLastX = event.getX();
        mLastY = event.getY();
        // Every touch is consumed, including events that are not moves.
        return true;
    }
}

/*
 * Slides a content child in and out of view by scrolling this two-child LinearLayout along its
 * orientation. initialize must run first: it finds the handle and content, and whether the handle
 * is the first child sets the slide direction. onMeasure scrolls to the hidden offset once the
 * content has a size. toggle, show and hide start a Scroller between offset 0 (shown) and the
 * hidden offset, and computeScroll drives each frame and tells the listener when an animation
 * ends.
 */
package com.garlavo.android.common.components.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.lang.reflect.Array;

/**
 * This vertical or horizontal SliderView will show/hide its content with animation when doing the switch.
 */
public class SliderView extends LinearLayout {
    private static final int DEFAULT_DURATION = 300;
    private static final int DIRECTION_L_T = -1;
    private static final int DIRECTION_R_B = 1;
    private static int INDEX_HIDE;
    private static int INDEX_SHOW;
    private static int SUB_INDEX_HORIZONTAL;
    private static int SUB_INDEX_VERTICAL;
    /**
     * Indexed as [show or hide][horizontal or vertical]; each row holds factors for start x, start
     * y, delta x and delta y, which toggle multiplies by the signed content size.
     */
    private static final int[][][] TRANS_MAP;
    private View mContent;
    /**
     * +1 when the handle is the first child, otherwise -1; it sets the sign of every scroll
     * offset.
     */
    private int mDirection;
    private int mDuration;
    private View mHandle;
    private boolean mNeedFirstLayout; //mark as pending layout action.
    private OnStateChangedListener mOnStateChangedListener; //listener of switch action.
    private boolean mRunning; //mark as running animation.
    private Scroller mScroller;
    private boolean mShowed; //is content showed or hided?

    static { //this weird transform map is used by SliderView to show and hide content.
        INDEX_SHOW = 0;
        INDEX_HIDE = 1;
        SUB_INDEX_HORIZONTAL = 0;
        SUB_INDEX_VERTICAL = 1;
        int[] mapDimensions = new int[]{2, 2, 4};
        // The rows allocated here are each replaced below, so only the literal four-element rows
        // decide the mapping.
        TRANS_MAP = (int[][][]) Array.newInstance(Integer.TYPE, mapDimensions);
        int[] showDimensions = new int[2];
        showDimensions[SUB_INDEX_HORIZONTAL] = 2;
        showDimensions[SUB_INDEX_VERTICAL] = 4;
        TRANS_MAP[INDEX_SHOW] = (int[][]) Array.newInstance(Integer.TYPE, showDimensions);
        int[] hideDimensions = new int[2];
        hideDimensions[SUB_INDEX_HORIZONTAL] = 2;
        hideDimensions[SUB_INDEX_VERTICAL] = 4;
        TRANS_MAP[INDEX_HIDE] = (int[][]) Array.newInstance(Integer.TYPE, hideDimensions);
        // Show starts one content size back and moves forward by the same amount, ending at scroll
        // 0; hide starts at 0 and moves back one size.
        TRANS_MAP[INDEX_SHOW][SUB_INDEX_HORIZONTAL] = new int[]{-1, 0, 1, 0};
        TRANS_MAP[INDEX_SHOW][SUB_INDEX_VERTICAL] = new int[]{0, -1, 0, 1};
        TRANS_MAP[INDEX_HIDE][SUB_INDEX_HORIZONTAL] = new int[]{0, 0, -1, 0};
        TRANS_MAP[INDEX_HIDE][SUB_INDEX_VERTICAL] = new int[]{0, 0, 0, -1};
    }

    public interface OnStateChangedListener {
        void onStateChanged(boolean showed);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(int handlerId, int contentId) {
        initialize(handlerId, contentId, null);
    }

    public void initialize(int handlerId, int contentId, Interpolator interpolator) {
        this.mScroller = new Scroller(getContext(), interpolator);
        // Exactly two children are required, and the handle and content must be distinct, found
        // and not GONE; otherwise an IllegalArgumentException is thrown after the Scroller is
        // already created.
        if (getChildCount() != 2) {
            throw new IllegalArgumentException("Error child count.");
        } else if (handlerId == contentId) {
            throw new IllegalArgumentException("Error ids.");
        } else {
            this.mHandle = findViewById(handlerId);
            if (this.mHandle == null || this.mHandle.getVisibility() == GONE) {
                throw new IllegalArgumentException("Error handleId.");
            }
            this.mContent = findViewById(contentId);
            if (this.mContent == null || this.mContent.getVisibility() == GONE) {
                throw new IllegalArgumentException("Error contentId.");
            }
            // Index 0 here just means the first child.
            this.mDirection = this.mHandle == getChildAt(SUB_INDEX_HORIZONTAL) ? DIRECTION_R_B : DIRECTION_L_T;
            this.mDuration = 300;
            // Starts hidden, so the first measure with a non-zero content size scrolls to the
            // hidden offset.
            this.mNeedFirstLayout = true;
            this.mShowed = false;
            this.mRunning = false;
        }
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    /**
     * Sets the state without animation: true cancels the pending hidden scroll, and false requests
     * it on the next measure.
     */
    public void setShowed(boolean showed) {
        this.mNeedFirstLayout = !showed;
        this.mShowed = showed;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.mOnStateChangedListener = listener;
    }

    public void toggle() {
        toggle(!this.mShowed);
    }

    public void hide() {
        toggle(false);
    }

    public void show() {
        toggle(true);
    }

    public boolean isShow() {
        return this.mShowed;
    }

    private void toggle(boolean show) {
        // Does nothing when the state already matches or initialize has not run.
        if (show != this.mShowed && this.mContent != null) {
            this.mRunning = true;
            this.mShowed = show;
            if (!this.mScroller.isFinished()) {
                this.mScroller.abortAnimation();
            }
            boolean isHorizontal = getOrientation() == 0;
            // Example: handle first, horizontal, content 200 px wide gives distance 200; hiding
            // starts at 0 and scrolls by -200, and showing starts at -200 and scrolls by +200 back
            // to 0.
            int distance = this.mDirection * (isHorizontal ? this.mContent.getWidth() : this.mContent.getHeight());
            int[] trans = TRANS_MAP[show ? INDEX_SHOW : INDEX_HIDE][isHorizontal ? SUB_INDEX_HORIZONTAL : SUB_INDEX_VERTICAL];
            int sX = trans[SUB_INDEX_HORIZONTAL] * distance;
            int sY = trans[SUB_INDEX_VERTICAL] * distance;
            int fX = trans[2] * distance;
            int fY = trans[3] * distance;
            // Scroller.startScroll takes deltas, so fX and fY are distances, not end points.
            this.mScroller.startScroll(sX, sY, fX, fY, this.mDuration);
            invalidate();
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Content size is 0 before the first layout, so the flag stays set and this repeats on
        // later measures until a size is known.
        if (this.mNeedFirstLayout) {
            int distance;
            int[] result;
            boolean isHorizontal;
            if (getOrientation() == 0) {
                isHorizontal = true;
            } else {
                isHorizontal = false;
            }
            if (isHorizontal) {
                distance = this.mContent.getWidth();
                result = new int[2];
                result[SUB_INDEX_HORIZONTAL] = -this.mDirection;
                result[SUB_INDEX_VERTICAL] = 0;
            } else {
                distance = this.mContent.getHeight();
                result = new int[2];
                result[SUB_INDEX_HORIZONTAL] = 0;
                result[SUB_INDEX_VERTICAL] = -this.mDirection;
            }
            if (distance != 0) {
                this.mNeedFirstLayout = false;
                // Matches the end point of a hide animation, for example -200 for 200 px content
                // with the handle first.
                scrollTo(result[SUB_INDEX_HORIZONTAL] * distance, result[SUB_INDEX_VERTICAL] * distance);
            }
        }
    }

    public void computeScroll() {
        // Each frame applies the current offset and posts another invalidate, so this runs again
        // until the Scroller finishes.
        if (this.mScroller.computeScrollOffset()) {
            scrollTo(this.mScroller.getCurrX(), this.mScroller.getCurrY());
            postInvalidate();
        } else if (this.mRunning && this.mOnStateChangedListener != null) {
            this.mRunning = false;
            this.mOnStateChangedListener.onStateChanged(this.mShowed);
        }
    }
}

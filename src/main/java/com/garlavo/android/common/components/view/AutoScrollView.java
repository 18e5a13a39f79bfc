package com.garlavo.android.common.components.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * This vertical or horizontal LinearLayout can scroll automatically if children's amount exceed its boundaries.
 *
 */
public class AutoScrollView extends LinearLayout {
    /**
     * Milliseconds of scroll time per pixel of travel distance.
     */
    private static final int DURATION_BY_DISTANCE = 30;
    public static final int DURATION_TYPE_DISTANCE = 0;
    public static final int DURATION_TYPE_FIXED = 1;
    /**
     * Entries are startX, startY, finalX, finalY factors, each multiplied by the total children
     * size.
     */
    private static final int[] TRANS_MAP_HORIZONTAL = new int[]{-1, 0, 2, 0};
    private static final int[] TRANS_MAP_VERTICAL = new int[]{0, -1, 0, 2};
    //the Scroller used to scroll view.
    private Scroller mScroller;

    public AutoScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        //start auto scroll when receive a layout event.
        if (changed) {
            startScroll();
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller == null) {
            super.computeScroll();
        } else {
            // Each frame moves to the scroller position; when the run ends the same scroll is
            // started again, so it loops forever.
            if (mScroller.computeScrollOffset()) { //Returns true when the current position requires more scrollBy action or false when it is done.
                scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
                postInvalidate(); //need to redraw so the system will call #computeScroll() again.
            } else { //scroll is complete, restart the same scroll from the beginning.
                int sX = mScroller.getStartX();
                int sY = mScroller.getStartY();
                int fX = mScroller.getFinalX();
                int fY = mScroller.getFinalY();
                // Scroller.startScroll takes a delta, so final minus start is passed to repeat the
                // identical path and duration.
                mScroller.startScroll(sX, sY, fX - sX, fY - sY, mScroller.getDuration());
                postInvalidate();
            }
        }
    }

    /**
     * compute total size of children and start scroll if necessary.
     */
    private void startScroll() {
        if (mScroller == null) {
            //use LinearInterpolator to make speed of animation unified.
            mScroller = new Scroller(getContext(), new LinearInterpolator());
        }
        // Aborting first means a re-layout restarts from the new sizes instead of finishing a
        // stale run.
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        boolean isHorizontal = (getOrientation() == HORIZONTAL);
        int childCount = getChildCount();
        int childSize = 0;
        for (int i = 0; i < childCount; i++) {
            // Child sizes are summed without margins or padding, so the content can be slightly
            // larger than this total.
            childSize += isHorizontal ? getChildAt(i).getWidth() : getChildAt(i).getHeight(); //accumulate all children's size.
        }
        // Scrolling only starts when the children overflow; otherwise the scroller is left idle
        // and computeScroll does nothing.
        if (childSize > (isHorizontal ? getWidth() : getHeight())) {
            int[] trans = isHorizontal ? TRANS_MAP_HORIZONTAL : TRANS_MAP_VERTICAL;
            //calculate start and final position related to total size of children.
            int sX = trans[0] * childSize;
            int sY = trans[1] * childSize;
            int fX = trans[2] * childSize;
            int fY = trans[3] * childSize;
            // The final factor is passed as the delta, so with childSize 100 a horizontal run goes
            // from -100 to 100, 200 pixels, over 200*30 = 6000 ms.
            mScroller.startScroll(sX, sY, fX, fY, computeDuration(isHorizontal ? fX : fY));
            invalidate(); //need to call #computeScroll() after this method is called.
        }
    }

    /**
     * calculate duration of scroll for specific distance.
     *
     * @param distance the final distance that need to scroll.
     * @return the duration in milliseconds.
     */
    private int computeDuration(int distance) {
        // Distance 200 gives 6000 ms; a zero or negative distance yields a non-positive duration.
        return distance * DURATION_BY_DISTANCE;
    }
}

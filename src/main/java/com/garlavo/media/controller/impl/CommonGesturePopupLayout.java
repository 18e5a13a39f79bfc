/*
 * Popup shown during a gesture. It displays either a fractional level on a progress bar or a scrub
 * position next to the current playback position. Its child views are named by resource ids in
 * layout attributes; initialize reads the ids and onFinishInflate resolves them. Each
 * notifyUiChanged call first updates the views and lets the optional GestureStrategy set the
 * checked state of the checkable child. It then shows the popup only if it is not already visible.
 * Times are formatted by a CommonMediaTimeFormat.
 */
package com.garlavo.media.controller.impl;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.media.controller.BaseVideoController;

public class CommonGesturePopupLayout extends CommonPopupLayout {
    /**
     * Lets callers decide how the checkable child reflects the gesture. One overload receives the
     * scrub and current positions; the other receives the progress value computed by setProgress.
     */
    public interface GestureStrategy {
        void onScrollChanged(Checkable parent, long scrollPosition, long currentPosition);

        void onScrollChanged(Checkable parent, int progress);
    }

    public static class CommonGestureStrategy implements GestureStrategy {
        @Override
        public void onScrollChanged(Checkable parent, long scrollPosition, long currentPosition) {
            // Checked when the scrub position is at or past the current position, for example
            // 70000 against 65000.
            parent.setChecked(scrollPosition >= currentPosition);
        }

        @Override
        public void onScrollChanged(Checkable parent, int progress) {
            parent.setChecked(progress > 0);
        }
    }

    private Checkable mParent;
    private ProgressBar mSeekBar;
    private TextView mStartPosition;
    private TextView mScrollPosition;
    /**
     * Resource ids of the child views. Each is -1 (View.NO_ID) when its attribute is absent, and
     * the matching lookup in onFinishInflate then returns null.
     */
    private int mCheckableParent;
    private int mSeekBarId;
    private int mScrollPositionId;
    private int mCurrentPositionId;

    private GestureStrategy mGestureStrategy;
    private BaseVideoController.MediaTimeFormat mMediaTimeFormat;

    public CommonGesturePopupLayout(Context context) {
        super(context);
        initialize(context, null);
    }

    public CommonGesturePopupLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initialize(context, attributeSet);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSeekBar = (ProgressBar) findViewById(mSeekBarId);
        mScrollPosition = (TextView) findViewById(mScrollPositionId);
        mStartPosition = (TextView) findViewById(mCurrentPositionId);
        mParent = (Checkable) findViewById(mCheckableParent);
    }

    public void setGestureStrategy(GestureStrategy gestureStrategy) {
        mGestureStrategy = gestureStrategy;
    }

    public void notifyUiChanged(View anchor, float scroll) {
        setProgress(scroll);
        if (!isShowingPopup()) {
            setTargetByScreen().showPopup(anchor);
        }
    }

    public void notifyUiChanged(View anchor, long scrollPosition, long currentPosition, boolean isLive) {
        setScrollPosition(scrollPosition, currentPosition, isLive);
        if (!isShowingPopup()) {
            setTargetByScreen().showPopup(anchor);
        }
    }

    private void initialize(Context context, AttributeSet attributeSet) {
        mMediaTimeFormat = new CommonMediaTimeFormat(context);
        if (attributeSet != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.M_GesturePopupLayout, 0,
                    0);
            // Each attribute index fills one id field, so this index-to-field mapping must match
            // the attribute order of the M_GesturePopupLayout styleable.
            mCheckableParent = typedArray.getResourceId(0, -1);
            mSeekBarId = typedArray.getResourceId(3, -1);
            mScrollPositionId = typedArray.getResourceId(2, -1);
            mCurrentPositionId = typedArray.getResourceId(1, -1);
            typedArray.recycle();
        } else {
            mCheckableParent = -1;
            mSeekBarId = -1;
            mScrollPositionId = -1;
            mCurrentPositionId = -1;
        }
    }

    /**
     * percent is a fraction scaled by the bar's max: with max 100, 0.35 gives progress 35, and the
     * strategy receives that same 35.
     */
    private void setProgress(float percent) {
        // Without a progress bar the raw value is truncated instead, so a fraction below 1 reaches
        // the strategy as 0.
        int progress = (int) percent;
        if (mSeekBar != null) {
            progress = (int) (mSeekBar.getMax() * percent);
            mSeekBar.setProgress(progress);
        }
        if (mGestureStrategy != null) {
            mGestureStrategy.onScrollChanged(mParent, progress);
        }
    }

    private void setScrollPosition(long scrollPosition, long currentPosition, boolean isLive) {
        if (mGestureStrategy != null) {
            mGestureStrategy.onScrollChanged(mParent, scrollPosition, currentPosition);
        }
        if (mScrollPosition != null) {
            // For live streams the scrub offset is negated so it prints with a leading minus:
            // 30500 ms becomes -30500, which formats as -0:30, and the start label is pinned to
            // 0:00. A negative offset turns positive and is clamped to 0 by formatPosition.
            long positionValue = isLive ? -scrollPosition : scrollPosition;
            mScrollPosition.setText(mMediaTimeFormat.formatPosition(positionValue, isLive));
        }
        if (mStartPosition != null) {
            long currentPositionValue = isLive ? 0 : currentPosition;
            mStartPosition.setText(mMediaTimeFormat.formatPosition(currentPositionValue, false));
        }
    }
}

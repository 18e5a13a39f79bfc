/*
 * LinearLayout control bar that follows the same showable, show and hide state machine as
 * VirtualControlBar but applies it itself. Showing sets VISIBLE and plays an optional show
 * animation; hiding plays an optional hide animation and sets GONE when it ends. Support and both
 * animations can come from XML attributes. The end listener of the hide animation only hides the
 * bar if no show arrived in the meantime.
 */
package com.garlavo.media.controller.impl;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.media.controller.BaseVideoController;

public class CommonControlBar extends LinearLayout
        implements BaseVideoController.ControlBar {

    private Animation mShowAnimation;

    private Animation mHideAnimation;

    private boolean mSupported;

    private boolean mRequestedVisible;

    private boolean mFirst;

    private boolean mShowing;

    private boolean mShowingAnimation;

    private boolean mTempBlockAnimationEndListener;

    public CommonControlBar(Context context) {
        super(context);
        initialize(context, null);
    }

    public CommonControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        // mFirst makes the first show or hide act even if it matches mShowing, and keeps
        // updateState from calling back during setup.
        mFirst = true;
        mSupported = true;
        mRequestedVisible = true;
        initStyleable(context, attrs);
        setClickable(true); // can blocked the touch event.
        setAnimationCacheEnabled(false);
        // Runs while mFirst is true, so it only stores the flags and fires no callback.
        updateState(mSupported, mRequestedVisible);
    }

    private void initStyleable(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.M_CommonControlBar,
                    0,
                    0);
            // Attribute index 2 may switch support off, while indices 1 and 0 give the show and
            // hide animation resources.
            mSupported = array.getBoolean(
                    2,
                    mSupported);
            int resource = array.getResourceId(
                    1,
                    -1);
            if (resource != -1) {
                setShowAnimation(resource);
            }
            resource = array.getResourceId(
                    0,
                    -1);
            if (resource != -1) {
                setHideAnimation(resource);
            }
            array.recycle();
        }
    }

    @Override
    public boolean isSupported() {
        return mSupported;
    }

    @Override
    public boolean isShowable() {
        return mSupported && mRequestedVisible;
    }

    @Override
    public void setSupported(boolean supported) {
        if (mSupported != supported) {
            updateState(supported, mRequestedVisible);
        }
    }

    @Override
    public void setRequestedVisible(boolean visible) {
        if (mRequestedVisible != visible) {
            updateState(mSupported, visible);
        }
    }

    @Override
    public void show(boolean animation) {
        mShowingAnimation = animation;
        if (mFirst || !mShowing) {
            mFirst = false;
            mShowing = true;
            if (isShowable()) {
                onShow(animation);
            }
        }
    }

    @Override
    public void hide(boolean animation) {
        boolean first = mFirst;
        if (first || mShowing) {
            mFirst = false;
            mShowing = false;
            // The very first hide never animates, so a bar hidden at start goes GONE at once.
            onHide(animation && !first);
        }
    }

    public void setShowAnimation(int resid) {
        setShowAnimation(AnimationUtils.loadAnimation(getContext(), resid));
    }

    public void setShowAnimation(Animation animation) {
        mShowAnimation = animation;
    }

    public void setHideAnimation(int resid) {
        setHideAnimation(AnimationUtils.loadAnimation(getContext(), resid));
    }

    public void setHideAnimation(Animation animation) {
        mHideAnimation = animation;
        if (animation != null) {
            // Only the hide animation gets the listener, and that listener is what finally sets
            // GONE.
            animation.setAnimationListener(mHideAnimationListener);
        }
    }

    protected void onShow(boolean animation) {
        tryClearAnimation();
        // VISIBLE is set before the animation starts, so the show animation can be seen while it
        // runs.
        setVisibility(VISIBLE);
        tryStartAnimation(mShowAnimation, animation);
    }

    protected void onHide(boolean animation) {
        tryClearAnimation();
        // When the bar is not showable, it goes GONE at once. Otherwise it goes GONE now only if
        // no hide animation started; if one did, mHideAnimationListener sets GONE when it ends.
        if (!isShowable() || !tryStartAnimation(mHideAnimation, animation)) {
            setVisibility(GONE);
        }
    }

    /**
     * Regaining showability re-shows only if show was the last request, using its animation flag.
     * Losing showability hides without animation.
     */
    protected void onShowableChanged(boolean showable) {
        if (showable) {
            if (mShowing) {
                onShow(mShowingAnimation);
            }
        } else {
            onHide(false);
        }
    }

    private void updateState(boolean supported, boolean visible) {
        boolean lastShowable = isShowable();
        mSupported = supported;
        mRequestedVisible = visible;
        boolean currShowable = isShowable();
        if (currShowable != lastShowable && !mFirst) {
            onShowableChanged(currShowable);
        }
    }

    private boolean tryStartAnimation(Animation animation, boolean desired) {
        boolean started = false;
        if (desired && animation != null) {
            // reset rewinds the animation so a reused instance plays from the start. The return
            // value tells onHide whether to leave GONE to the animation listener.
            animation.reset();
            startAnimation(animation);
            started = true;
        }
        return started;
    }

    private void tryClearAnimation() {
    }

    private final Animation.AnimationListener mHideAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // A show during the hide animation sets mShowing, so the bar is then not hidden when
            // the animation ends.
            if (!mTempBlockAnimationEndListener && !mShowing) {
                setVisibility(GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };
}

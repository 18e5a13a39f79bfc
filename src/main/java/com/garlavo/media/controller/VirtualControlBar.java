/*
 * Holds control-bar state without a view: subclasses receive onShow and onHide callbacks and do
 * the actual drawing. The bar is showable only while it is both supported and requested visible.
 * Changes in showability either replay the last show or hide the bar.
 */
package com.garlavo.media.controller;

public abstract class VirtualControlBar implements BaseVideoController.ControlBar {

    private boolean mSupported;

    private boolean mRequestedVisible;

    private boolean mFirst = true;

    private boolean mShowing;

    private boolean mShowingAnimation;

    /**
     * Both flags start true. Because mFirst is still true here, no callback fires before the first
     * show or hide.
     */
    public VirtualControlBar() {
        updateState(true, true);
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
        // The first call always goes through. mShowing is recorded either way, but onShow fires
        // only while the bar is showable.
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
            // The very first hide never animates, and onHide fires whatever the showability.
            onHide(animation && !first);
        }
    }

    protected void onShow(boolean animation) {
    }

    protected void onHide(boolean animation) {
    }

    /**
     * Becoming showable re-shows only if show was the last request, reusing its animation flag.
     * Losing showability hides at once without animation.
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
}

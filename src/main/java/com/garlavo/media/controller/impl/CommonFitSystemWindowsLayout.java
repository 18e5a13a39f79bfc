/*
 * Keeps a FrameLayout's padding tied to the system window insets only while an enclosing
 * NLVideoView reports its full-screen system UI as enabled, so content stays clear of the status
 * and navigation bars. On attach it walks up the parent chain to the nearest NLVideoView,
 * registers a callback and copies that view's current state; on detach it unregisters the
 * callback. The callback sets the shared flag, and fitSystemWindows reads it. When the flag is on,
 * fitSystemWindows pads the layout by the insets; when full screen is turned off, the callback
 * sets the padding back to zero. Padding requested from outside is discarded, so only these two
 * paths change it.
 */
package com.garlavo.media.controller.impl;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.garlavo.media.core.BasicVideoView;
import com.garlavo.media.core.NLVideoView;
import com.garlavo.media.core.compat.SystemUiCompat;

/**
 * 在宽屏下，防止状态栏和导航栏被当成视频区域
 *
 */
public class CommonFitSystemWindowsLayout extends FrameLayout {
    /**
     * Written by the attach and detach hooks and by the callback, and read by fitSystemWindows.
     * Turning it on does not add padding by itself; padding appears on the next fitSystemWindows
     * call.
     */
    private boolean mFullScreenSystemUiEnabled;// 是否开启了全屏模式（隐藏状态栏和导航栏）。

    public CommonFitSystemWindowsLayout(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        initialize(context);
    }

    public CommonFitSystemWindowsLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initialize(context);
    }

    public CommonFitSystemWindowsLayout(Context context) {
        super(context);
        initialize(context);
    }

    private void initialize(Context context) {
        SystemUiCompat.setFitsSystemWindows(this, true);
    }

    /*
     * 外部设置的 padding 被忽略，padding 只在 fitSystemWindows 中通过 super.setPadding 设置。
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // don't apply
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 默认状态。
        mFullScreenSystemUiEnabled = false;

        // The flag is reset first, so a layout with no NLVideoView ancestor keeps the default
        // inset handling.
        NLVideoView videoView = findAncestralVideoView(this);
        if (videoView != null) {
            videoView.addFullScreenSystemUiCallbacks(mFullScreenSystemUiCallbacks);
            mFullScreenSystemUiEnabled = videoView.isFullScreenSystemUiEnabled();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // 默认状态。
        mFullScreenSystemUiEnabled = false;

        NLVideoView videoView = findAncestralVideoView(this);
        if (videoView != null) {
            videoView.removeFullScreenSystemUiCallbacks(mFullScreenSystemUiCallbacks);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        if (mFullScreenSystemUiEnabled) {
            // 全屏模式下，按系统窗口的 insets 设置 padding。
            super.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            // 不消费 insets，继续分发给子view。
            return false;
        }
        // Outside full screen, inset handling falls back to FrameLayout's default.
        return super.fitSystemWindows(insets);
    }

    /**
     * Recurses upward from the given view, checking the view itself first. Returns null once the
     * chain reaches a parent that is not a ViewGroup, such as the view root, without finding a
     * match.
     */
    private static NLVideoView findAncestralVideoView(View descendant) {
        if (descendant instanceof NLVideoView) {
            return (NLVideoView) descendant;
        } else {
            ViewParent parent = descendant.getParent();
            return parent instanceof ViewGroup ? findAncestralVideoView((ViewGroup) parent) : null;
        }
    }

    private final BasicVideoView.FullScreenSystemUiCallbacks mFullScreenSystemUiCallbacks = new BasicVideoView.FullScreenSystemUiCallbacks() {
        @Override
        public void onFullScreenSystemUiEnabled() {
            mFullScreenSystemUiEnabled = true;
        }

        @Override
        public void onFullScreenSystemUiDisabled() {
            // 取消之前设置的 padding。
            mFullScreenSystemUiEnabled = false;
            // Goes through super because this class's own setPadding override ignores every call.
            CommonFitSystemWindowsLayout.super.setPadding(0, 0, 0, 0);
        }

        @Override
        public void onFullScreenSystemUiShown() {
            // do nothing
        }

        @Override
        public void onFullScreenSystemUiHidden() {
            // do nothing
        }
    };
}

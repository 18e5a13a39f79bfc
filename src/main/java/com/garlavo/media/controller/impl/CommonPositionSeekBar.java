/*
 * Seek bar that takes all dragging and state handling from CommonSeekBar unchanged; its styleable
 * hook reads nothing.
 */
package com.garlavo.media.controller.impl;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 普通进度条：允许拖动并且显示播放位置。
 *
 */
public class CommonPositionSeekBar extends CommonSeekBar {
    public CommonPositionSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public CommonPositionSeekBar(Context context) {
        super(context);
        initialize(context, null);
    }

    public CommonPositionSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    /**
     * Separate from the base class's initialize, which is private; this one runs after the base
     * constructor has finished its own setup.
     */
    private void initialize(Context context, AttributeSet attrs) {
        initStyleable(context, attrs);
    }

    private void initStyleable(Context context, AttributeSet attrs) {
    }
}

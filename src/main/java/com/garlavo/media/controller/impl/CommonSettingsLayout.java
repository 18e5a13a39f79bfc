/*
 * Settings panel that is shown and hidden by changing its visibility. It is its own click
 * listener, so a click on the panel's own area hides it, while children that handle their own
 * clicks keep them.
 */
package com.garlavo.media.controller.impl;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * 设置面板
 *
 */
public class CommonSettingsLayout extends LinearLayoutCompat implements View.OnClickListener {

    public CommonSettingsLayout(Context context) {
        super(context);
        initialize();
    }

    public CommonSettingsLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CommonSettingsLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        // 点击面板时隐藏。
        setOnClickListener(this);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        // GONE also frees the panel's layout space, unlike INVISIBLE.
        setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        hide();
    }

}

/*
 * An AppCompat image button whose three constructors each call the superclass constructor and then
 * one shared initialization hook, which has an empty body.
 */
package com.garlavo.media.controller.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

public class NLPImageButton extends AppCompatImageButton {
    public NLPImageButton(Context context) {
        super(context);
        initialize(context);
    }

    public NLPImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public NLPImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * Runs after the superclass constructor, so the button is fully built here.
     */
    @SuppressLint("RestrictedApi")
    private void initialize(Context context) {
    }
}

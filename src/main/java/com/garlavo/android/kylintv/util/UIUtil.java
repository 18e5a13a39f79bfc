/*
 * Provides small view helpers: a state-list drawable that shows an active image when pressed or
 * focused, and an EditText error with a custom icon. ViewHacker exists only to read View's
 * protected state sets as public fields.
 */
package com.garlavo.android.kylintv.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.EditText;

public class UIUtil
{
    public static StateListDrawable createClickableDrawable(Drawable normalDrawable, Drawable activeDrawable)
    {
        // A StateListDrawable uses the first state set that matches. Pressed and focused must
        // therefore be added before the empty set, which matches any state and would hide them if
        // added first.
        StateListDrawable drawable = new StateListDrawable();
        // Press
        drawable.addState(ViewHacker.HACKER_PRESSED_ENABLED_STATE_SET, activeDrawable);
        // Focused
        drawable.addState(ViewHacker.HACKER_ENABLED_FOCUSED_STATE_SET, activeDrawable);
        // Normal
        drawable.addState(ViewHacker.HACKER_EMPTY_STATE_SET, normalDrawable);

        return drawable;
    }

    public static void setError(EditText editText, Drawable drawable, String error)
    {
        // setError with a drawable needs the icon's bounds already set, and here they are its
        // intrinsic size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        editText.setError(error, drawable);
    }

    /**
     * Exposes View's protected state sets.
     */
    public static final class ViewHacker extends View
    {
        // Press
        public static int HACKER_PRESSED_ENABLED_STATE_SET[] = PRESSED_ENABLED_STATE_SET;
        // Focused
        public static int[] HACKER_ENABLED_FOCUSED_STATE_SET = ENABLED_FOCUSED_STATE_SET;
        public static int[] HACKER_ENABLED_STATE_SET = ENABLED_STATE_SET;
        public static int[] HACKER_FOCUSED_STATE_SET = FOCUSED_STATE_SET;
        // Normal
        public static int[] HACKER_EMPTY_STATE_SET = EMPTY_STATE_SET;


        /**
         * Private so that it is never built; only its static fields are used.
         */
        private ViewHacker(Context context)
        {
            super(context);
        }

    }
}

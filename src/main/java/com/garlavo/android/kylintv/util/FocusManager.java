/*
 * Gives the integer index as an id to the view most recently focused at that index, and clears it
 * from the previous holder, so only one view per index carries that id.
 */
package com.garlavo.android.kylintv.util;

import android.view.View;

import java.util.HashMap;

public class FocusManager
{
    private final HashMap<Integer, View> focusedViews = new HashMap<Integer, View>();

    public void onFocused(View view, int index)
    {
        final View preView = focusedViews.get(index);
        if (preView != null)
        {
            preView.setId(View.NO_ID);
        }
        view.setId(index);
        focusedViews.put(index, view);
    }
}

/*
 * Builds the playback row's live button as a two-state MultiAction with id lb_control_to_live.
 * Both states use the same icon and label, so the button looks unchanged whichever index is
 * selected.
 */
package com.garlavo.android.kylintv.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v17.leanback.widget.PlaybackControlsRow;
import android.support.v4.content.ContextCompat;

import com.garlavo.android.tablet.kylintv.R;

public class ToLiveAction extends PlaybackControlsRow.MultiAction
{
    public ToLiveAction(Context context)
    {
        super(R.id.lb_control_to_live);
        Drawable[] drawables = new Drawable[] {
                ContextCompat.getDrawable(context, R.drawable.lb_control_to_live),
                ContextCompat.getDrawable(context, R.drawable.lb_control_to_live)
        };
        setDrawables(drawables);
        // labels is sized from drawables, so both arrays must keep two entries for each index to
        // have an icon and a label.
        String[] labels = new String[drawables.length];
        labels[0] = context.getString(R.string.lb_control_live_tv);
        labels[1] = context.getString(R.string.lb_control_live_tv);
        setLabels(labels);
    }
}

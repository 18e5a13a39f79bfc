/*
 * Provides a subtitle button for the leanback playback controls row. It is a MultiAction with id
 * R.id.lb_control_subtitle and two states, index 0 and 1, which share one icon and one label.
 */
package com.garlavo.media.tv.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v17.leanback.widget.PlaybackControlsRow;
import android.support.v4.content.ContextCompat;

import com.garlavo.android.tablet.kylintv.R;

public class SubTitleAction extends PlaybackControlsRow.MultiAction {

    /**
     * Like MultiAudioAction: two identical drawables and labels give two states that look the same.
     */
    public SubTitleAction(Context context) {
        super(R.id.lb_control_subtitle);
        Drawable[] drawables = new Drawable[]{
                ContextCompat.getDrawable(context, R.drawable.lb_control_subtitle),
                ContextCompat.getDrawable(context, R.drawable.lb_control_subtitle),
        };
        setDrawables(drawables);
        // The labels array is sized from the drawables, so each state index the MultiAction can
        // show has a label at the same index.
        String labels[] = new String[drawables.length];
        labels[0] = context.getString(R.string.lb_playback_controls_subtitle);
        labels[1] = context.getString(R.string.lb_playback_controls_subtitle);
        setLabels(labels);
    }
}

/*
 * A leanback multi-state playback control for audio selection, keyed by R.id.lb_control_audio and
 * built with two states that share the same audio icon.
 */
package com.garlavo.media.tv.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v17.leanback.widget.PlaybackControlsRow;
import android.support.v4.content.ContextCompat;

import com.garlavo.android.tablet.kylintv.R;

public class MultiAudioAction extends PlaybackControlsRow.MultiAction {

    public MultiAudioAction(Context context) {
        super(R.id.lb_control_audio);
        Drawable[] drawables = new Drawable[]{
                ContextCompat.getDrawable(context, R.drawable.lb_control_audio),
                ContextCompat.getDrawable(context, R.drawable.lb_control_audio),
        };
        setDrawables(drawables);
        // The label array is sized from the drawable array so every state index has a label; both
        // states get the same string, so cycling between index 0 and 1 leaves the button's icon
        // and label unchanged.
        String labels[] = new String[drawables.length];
        labels[0] = context.getString(R.string.lb_playback_controls_audio);
        labels[1] = context.getString(R.string.lb_playback_controls_audio);
        setLabels(labels);
    }
}

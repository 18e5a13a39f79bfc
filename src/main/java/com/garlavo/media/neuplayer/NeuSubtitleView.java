/*
 * A TextView that shows the joined text of the player's subtitle cues as its content.
 */
package com.garlavo.media.neuplayer;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.exoplayer2.text.Cue;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the subtitle cues the player hands over: white text with a shadow, centred at the bottom,
 * one cue a line. An empty list clears it.
 */
public class NeuSubtitleView extends TextView {

    public NeuSubtitleView(Context context) {
        super(context);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        setTextColor(Color.WHITE);
        // The shadow keeps white text readable over light parts of the picture.
        setShadowLayer(2f, 1f, 1f, Color.BLACK);
    }

    public void onCues(List<Cue> cues) {
        List<CharSequence> lines = new ArrayList<>();
        if (cues != null) {
            for (Cue cue : cues) {
                // Cues with no text, such as image cues, are skipped.
                if (!TextUtils.isEmpty(cue.text)) {
                    lines.add(cue.text);
                }
            }
        }
        // Replaces the whole text on each call, so the last list handed over is what shows.
        setText(TextUtils.join("\n", lines));
    }
}

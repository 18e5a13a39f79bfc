/*
 * Formats millisecond times for player labels as m:ss or h:mm:ss, reusing one StringBuilder and
 * Formatter with US-locale digits. Durations are cached by value, a live duration returns
 * localized text, and live positions are printed with a sign.
 */
package com.garlavo.media.controller.impl;

import android.content.Context;

import com.garlavo.media.controller.BaseVideoController;
import com.garlavo.media.core.NLMediaPlayer;

import java.util.Formatter;
import java.util.Locale;

public class CommonMediaTimeFormat implements BaseVideoController.MediaTimeFormat {
    private final Context mContext;
    private final StringBuilder mStringBuilder;
    private final Formatter mFormatter;

    private long mLastDuration;
    private String mLastDurationResult;

    public CommonMediaTimeFormat(Context context) {
        mContext = context;
        mFormatter = new Formatter(mStringBuilder = new StringBuilder(), Locale.US);
    }

    @Override
    public CharSequence formatNone() {
        return "--:--:--";
    }

    @Override
    public CharSequence formatDuration(long duration, boolean isLive) {
        if (isLive) {
            return NLMediaPlayer.getText(mContext, "nl.player.live");
        } else if (duration <= 0) {
            return formatNone();
        } else if (mLastDurationResult == null || mLastDuration != duration) {
            mLastDuration = duration;
            return mLastDurationResult = format(mLastDuration, false);
        } else {
            return mLastDurationResult;
        }
    }

    @Override
    public CharSequence formatPosition(long position, boolean isLive) {
        // 直播时，大于0的位置按0显示。
        if (isLive && position > 0) {
            position = 0;
        }

        return format(position, isLive);
    }

    private String format(long milliseconds, boolean signed) {
        // round converts millis to seconds (1s = 1000ms).
        int totalSeconds = (int) (Math.abs(500L + milliseconds) / 1000L);

        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;

        mStringBuilder.setLength(0); // Clear before use.

        // The minus is added only for a nonzero result, so a signed zero prints as 0:00 rather
        // than -0:00.
        if (signed && hours + minutes + seconds > 0) {
            mStringBuilder.append("-");
        }

        if (hours > 0) {
            mFormatter.format("%d:%02d:%02d", hours, minutes, seconds);
        } else {
            mFormatter.format("%d:%02d", minutes, seconds);
        }

        return mStringBuilder.toString();
    }

}

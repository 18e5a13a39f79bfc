/*
 * Quality-level variant of the settings track selector. Its filter has two modes. The default mode
 * keeps the incoming list, optionally reversed, and labels each level by bitrate divided by 1000.
 * Resolution mode keeps one level per height, the one with the highest bitrate, sorts them by
 * bitrate and labels them like 720P. An auto level is always labelled with the localized auto
 * text.
 */
package com.garlavo.media.controller.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.util.AttributeSet;

import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.media.controller.BaseVideoController;
import com.garlavo.media.core.NLMediaPlayer;
import com.garlavo.media.core.model.QualityLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CommonBitrateSelector extends CommonSettingsTrackSelector<QualityLevel>
        implements BaseVideoController.BitrateSelector {

    public CommonBitrateSelector(Context context) {
        super(context);
        init();
    }

    public CommonBitrateSelector(Context context,
                                    @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CommonBitrateSelector(Context context,
                                    @Nullable AttributeSet attrs,
                                    int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CommonBitrateSelector(Context context,
                                    AttributeSet attrs,
                                    int defStyleAttr,
                                    int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected String getTitle() {
        return getText("nl.player.videoquality");
    }

    @Override
    protected Drawable getIcon() {
        return getDrawable(R.drawable.m_player_video_track);
    }

    private void init() {
        setTrackFilter(new CommonBitrateFilter(getContext()));
    }

    public static class CommonBitrateFilter implements CommonTrackFilter<QualityLevel> {

        public static final int BITRATE_DISPLAY_MODE_DEFAULT = 0;

        public static final int BITRATE_DISPLAY_MODE_RESOLUTION = 1;

        private Context mContext;

        private int mMode;

        private boolean mReverse;

        /**
         * Default display mode without reversal, which is what init uses.
         */
        public CommonBitrateFilter(Context context) {
            this(context, BITRATE_DISPLAY_MODE_DEFAULT, false);
        }

        public CommonBitrateFilter(Context context, int mode, boolean reverse) {
            // Only the application context is kept, for the text lookups in getDisplayName.
            mContext = context.getApplicationContext();
            mMode = mode;
            mReverse = reverse;
        }

        @Override
        public List<QualityLevel> doFilter(List<QualityLevel> tracks) {
            List<QualityLevel> result;
            if (mMode == BITRATE_DISPLAY_MODE_RESOLUTION) {
                // Keyed by height. A later track replaces the stored one only when its bitrate is
                // strictly higher, so with equal bitrates the first one seen stays. Example:
                // 720/2000, 720/3000 and 1080/5000 leave 720/3000 and 1080/5000.
                ArrayMap<Integer, QualityLevel> map = new ArrayMap<>(tracks.size());
                QualityLevel temp;
                for (QualityLevel track : tracks) {
                    temp = map.get(track.height);
                    if (temp == null) {
                        map.put(track.height, track);
                    } else if (temp.bitrate < track.bitrate){
                        map.put(track.height, track);
                    }
                }
                result = new ArrayList<>(map.values());
                Collections.sort(result, BITRATE_COMPARATOR);
                // Reversal is applied after sorting, which puts the highest bitrate first.
                if (mReverse) {
                    Collections.reverse(result);
                }
            } else {
                if (mReverse) {
                    // Collections.reverse works in place, so the caller's own list is reversed and
                    // returned.
                    Collections.reverse(tracks);
                }
                result = tracks;
            }
            return result;
        }

        @Override
        public String getDisplayName(QualityLevel track) {
            String display;
            if (track.isAuto()) {
                display = NLMediaPlayer.getText(mContext, "nl.player.trackauto");
            } else {
                if (mMode == BITRATE_DISPLAY_MODE_RESOLUTION) {
                    // A height of 720 gives 720P.
                    display = track.height + "P";
                } else {
                    // Integer division truncates: 2500999 becomes 2500, followed by a space and
                    // the localized suffix.
                    display = String.valueOf(track.bitrate / 1000) + " " + NLMediaPlayer.getText(mContext, "nl.player.selectorbitratesuffix");
                }
            }
            return display;
        }

        /**
         * Orders by ascending bitrate, with a null entry counting as Integer.MIN_VALUE. Whenever
         * the right-hand level is auto, the left one is reported greater whatever the bitrates.
         */
        private static final Comparator<QualityLevel> BITRATE_COMPARATOR = new Comparator<QualityLevel>() {
            @Override
            public int compare(QualityLevel lhs, QualityLevel rhs) {
                int result;
                if (rhs.isAuto()) {
                    result = 1;
                } else {
                    int lb = lhs != null ? lhs.bitrate : Integer.MIN_VALUE;
                    int rb = rhs != null ? rhs.bitrate : Integer.MIN_VALUE;
                    if (lb == rb) {
                        result = 0;
                    } else {
                        result = lb < rb ? -1 : 1;
                    }
                }
                return result;
            }
        };
    }
}

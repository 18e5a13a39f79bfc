/*
 * Audio-track variant of the settings track selector. It supplies its localized title, its icon
 * and a filter that passes the track list through unchanged and labels each track by id, or by
 * language when the id is empty.
 */
package com.garlavo.media.controller.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.media.controller.BaseVideoController;
import com.garlavo.media.core.model.AudioTrack;

import java.util.List;

public class CommonAudioTrackSelector extends CommonSettingsTrackSelector<AudioTrack>
        implements BaseVideoController.AudioTrackSelector {

    public CommonAudioTrackSelector(Context context) {
        super(context);
        init();
    }

    public CommonAudioTrackSelector(Context context,
                                    @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CommonAudioTrackSelector(Context context,
                                    @Nullable AttributeSet attrs,
                                    int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CommonAudioTrackSelector(Context context,
                                    AttributeSet attrs,
                                    int defStyleAttr,
                                    int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Called after every super constructor, so the filter is installed whichever constructor the
     * inflater uses.
     */
    private void init() {
        setTrackFilter(new CommonAudioTrackFilter());
    }

    @Override
    protected String getTitle() {
        return getText("nl.player.audiotrack");
    }

    @Override
    protected Drawable getIcon() {
        return getDrawable(R.drawable.m_player_audio_track);
    }

    public static class CommonAudioTrackFilter implements CommonTrackFilter<AudioTrack> {

        /**
         * Returns the same list instance, with no sorting, deduplication or removal.
         */
        @Override
        public List<AudioTrack> doFilter(List<AudioTrack> tracks) {
            return tracks;
        }

        @Override
        public String getDisplayName(AudioTrack track) {
            String text = track.id;
            // TextUtils.isEmpty treats both a null and a zero-length id as missing. The language
            // is then returned even if it is itself null.
            if (TextUtils.isEmpty(text)) {
                text = track.language;
            }
            return text;
        }
    }
}

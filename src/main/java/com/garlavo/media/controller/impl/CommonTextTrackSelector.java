/*
 * Text-track version of the settings list. It uses the text-track title and icon, and a filter
 * that keeps every track and labels each one as off, closed caption, its id, or its language.
 */
package com.garlavo.media.controller.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.media.controller.BaseVideoController;
import com.garlavo.media.core.NLMediaPlayer;
import com.garlavo.media.core.model.TextTrack;

import java.util.List;

public class CommonTextTrackSelector extends CommonSettingsTrackSelector<TextTrack> implements BaseVideoController.TextTracksSelector {

    public CommonTextTrackSelector(Context context) {
        super(context);
        init();
    }

    public CommonTextTrackSelector(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CommonTextTrackSelector(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CommonTextTrackSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Each constructor installs the filter, so one is in place before any onTracksLoaded call.
     */
    private void init() {
        setTrackFilter(new CommonTextTrackFilter(getContext()));
    }

    @Override protected String getTitle() {
        return getText("nl.player.texttrack");
    }

    @Override protected Drawable getIcon() {
        return getDrawable(R.drawable.m_player_text_track);
    }

    public static class CommonTextTrackFilter implements CommonTrackFilter<TextTrack> {

        private Context mContext;

        public CommonTextTrackFilter(Context context) {
            // Keeps the application context rather than the given one, so the filter holds no
            // reference to the view's context.
            mContext = context.getApplicationContext();
        }

        @Override public List<TextTrack> doFilter(List<TextTrack> list) {
            return list;
        }

        /**
         * Example: a track that is enabled, not closed caption, with an empty id and language "en"
         * is labelled "en". A closed-caption track always gets the caption text, whatever its id.
         * A disabled track gets the off text.
         */
        @Override public String getDisplayName(TextTrack track) {
            String label;
            if (track.isDisable()) {
                label = NLMediaPlayer.getText(mContext, "nl.player.texttrackoff");
            } else {
                label = track.id;
                if (TextUtils.isEmpty(label)) {
                    label = track.language;
                }
                if (track.isClosedCaption()) {
                    label = NLMediaPlayer.getText(mContext, "nl.player.texttrackcc");
                }
            }
            return label;
        }
    }
}

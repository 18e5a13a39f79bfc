/*
 * Resolves player UI text by key and reads the theme's accent colour. An optional static
 * TextProvider is asked first. When it is unset or yields null or empty text, a fixed
 * key-to-string-resource map supplies an Android resource instead. Keys with neither source
 * resolve to null, or to the provider's empty string.
 */
package com.garlavo.media.core;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.TypedValue;

import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.media.core.external.TextProvider;

public class NLMediaPlayer {
    public static final String NL_ERROR = "nl.player.error";
    public static final String NL_LOADING = "nl.player.loading";
    public static final String NL_LIVE = "nl.player.live";
    public static final String NL_RETRY = "nl.player.retry";
    public static final String NL_VIDEO_QUALITY = "nl.player.videoquality";
    public static final String NL_TEXT_TRACK = "nl.player.texttrack";
    public static final String NL_TEXT_TRACK_OFF = "nl.player.texttrackoff";
    public static final String NL_TEXT_TRACK_CC = "nl.player.texttrackcc";
    public static final String NL_CLOSEDCAPTIONNAME = "nl.player.closedcaptionname";
    public static final String NL_AUDIO_TRACK = "nl.player.audiotrack";
    public static final String NL_TRACK_AUTO = "nl.player.trackauto";
    public static final String NL_SELECTORBITRATESUFFIX = "nl.player.selectorbitratesuffix";
    public static final String NL_SELECTORBITRATEAUTO = "nl.player.selectorbitrateauto";
    public static final String NL_VISITADVERTISER = "nl.player.visitadvertiser";
    public static final String NL_SELECTORAUDIOSTREAMTITLEFORMAT = "nl.player.selectoraudiostreamtitleformat";
    public static final String NL_SUBTITLESOFF = "nl.player.subtitlesoff";
    public static final String NL_ADVERTISEMENTSTOP = "nl.player.advertisementstop";
    public static final String NL_CONNECTION = "nl.player.connection";
    public static final String NL_MESSAGE = "nl.player.message";
    public static final String NL_SEEKGROUPSEPARATOR = "nl.player.seekgroupseparator";

    /**
     * Shared by every caller in the process and replaced only through setTextProvider; null means
     * lookups fall straight through to resources.
     */
    private static TextProvider sProvider;

    public static void setTextProvider(TextProvider provider) {
        sProvider = provider;
    }

    /**
     * Filled once in the static block below and holds nine of the keys, so NL_LOADING, NL_RETRY,
     * NL_MESSAGE and the other unlisted keys have no resource fallback.
     */
    private static ArrayMap<String, Integer> sMapping = new ArrayMap<>();

    static {
        sMapping.put(NL_ERROR, R.string.M_ERROR);
        sMapping.put(NL_LIVE, R.string.M_LIVE);
        sMapping.put(NL_VIDEO_QUALITY, R.string.M_VIDEO_QUALITY);
        sMapping.put(NL_TEXT_TRACK,  R.string.M_TEXT_TRACK);
        sMapping.put(NL_TEXT_TRACK_OFF,  R.string.M_TEXT_TRACK_OFF);
        sMapping.put(NL_TEXT_TRACK_CC,  R.string.M_TEXT_TRACK_CC);
        sMapping.put(NL_AUDIO_TRACK, R.string.M_AUDIO_TRACK);
        sMapping.put(NL_TRACK_AUTO,  R.string.M_TRACK_AUTO);
        sMapping.put(NL_SELECTORBITRATESUFFIX, R.string.M_SELECTOR_BITRATE_SUFFIX);
    }

    public static class Constants {
        private static final String NLPLAYER = "NLPlayer";
        /**
         * Evaluates to "NLPlayer.URI".
         */
        public static String EXTRA_KEY_URI = NLPLAYER + ".URI";
    }

    public static String getText(Context context, String key) {
        return getText(context.getResources(), key);
    }

    /**
     * Example: with a provider that returns "" for NL_LIVE, isEmpty is true and R.string.M_LIVE is
     * read from res. For NL_LOADING with no provider, the map has no entry, so null is returned.
     */
    public static String getText(Resources res, String key) {
        String string = null;
        if (sProvider != null) string = sProvider.getString(key);
        if (TextUtils.isEmpty(string)) {
            Integer rid = sMapping.get(key);
            if (rid != null) {
                string = res.getString(rid);
            }
        }
        return string;
    }

    @SuppressWarnings("ResourceType")
    public static int getColorPrimary(Context ctx) {
        TypedValue tv = new TypedValue();
        // Passing true resolves theme references, so tv.data holds the final value rather than a
        // reference to another resource.
        ctx.getTheme().resolveAttribute(com.garlavo.android.R.attr.colorControlActivated, tv, true);
        return tv.data;
    }
}

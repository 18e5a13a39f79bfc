/*
 * Collects playback preferences through setters that each return this, so calls can be chained.
 * The package-private fields start with no language preference, a bitrate of -1, no user agent or
 * headers, and playWhenReady set to true.
 */
package com.garlavo.media.neuplayer;

import android.text.TextUtils;

import com.google.android.exoplayer2.util.Util;

import java.util.Map;

public class NeuParameter {
    String preferredAudioLanguage = null;
    String preferredTextLanguage = null;
    int maxStreamBitrate = -1;
    String userAgent = null;
    Map<String, String> headers = null;
    boolean playWhenReady = true;

    public NeuParameter withPreferredAudioLanguage(String language) {
        // The language is normalized with ExoPlayer's Util before it is compared, so the stored
        // value is always the normalized form.
        language = Util.normalizeLanguageCode(language);
        if(!TextUtils.equals(language, this.preferredAudioLanguage)) {
            this.preferredAudioLanguage = language;
        }

        return this;
    }

    public NeuParameter withPreferredTextLanguage(String language) {
        language = Util.normalizeLanguageCode(language);
        if (!TextUtils.equals(language, this.preferredTextLanguage)) {
            this.preferredTextLanguage = language;
        }

        return this;
    }

    public NeuParameter withMaxStreamBitrate(int bitrate) {
        if(this.maxStreamBitrate != bitrate) {
            this.maxStreamBitrate = bitrate;
        }

        return this;
    }

    public NeuParameter withUserAgent(String ua) {
        if(!TextUtils.equals(ua, this.userAgent)) {
            this.userAgent = ua;
        }

        return this;
    }

    public NeuParameter withHttpHeaders(Map<String, String> headers) {
        // The map is stored by reference, not copied, so later changes by the caller show through.
        this.headers = headers;

        return this;
    }

    public NeuParameter withPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;

        return this;
    }
}

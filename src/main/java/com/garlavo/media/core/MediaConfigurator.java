/*
 * Lets the player ask for the preferred bitrate, caption state and audio and subtitle languages,
 * and report changes so they are kept. DefaultMediaConfigurator stores each value in a private
 * SharedPreferences file under a fixed key and reads it back, so a choice reported in one session
 * becomes the default in the next. Unset values come back as -1, null or false. Writes use apply,
 * which saves to disk in the background.
 */
package com.garlavo.media.core;

import android.content.Context;
import android.content.SharedPreferences;

public interface MediaConfigurator {

    int getDefaultBitrate();

    void onQualitySwitched(final int bitrate);

    boolean enableClosedCaption();

    void onClosedCaptionSwitched(final boolean on);

    String getDefaultAudioLanguage();

    void onAudioTrackSwitched(final String language);

    String getDefaultTextLanguage();

    void onTextTrackSwitched(final String language);

    void setAdStitchingEnabled(final boolean enabled);

    boolean isAdStitchingEnabled();

    void beginSession();

    class DefaultMediaConfigurator implements MediaConfigurator {

        protected static final int INIT_BANDWIDTH = -1;

        protected static final String INIT_LANGUAGE = null;

        protected final SharedPreferences mPreferences;

        public static DefaultMediaConfigurator newInstance(Context context) {
            // Uses one fixed preferences name, so every instance created this way shares the same
            // stored choices.
            return new DefaultMediaConfigurator(context, "_garlavo_default_media_configurator_video");
        }

        public DefaultMediaConfigurator(Context context, final String identifier) {
            mPreferences = context.getSharedPreferences(identifier, Context.MODE_PRIVATE);
        }

        @Override
        public int getDefaultBitrate() {
            return mPreferences.getInt("_bandwidth", INIT_BANDWIDTH);
        }

        @Override
        public void onQualitySwitched(int bandwidth) {
            mPreferences.edit().putInt("_bandwidth", bandwidth).apply();
        }

        @Override
        public boolean enableClosedCaption() {
            boolean enabled = false;
            // If a non-boolean value is stored under this key, getBoolean throws; the key is then
            // removed and captions default to off.
            try {
                enabled = mPreferences.getBoolean("_closed_caption", false);
            } catch (Exception ignored) {
                mPreferences.edit().remove("_closed_caption").apply();
            }
            return enabled;
        }

        @Override
        public void onClosedCaptionSwitched(final boolean on) {
            mPreferences.edit().putBoolean("_closed_caption", on).apply();
        }

        @Override
        public String getDefaultAudioLanguage() {
            // null until an audio language has been reported.
            return mPreferences.getString("_language_audio", INIT_LANGUAGE);
        }

        @Override
        public void onAudioTrackSwitched(final String language) {
            mPreferences.edit().putString("_language_audio", language).apply();
        }

        @Override
        public String getDefaultTextLanguage() {
            return mPreferences.getString("_language_subtitle", INIT_LANGUAGE);
        }

        @Override
        public void onTextTrackSwitched(final String language) {
            mPreferences.edit().putString("_language_subtitle", language).apply();
        }

        @Override
        public void setAdStitchingEnabled(boolean enabled) {
            mPreferences.edit().putBoolean("_ad_stitching", enabled).apply();
        }

        @Override
        public boolean isAdStitchingEnabled() {
            return mPreferences.getBoolean("_ad_stitching", false);
        }

        @Override
        public void beginSession() {

        }
    }
}

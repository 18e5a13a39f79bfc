/*
 * Wraps AudioManager for the music stream and works with volume either as a step index or as a
 * fraction of the maximum. createInstance must run before getInstance, which otherwise throws.
 * Every setter clamps the value and goes through setVolume, where ui decides whether the system
 * volume panel is shown.
 */
package com.garlavo.media.core.assist;

import android.content.Context;
import android.media.AudioManager;

public final class MediaVolumeManager {

    private static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;

    private static MediaVolumeManager sInstance;

    public static void createInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaVolumeManager(context);
        }
    }

    public static MediaVolumeManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Please create an instance first.");
        }
        return sInstance;
    }

    private final AudioManager mAudioManager;

    private MediaVolumeManager(Context context) {
        // Keeps the application context's service, so the singleton does not hold the caller's
        // context.
        mAudioManager = (AudioManager) context.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
    }

    public int getVolume() {
        return mAudioManager.getStreamVolume(STREAM_TYPE);
    }

    public int getMaxVolume() {
        return mAudioManager.getStreamMaxVolume(STREAM_TYPE);
    }

    public float getVolumePercent() {
        // Example: step 7 of a maximum of 15 gives about 0.467.
        return (float) getVolume() / getMaxVolume();
    }

    public void setVolume(int volume, boolean ui) {
        volume = Math.max(Math.min(volume, getMaxVolume()), 0);
        mAudioManager.setStreamVolume(STREAM_TYPE, volume, generateFlags(ui));
    }

    public void setVolumePercent(float volumePercent, boolean ui) {
        volumePercent = Math.max(Math.min(volumePercent, 1f), 0f);
        // Below 0.1 it adds 0.85 before truncating so a small non-zero fraction still gives step
        // 1: with a maximum of 15, 0.05 gives 0.75+0.85=1.6, which becomes 1, while 0 stays 0.
        float offset = volumePercent < 0.1 ? 0.85f : 0f;
        setVolume((int) (getMaxVolume() * volumePercent + offset), ui);
    }

    public void addVolume(int volume, boolean ui) {
        setVolume(getVolume() + volume, ui);
    }

    public void addVolumePercent(float volumePercent, boolean ui) {
        setVolumePercent(getVolumePercent() + volumePercent, ui);
    }

    public void showUI() {
        // Sets the same volume again just to show the panel with FLAG_SHOW_UI.
        setVolume(getVolume(), true);
    }

    private static int generateFlags(boolean ui) {
        return ui ? AudioManager.FLAG_SHOW_UI : 0;
    }
}

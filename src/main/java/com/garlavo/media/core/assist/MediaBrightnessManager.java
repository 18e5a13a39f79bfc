/*
 * Keeps one screen brightness level as a fraction from 0 to 1 and applies it either to an Activity
 * window or to the system SCREEN_BRIGHTNESS setting. When user changes are kept, it saves them to
 * SharedPreferences named after the package. createInstance builds the single instance once, and
 * later calls only re-run initialize to reload and re-apply the saved level. getInstance returns
 * null until createInstance has run, and the public createInstance always turns off system
 * brightness.
 */
package com.garlavo.media.core.assist;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

public class MediaBrightnessManager {

    private static final String KEY_KEEP_CHANGE_BRIGHTNESS = "com.garlavo.media.control.assist.media_brightness_manager" +
            ".key";

    /**
     * Floor used by parseBrightness when protection is on; the constructor is only called with
     * protection on, so applied brightness never drops below 0.1.
     */
    private static float BRIGHTNESS_PROTECT_PERCENT = 0.1f;

    private static MediaBrightnessManager sMediaBrightnessManager;

    private boolean mSupportSystemBrightness;
    private boolean mKeepUserChangeBrightness;
    private boolean mProtectBrightness;

    private SharedPreferences mSharedPreferences;

    /**
     * Stored level, clamped but not raised to the protect floor; -1 inside initialize means no
     * saved value was found yet.
     */
    private float mCurrentBrightness;

    public static void createInstance(Context context, boolean keepUserChangeBrightness) {
        createInstance(context, false, keepUserChangeBrightness);
    }

    private static void createInstance(Context context,
                                      boolean supportSystemBrightness,
                                      boolean keepUserChangeBrightness) {
        if (sMediaBrightnessManager == null) {
            sMediaBrightnessManager = new MediaBrightnessManager(context, supportSystemBrightness, keepUserChangeBrightness, true);
        } else {
            // Later calls keep the flags from the first call, so a different
            // keepUserChangeBrightness passed here is ignored.
            sMediaBrightnessManager.initialize(context);
        }
    }

    public static MediaBrightnessManager getInstance() {
        return sMediaBrightnessManager;
    }

    private MediaBrightnessManager(Context context,
                                   boolean supportSystemBrightness,
                                   boolean keepUserChangeBrightness,
                                   boolean protectBrightness) {
        mProtectBrightness = protectBrightness;

        mSupportSystemBrightness = supportSystemBrightness;
        mKeepUserChangeBrightness = keepUserChangeBrightness;
        mSharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        initialize(context);
    }

    private void initialize(Context context) {
        mCurrentBrightness = -1f;

        //keep the user change brightness.
        float localBrightness = mSharedPreferences.getFloat(KEY_KEEP_CHANGE_BRIGHTNESS, -1f);
        // A saved value is used only if it is non-negative and keeping is on; otherwise the level
        // comes from the system setting below.
        if (localBrightness >= 0 && mKeepUserChangeBrightness) {
            mCurrentBrightness = localBrightness;
        }

        if (mSupportSystemBrightness) {
            //support change the system brightness.
            if (mCurrentBrightness != -1f) {
                setSystemBrightness(context, mCurrentBrightness);
            } else {
                int brightness = Settings.System.getInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, 255);
                // Maps the 0..255 setting to a fraction, for example 128 / 255 ≈ 0.502; a missing
                // setting defaults to 255, giving 1.0.
                mCurrentBrightness = brightness / 255f;
            }
        } else {
            if (mCurrentBrightness != -1f) {
                // In this branch setBrightness casts the context to Activity, so initialize must
                // receive an Activity here.
                setBrightness(context, mCurrentBrightness);
            } else {
                mCurrentBrightness = getSystemBrightness(context);
            }
        }
    }

    public float getBrightnessPercent() {
        return mCurrentBrightness;
    }

    public void setBrightness(Context context, float percent) {
        // Clamps before storing, for example 1.3 becomes 1 and -0.2 becomes 0.
        mCurrentBrightness = Math.min(Math.max(percent, 0f), 1f);

        if (mSupportSystemBrightness) {
            setSystemBrightness(context, mCurrentBrightness);
        } else {
            Activity activity = (Activity) context;
            Window window = activity.getWindow();
            WindowManager.LayoutParams wl = window.getAttributes();
            // The protect floor applies only to what is shown: a request of 0.05 stores 0.05 but
            // sets the window to 0.1.
            wl.screenBrightness = parseBrightness(mCurrentBrightness);
            window.setAttributes(wl);
        }

        if (mKeepUserChangeBrightness) {
            putBrightnessToSharedPreferences(mSharedPreferences, mCurrentBrightness);
        }
    }

    private static float getSystemBrightness(Context context) {
        int brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        return (brightness / 255f);
    }

    private void setSystemBrightness(Context context, float percent) {
        // Truncates after scaling: 0.5 gives 127 (127.5 cut down), and 0.05 is first raised to
        // 0.1, giving 25.
        int brightness = (int) (parseBrightness(percent) * 255f);
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    private void putBrightnessToSharedPreferences(SharedPreferences sp, float percent) {
        // apply() writes in the background, so a crash right after may lose the value.
        sp.edit().putFloat(KEY_KEEP_CHANGE_BRIGHTNESS, percent).apply();
    }

    private float parseBrightness(float brightness) {
        return mProtectBrightness ? Math.max(brightness, BRIGHTNESS_PROTECT_PERCENT) : brightness;
    }
}

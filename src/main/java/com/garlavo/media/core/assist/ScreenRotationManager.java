/*
 * Works out once, from the default display's rotation and size, whether the device's natural
 * orientation is landscape, and keeps that result in a process-wide instance.
 * ScreenRotationObserver creates the instance if needed and caches the natural-landscape flag. It
 * then turns each proposed rotation from WindowOrientationListener into one of the orientation
 * constants before calling the subclass, and the static helpers classify those constants.
 * createInstance must run before getInstance, which otherwise throws.
 */
package com.garlavo.media.core.assist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.garlavo.media.core.compat.DisplayCompat;

@SuppressWarnings("unused") public final class ScreenRotationManager {

    private final static String TAG = "ScreenRotationManager";

    /**
     * These values serve two roles. The observer reports all four, while the manager's own display
     * checks use PORTRAIT to mean taller than wide and PORTRAIT_REVERSED to mean wider than tall.
     */
    public static final int UNSPECIFIED = -1;
    public static final int PORTRAIT = 1;
    public static final int PORTRAIT_REVERSED = 2;
    public static final int LANDSCAPE = 3;
    public static final int LANDSCAPE_REVERSED = 4;

    @SuppressLint("StaticFieldLeak") private static ScreenRotationManager sInstance;

    /**
     * Calls after the first are ignored, so the context of the first call decides the natural
     * orientation.
     */
    public static void createInstance(Context applicationContext) {
        if (sInstance == null) {
            sInstance = new ScreenRotationManager(applicationContext);
        }
    }

    public static ScreenRotationManager getInstance() {
        ScreenRotationManager instance = sInstance;
        if (instance == null) {
            throw new IllegalStateException("Please create an instance first.");
        }
        return instance;
    }

    private final int mNaturalOrientation;

    private ScreenRotationManager(Context context) {
        Display display = getWindowManager(context.getApplicationContext()).getDefaultDisplay();
        int rotation = display.getRotation();
        int orientation = getScreenOrientation(display);
        int naturalOrientation = orientation;
        // At 0 or 180 degrees the current shape is the natural shape; at 90 or 270 it is swapped.
        // For example, a display measuring 1920 by 1080 at ROTATION_90 reads as PORTRAIT_REVERSED,
        // so the natural orientation is PORTRAIT.
        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                naturalOrientation = orientation;
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                // rotated sideways: the natural orientation is the opposite of the current one
                naturalOrientation = orientation == PORTRAIT ? PORTRAIT_REVERSED : PORTRAIT;
                break;
        }
        mNaturalOrientation = naturalOrientation;

        logInit(rotation, orientation);
    }

    private void logInit(int rotation, int orientation) {
        StringBuilder builder = new StringBuilder();
        builder.append("natural orientation: ")
                .append(isNaturalLandscape() ? "land" : "prot")
                .append(", rotation: ")
                .append(rotation)
                .append(", orientation: ");
        // PORTRAIT_REVERSED is the wider-than-tall result of getScreenOrientation, so it is logged
        // as land.
        if (orientation == PORTRAIT_REVERSED) {
            builder.append("land");
        } else {
            builder.append("port");
        }
        Log.d(TAG, builder.toString());
    }

    public static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public int getNaturalOrientation() {
        return mNaturalOrientation;
    }

    /**
     * True when the display measured wider than tall after undoing any sideways rotation.
     */
    public boolean isNaturalLandscape() {
        return getNaturalOrientation() == PORTRAIT_REVERSED;
    }

    private static int getScreenOrientation(Display display) {
        Point size = DisplayCompat.getSize(display, new Point());
        // Equal width and height count as PORTRAIT.
        return size.x > size.y ? PORTRAIT_REVERSED : PORTRAIT;
    }

    public static abstract class ScreenRotationObserver extends WindowOrientationListener {

        private final boolean mNaturalLandscape;

        public ScreenRotationObserver(Context context) {
            this(context, SensorManager.SENSOR_DELAY_NORMAL);
        }

        public ScreenRotationObserver(Context context, int rate) {
            super(context, rate);
            // Creating the instance here lets an observer work without a prior createInstance
            // call.
            ScreenRotationManager.createInstance(context);
            mNaturalLandscape = ScreenRotationManager.getInstance().isNaturalLandscape();
        }

        @Override public void onProposedRotationChanged(int rotation) {
            int orientation = generateOrientation(rotation, mNaturalLandscape);
            // Rotations other than the four Surface constants map to UNSPECIFIED and are dropped,
            // so subclasses only receive a defined orientation.
            if (orientation != ScreenRotationManager.UNSPECIFIED) {
                onScreenRotationChanged(rotation, orientation);
            }
        }

        public abstract void onScreenRotationChanged(int rotation, int orientation);

        private static int generateOrientation(int rotation, boolean naturalLandscape) {
            int orientation;
            // For a natural-portrait device, ROTATION_90 gives LANDSCAPE and ROTATION_270 gives
            // LANDSCAPE_REVERSED. For a natural-landscape device, ROTATION_90 gives PORTRAIT and
            // ROTATION_180 gives LANDSCAPE_REVERSED.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = naturalLandscape ? LANDSCAPE : PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = !naturalLandscape ? LANDSCAPE : PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = naturalLandscape ? LANDSCAPE_REVERSED : PORTRAIT_REVERSED;
                    break;
                case Surface.ROTATION_270:
                    orientation = !naturalLandscape ? LANDSCAPE_REVERSED : PORTRAIT_REVERSED;
                    break;
                default:
                    orientation = UNSPECIFIED;
                    break;
            }
            return orientation;
        }
    }

    /**
     * @param orientation orientation
     * @return whether is landscape orientation.
     */
    public static boolean isLandscape(int orientation) {
        return orientation == LANDSCAPE || orientation == LANDSCAPE_REVERSED;
    }

    /**
     * @param orientation orientation
     * @return whether is portrait orientation.
     */
    public static boolean isPortrait(int orientation) {
        // getNaturalOrientation only returns PORTRAIT or PORTRAIT_REVERSED, so isPortrait is true
        // for its result even on a natural-landscape device; isNaturalLandscape is the check for
        // that value.
        return orientation == PORTRAIT || orientation == PORTRAIT_REVERSED;
    }

    /**
     * @param orientation orientation
     * @return whether is reversed orientation.
     */
    public static boolean isReversed(int orientation) {
        return orientation == PORTRAIT_REVERSED || orientation == LANDSCAPE_REVERSED;
    }
}

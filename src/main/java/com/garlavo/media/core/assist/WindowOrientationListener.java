/*
 * Wraps an OrientationEventListener, maps each sensor angle to one of four rotations, and calls
 * the abstract callback only when that rotation differs from the last one proposed; enable and
 * disable start and stop the sensor.
 */
package com.garlavo.media.core.assist;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.Surface;

/**
 * Proposes the rotation the window should take as the device turns, from the orientation sensor:
 * each change is reported once, as a Surface.ROTATION_* value.
 */
public abstract class WindowOrientationListener {

    private final OrientationEventListener mOrientationListener;
    /**
     * -1 matches no rotation, so the first reading after enable is always reported.
     */
    private int mProposedRotation = -1;

    public WindowOrientationListener(Context context, int rate) {
        mOrientationListener = new OrientationEventListener(context, rate) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // The device turned clockwise by 90 degrees (left side up) asks for ROTATION_270.
                int rotation;
                // Each quarter is centred on its angle: 300 gives ROTATION_90, 200 gives
                // ROTATION_180 and 100 gives ROTATION_270.
                if (orientation >= 315 || orientation < 45) {
                    rotation = Surface.ROTATION_0;
                } else if (orientation < 135) {
                    rotation = Surface.ROTATION_270;
                } else if (orientation < 225) {
                    rotation = Surface.ROTATION_180;
                } else {
                    rotation = Surface.ROTATION_90;
                }
                if (rotation != mProposedRotation) {
                    mProposedRotation = rotation;
                    onProposedRotationChanged(rotation);
                }
            }
        };
    }

    public void enable() {
        // Reset before enabling, so the current rotation is reported again even if it did not
        // change while disabled.
        mProposedRotation = -1;
        mOrientationListener.enable();
    }

    public void disable() {
        mOrientationListener.disable();
    }

    public abstract void onProposedRotationChanged(int rotation);
}

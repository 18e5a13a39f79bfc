/*
 * Shadows ActivityGroup for Robolectric. Both overrides ask Robolectric's shadow first and fall
 * back to the framework's state only when it answers null, so any value a test set still wins.
 * getParent reads the group's mParent field; getCurrentActivity asks the group's own
 * LocalActivityManager.
 */
package com.garlavo.android.tools;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host fix for ActivityGroups: the real parent as in {@link ShadowActivityRealParent}, and the
 * current page from the LocalActivityManager, where Robolectric answers only what a test set.
 */
@SuppressWarnings("deprecation")
@Implements(ActivityGroup.class)
public class ShadowActivityGroupRealParent extends ShadowActivityGroup {
    @RealObject
    private ActivityGroup real;

    @Implementation
    @Override
    protected Activity getParent() {
        Activity parent = super.getParent();
        // mParent is read by reflection because it is a private framework field.
        return parent != null ? parent : ReflectionHelpers.<Activity>getField(real, "mParent");
    }

    @Implementation
    @Override
    protected Activity getCurrentActivity() {
        Activity current = super.getCurrentActivity();
        // Falls back to the page that the LocalActivityManager last started.
        return current != null ? current : real.getLocalActivityManager().getCurrentActivity();
    }
}

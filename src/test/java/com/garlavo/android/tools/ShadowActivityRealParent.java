/*
 * Shadows every Activity so that getParent falls back to the framework's mParent field when
 * Robolectric's own answer is null.
 */
package com.garlavo.android.tools;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host fix: Robolectric's getParent() answers only what a test set, so a page embedded in an
 * ActivityGroup would not see its group. This falls back to the parent the framework set.
 */
@Implements(Activity.class)
public class ShadowActivityRealParent extends ShadowActivity {
    @RealObject
    private Activity real;

    @Implementation
    @Override
    protected Activity getParent() {
        Activity parent = super.getParent();
        // Reflection reads the private mParent field that the framework set when the activity was
        // attached.
        return parent != null ? parent : ReflectionHelpers.<Activity>getField(real, "mParent");
    }
}

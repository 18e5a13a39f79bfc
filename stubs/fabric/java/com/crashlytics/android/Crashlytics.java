/*
 * Stand-in for Crashlytics (com.crashlytics.android), which the registry does not serve: a kit that
 * reports no crashes.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}

/*
 * Shadows a hidden platform class, named by string with isInAndroidSdk = false, and only from SDK
 * 34. Its static check answers false for every intent, so LocalActivityManager.startActivity never
 * needs the null system context.
 */
package com.garlavo.android.tools;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix: LocalActivityManager.startActivity asks SdkSandboxActivityAuthority (SDK 34+) with the
 * ActivityThread's system context, which Robolectric leaves null. No page of the app is an SDK
 * sandbox activity.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
        isInAndroidSdk = false, minSdk = 34)
public class ShadowSdkSandboxActivityAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        // Every intent is treated as a normal activity intent.
        return false;
    }
}

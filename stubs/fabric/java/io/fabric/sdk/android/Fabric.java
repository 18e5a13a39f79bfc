/*
 * Stand-in for the Fabric SDK (io.fabric.sdk.android), which the registry does not serve and whose
 * service is retired: it starts no kit and reports nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric sInstance;

    public static Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric();
        }
        return sInstance;
    }
}

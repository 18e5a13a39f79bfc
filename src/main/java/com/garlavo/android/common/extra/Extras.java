/*
 * Builds extra names from a package prefix, set once at startup, plus the key's class, so equal
 * constant names from different enums do not collide.
 */
package com.garlavo.android.common.extra;

/**
 * Builds the names of Intent and Bundle extras from {@link ExtraKey}s, prefixed with the package.
 */
public final class Extras {

    private static String sPackageName = "";

    private Extras() {
    }

    public static void initialize(String packageName) {
        sPackageName = packageName;
    }

    /**
     * @return the same name for the same key in every run, so that saved states can be read back.
     */
    public static String key(ExtraKey key) {
        // Example: package "a.b" and constant X of enum a.b.K give "a.b.a.b.K.X"; before
        // initialize the prefix is empty, giving ".a.b.K.X".
        return sPackageName + "." + key.getClass().getName() + "." + key.name();
    }
}

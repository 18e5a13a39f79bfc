package com.garlavo.android.tablet.kylintvtab;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}

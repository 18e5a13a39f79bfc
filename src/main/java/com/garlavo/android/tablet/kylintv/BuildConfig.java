package com.garlavo.android.tablet.kylintv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garlavo.android.tablet.kylintvtab";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kylintv";
  public static final int VERSION_CODE = 37;
  public static final String VERSION_NAME = "10.200";
  public static final Boolean fireTV = Boolean.valueOf(false);
}

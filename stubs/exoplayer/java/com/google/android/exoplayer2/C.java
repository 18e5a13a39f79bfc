/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 */
package com.google.android.exoplayer2;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Constants. */
public final class C {

    /** An unknown or unset time. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    public static final int RESULT_END_OF_INPUT = -1;

    public static final int TRACK_TYPE_UNKNOWN = -1;
    public static final int TRACK_TYPE_DEFAULT = 0;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;
    public static final int TRACK_TYPE_METADATA = 4;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TYPE_DASH, TYPE_SS, TYPE_HLS, TYPE_OTHER})
    public @interface ContentType {}
    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    public static final int DATA_TYPE_UNKNOWN = 0;
    public static final int DATA_TYPE_MEDIA = 1;
    public static final int DATA_TYPE_MEDIA_INITIALIZATION = 2;
    public static final int DATA_TYPE_DRM = 3;
    public static final int DATA_TYPE_MANIFEST = 4;
    public static final int DATA_TYPE_TIME_SYNCHRONIZATION = 5;

    private C() {}
}

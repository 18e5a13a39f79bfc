/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

/** What a data source is asked to load. */
public final class DataSpec {

    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}

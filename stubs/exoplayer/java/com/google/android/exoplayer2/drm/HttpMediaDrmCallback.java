/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls. This stand-in plays no protected content: FrameworkMediaDrm.newInstance
 * refuses every scheme, so no session manager or license helper is ever built.
 */
package com.google.android.exoplayer2.drm;

import com.google.android.exoplayer2.upstream.HttpDataSource;

public final class HttpMediaDrmCallback {

    public HttpMediaDrmCallback(String defaultLicenseUrl, HttpDataSource.Factory dataSourceFactory) {
    }

    /**
     * Empty here; ExoPlayer adds this header to license requests.
     */
    public void setKeyRequestProperty(String name, String value) {
    }
}

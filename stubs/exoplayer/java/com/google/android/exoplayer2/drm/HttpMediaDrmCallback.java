/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls. This stand-in plays no protected content: FrameworkMediaDrm.newInstance
 * refuses every scheme, so no session manager or license helper is ever built.
 */
package com.google.android.exoplayer2.drm;

import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.util.HashMap;
import java.util.Map;

/** Where and how license requests would be sent. */
public final class HttpMediaDrmCallback {

    private final String defaultLicenseUrl;
    private final HttpDataSource.Factory dataSourceFactory;
    private final Map<String, String> keyRequestProperties = new HashMap<>();

    public HttpMediaDrmCallback(String defaultLicenseUrl, HttpDataSource.Factory dataSourceFactory) {
        this.defaultLicenseUrl = defaultLicenseUrl;
        this.dataSourceFactory = dataSourceFactory;
    }

    public void setKeyRequestProperty(String name, String value) {
        keyRequestProperties.put(name, value);
    }
}

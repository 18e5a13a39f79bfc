/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 * Its sources are the OkHttp ones over a client of their own.
 */
package com.google.android.exoplayer2.upstream;

import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;

import okhttp3.OkHttpClient;

public final class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final String userAgent;
    private final TransferListener<? super DataSource> listener;
    private final HttpDataSource.RequestProperties defaultRequestProperties = new HttpDataSource.RequestProperties();

    public DefaultHttpDataSourceFactory(String userAgent) {
        this(userAgent, null);
    }

    public DefaultHttpDataSourceFactory(String userAgent, TransferListener<? super DataSource> listener) {
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public HttpDataSource createDataSource() {
        return new OkHttpDataSource(CLIENT, userAgent, listener, defaultRequestProperties);
    }

    @Override
    public HttpDataSource.RequestProperties getDefaultRequestProperties() {
        return defaultRequestProperties;
    }
}

/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 */
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import okhttp3.Call;

public final class OkHttpDataSourceFactory implements HttpDataSource.Factory {

    private final Call.Factory callFactory;
    private final String userAgent;
    private final TransferListener<? super DataSource> listener;
    private final HttpDataSource.RequestProperties defaultRequestProperties = new HttpDataSource.RequestProperties();

    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent,
                                   TransferListener<? super DataSource> listener) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public HttpDataSource createDataSource() {
        return new OkHttpDataSource(callFactory, userAgent, listener, defaultRequestProperties);
    }

    @Override
    public HttpDataSource.RequestProperties getDefaultRequestProperties() {
        return defaultRequestProperties;
    }
}

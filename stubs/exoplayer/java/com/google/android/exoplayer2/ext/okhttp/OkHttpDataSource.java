/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 */
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/** Loads a URI with a GET through an OkHttp call factory. */
public final class OkHttpDataSource implements HttpDataSource {

    private final Call.Factory callFactory;
    private final String userAgent;
    private final TransferListener<? super DataSource> listener;
    private final RequestProperties defaultRequestProperties;
    private Response response;
    private InputStream stream;

    public OkHttpDataSource(Call.Factory callFactory, String userAgent, TransferListener<? super DataSource> listener,
                            RequestProperties defaultRequestProperties) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.listener = listener;
        this.defaultRequestProperties = defaultRequestProperties;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Only dataSpec.uri is used here: its position and length add no Range header, so the
        // whole resource is fetched, where ExoPlayer requests just that byte range.
        Request.Builder builder = new Request.Builder().url(dataSpec.uri.toString());
        for (Map.Entry<String, String> property : defaultRequestProperties.getSnapshot().entrySet()) {
            builder.header(property.getKey(), property.getValue());
        }
        builder.header("User-Agent", userAgent);
        try {
            response = callFactory.newCall(builder.build()).execute();
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri, e, dataSpec);
        }
        if (!response.isSuccessful()) {
            int code = response.code();
            response.close();
            response = null;
            throw new InvalidResponseCodeException(code, dataSpec);
        }
        stream = response.body().byteStream();
        if (listener != null) {
            listener.onTransferStart(this, dataSpec);
        }
        return response.body().contentLength();
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // An IOException from the body stream reaches the caller unwrapped, where ExoPlayer wraps
        // read failures in an HttpDataSourceException.
        int read = stream.read(buffer, offset, readLength);
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        if (listener != null) {
            listener.onBytesTransferred(this, read);
        }
        return read;
    }

    @Override
    public void close() {
        if (response != null) {
            response.close();
            response = null;
            stream = null;
            if (listener != null) {
                listener.onTransferEnd(this);
            }
        }
    }
}

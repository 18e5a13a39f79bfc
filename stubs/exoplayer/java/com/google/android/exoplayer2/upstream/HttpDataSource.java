/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 */
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** A data source over HTTP. */
public interface HttpDataSource extends DataSource {

    interface Factory extends DataSource.Factory {

        @Override
        HttpDataSource createDataSource();

        /** The headers every source of this factory sends, also those created before a change. */
        RequestProperties getDefaultRequestProperties();
    }

    final class RequestProperties {

        private final Map<String, String> properties = new HashMap<>();

        public synchronized void set(Map<String, String> properties) {
            this.properties.putAll(properties);
        }

        public synchronized Map<String, String> getSnapshot() {
            // The snapshot here is a modifiable copy, while ExoPlayer hands out an unmodifiable
            // one.
            return new HashMap<>(properties);
        }
    }

    class HttpDataSourceException extends IOException {

        public final DataSpec dataSpec;

        public HttpDataSourceException(String message, IOException cause, DataSpec dataSpec) {
            super(message, cause);
            this.dataSpec = dataSpec;
        }
    }

    /** The server answered with a status other than 2xx. */
    final class InvalidResponseCodeException extends HttpDataSourceException {

        public final int responseCode;

        public InvalidResponseCodeException(int responseCode, DataSpec dataSpec) {
            super("Response code: " + responseCode, null, dataSpec);
            this.responseCode = responseCode;
        }
    }
}

/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 */
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DataSource;

public final class DefaultDashChunkSource {

    public static final class Factory {

        /**
         * Ignores dataSourceFactory; ExoPlayer's Factory creates chunk sources with it.
         */
        public Factory(DataSource.Factory dataSourceFactory) {
        }
    }

    private DefaultDashChunkSource() {}
}

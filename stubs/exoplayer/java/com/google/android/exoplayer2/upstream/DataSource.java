/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 */
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/** Reads the data of a URI. */
public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }

    /** Opens the source; returns the length, or -1 when it is unknown. */
    long open(DataSpec dataSpec) throws IOException;

    /** Returns the number of bytes read, or C.RESULT_END_OF_INPUT at the end. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}

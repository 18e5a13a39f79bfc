/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 * No manifest is parsed (see DashUtil), so none is ever built.
 */
package com.google.android.exoplayer2.source.dash.manifest;

public final class DashManifest {

    private DashManifest() {}

    public Period getPeriod(int index) {
        // Ignores index; ExoPlayer's returns the stored period.
        return new Period();
    }
}

/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 * The manifest is loaded but not parsed, so the window plays like a progressive file.
 */
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public final class DashMediaSource extends BaseMediaSource {

    private final AdaptiveMediaSourceEventListener eventListener;

    public DashMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory,
                           DefaultDashChunkSource.Factory chunkSourceFactory, Handler eventHandler,
                           AdaptiveMediaSourceEventListener eventListener) {
        // chunkSourceFactory is ignored; ExoPlayer's uses it.
        super(manifestUri, manifestDataSourceFactory, eventHandler);
        this.eventListener = eventListener;
    }

    @Override
    protected void onLoadError(DataSpec dataSpec, int dataType, long loadDurationMs, long bytesLoaded, IOException error) {
        if (eventListener != null) {
            // Manifest load failures arrive as DATA_TYPE_MEDIA here, since loadTimeline loads the
            // manifest; ExoPlayer reports them as DATA_TYPE_MANIFEST.
            eventListener.onLoadError(dataSpec, dataType, C.TRACK_TYPE_UNKNOWN, null, 0, null, C.TIME_UNSET,
                    C.TIME_UNSET, SystemClock.elapsedRealtime(), loadDurationMs, bytesLoaded, error, false);
        }
    }
}

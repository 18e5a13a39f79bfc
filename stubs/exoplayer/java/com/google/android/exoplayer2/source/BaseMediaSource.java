/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Loads through the data source factory and reports failed loads to the source's listener on the
 * event handler. As it stands it is a progressive file: ready once its first bytes arrive, its
 * duration unknown and no track groups, since nothing is extracted.
 */
public abstract class BaseMediaSource implements MediaSource {

    private static final int HEAD_BYTES = 8192;

    protected final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final Handler eventHandler;

    protected BaseMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Handler eventHandler) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
    }

    @Override
    public SinglePeriodTimeline loadTimeline() throws IOException {
        load(uri, C.DATA_TYPE_MEDIA, HEAD_BYTES);
        return SinglePeriodTimeline.ofUnknownDuration();
    }

    @Override
    public byte[] loadChunk(Uri chunk) throws IOException {
        return load(chunk, C.DATA_TYPE_MEDIA, Integer.MAX_VALUE);
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return TrackGroupArray.EMPTY;
    }

    @Override
    public boolean selectTracks(TrackSelectionArray selections) {
        return false;
    }

    /** Reads uri up to its end or to limit bytes. */
    protected final byte[] load(Uri uri, final int dataType, int limit) throws IOException {
        final DataSpec dataSpec = new DataSpec(uri);
        final long startMs = SystemClock.elapsedRealtime();
        DataSource dataSource = dataSourceFactory.createDataSource();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            dataSource.open(dataSpec);
            byte[] buffer = new byte[HEAD_BYTES];
            int read;
            while (out.size() < limit && (read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (final IOException e) {
            final long bytesLoaded = out.size();
            // Only failures reach the listener here; ExoPlayer's sources also report each load's
            // start, completion and cancellation.
            if (eventHandler != null) {
                eventHandler.post(() -> onLoadError(dataSpec, dataType,
                        SystemClock.elapsedRealtime() - startMs, bytesLoaded, e));
            }
            throw e;
        } finally {
            dataSource.close();
        }
    }

    /** Tells the source's listener that a load failed. */
    protected abstract void onLoadError(DataSpec dataSpec, int dataType, long loadDurationMs, long bytesLoaded, IOException error);
}

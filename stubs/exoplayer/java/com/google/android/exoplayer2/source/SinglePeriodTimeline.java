/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;

import java.util.Collections;
import java.util.List;

/** A timeline of one window in one period. */
public final class SinglePeriodTimeline extends Timeline {

    /** Stand-in: a piece of the window to load, placed in the period. */
    public static final class Chunk {
        public final Uri uri;
        public final long startMs;
        public final long durationMs;

        public Chunk(Uri uri, long startMs, long durationMs) {
            this.uri = uri;
            this.startMs = startMs;
            this.durationMs = durationMs;
        }
    }

    private final long durationUs;
    private final long positionInFirstPeriodUs;
    private final long defaultPositionUs;
    private final boolean isDynamic;
    /** Stand-in: the manifest the window came from, its chunks (none when loaded whole) and how often a live window is reloaded. */
    public final Object manifest;
    public final List<Chunk> chunks;
    public final long reloadIntervalMs;

    public SinglePeriodTimeline(long durationUs, long positionInFirstPeriodUs, long defaultPositionUs,
                                boolean isDynamic, Object manifest, List<Chunk> chunks, long reloadIntervalMs) {
        this.durationUs = durationUs;
        this.positionInFirstPeriodUs = positionInFirstPeriodUs;
        this.defaultPositionUs = defaultPositionUs;
        this.isDynamic = isDynamic;
        this.manifest = manifest;
        this.chunks = chunks;
        this.reloadIntervalMs = reloadIntervalMs;
    }

    /** Stand-in: a window already loaded whole, whose duration is unknown. */
    static SinglePeriodTimeline ofUnknownDuration() {
        return new SinglePeriodTimeline(C.TIME_UNSET, 0, 0, false, null, Collections.<Chunk>emptyList(), 0);
    }

    @Override
    public int getWindowCount() {
        return 1;
    }

    @Override
    public Window getWindow(int windowIndex, Window window) {
        // windowIndex is not checked and only these four fields are set; ExoPlayer requires index
        // 0 and also fills isSeekable, the period indices and the start times, so other fields
        // keep what the passed Window held.
        window.isDynamic = isDynamic;
        window.durationUs = durationUs;
        window.positionInFirstPeriodUs = positionInFirstPeriodUs;
        window.defaultPositionUs = defaultPositionUs;
        return window;
    }
}

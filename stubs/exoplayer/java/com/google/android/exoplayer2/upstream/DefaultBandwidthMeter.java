/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 */
package com.google.android.exoplayer2.upstream;

import android.os.Handler;
import android.os.SystemClock;

/** Reports each completed transfer as a bandwidth sample, on the event handler's thread. */
public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<Object> {

    private final Handler eventHandler;
    private final EventListener eventListener;
    private long startMs;
    private long bytes;

    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public synchronized void onTransferStart(Object source, DataSpec dataSpec) {
        startMs = SystemClock.elapsedRealtime();
        bytes = 0;
    }

    @Override
    public synchronized void onBytesTransferred(Object source, int bytesTransferred) {
        bytes += bytesTransferred;
    }

    @Override
    public synchronized void onTransferEnd(Object source) {
        final int elapsedMs = (int) (SystemClock.elapsedRealtime() - startMs);
        final long sampleBytes = bytes;
        if (elapsedMs > 0 && eventHandler != null && eventListener != null) {
            // The bitrate passed is this transfer's own rate, so 500000 bytes in 1000 ms gives
            // 4000000, while ExoPlayer reports its running estimate over many samples.
            eventHandler.post(() -> eventListener.onBandwidthSample(elapsedMs, sampleBytes,
                    sampleBytes * 8000 / elapsedMs));
        }
    }
}

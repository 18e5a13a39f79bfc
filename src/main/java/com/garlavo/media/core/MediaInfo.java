/*
 * Holds playback statistics: dropped frames, a fullscreen flag, an adaptive-stream flag,
 * bandwidth, total bytes and a per-CDN byte string. They are exposed only through getters, and the
 * fields are package-private, so only code in this package can set them.
 */
package com.garlavo.media.core;

/**
 * Info of the Media instance.
 */

public class MediaInfo {
    /**
     * Dropped video frames.
     */
    int droppedFrames = 0;

    boolean fullscreen = false;

    boolean adaptiveStream = false;
    long bandwidth = 0;
    long totalBytesTransferred = 0;
    String multiCDNBytes;

    public int getDroppedFrames() {
        return droppedFrames;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public boolean isAdaptiveStream() {
        return adaptiveStream;
    }

    public long getBandwidth() {
        return bandwidth;
    }

    public String getMultiCDNBytesString() {
        return multiCDNBytes;
    }

    public long getTotalBytesTransferred() {
        return totalBytesTransferred;
    }

    /**
     * Clears the statistics back to their starting values; fullscreen is left as it was.
     */
    public void reset() {
        droppedFrames = 0;
        adaptiveStream = false;
        bandwidth = 0;
        totalBytesTransferred = 0;
        multiCDNBytes = null;
    }
}

package com.garlavo.media.neuplayer;

import android.support.annotation.Nullable;
import android.view.Surface;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.metadata.Metadata;

import java.util.Vector;

/**
 * Callbacks from the player to the UI for state, errors, tracks, ads and DRM.
 */
public interface NeuEventListener {
    /// Player events
    /**
     *  Provide status of underline media player
     */
    void onPlayerStateChanged(boolean playWhenReady, int playbackState);

    /**
     * Send error from player to UI
     */
    void onPlayerError(String errorMsg);

    /**
     * Send warning from player to UI
     */
    void onPlayerWarning(String warnMsg);

    /// Seek events
    /**
     * Notify the seek time range
     */
    void onSeekRangeChanged(long startPositionMs, long endPositionMs);

    void onSeekProcessed();

    /// Video Events
    /**
     * Notify of the video frame size changed
     */
    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

    /**
     * Notify that the video frame rendered first.
     */
    void onRenderedFirstFrame(Surface surface);

    /**
     * Notify the dropped video frames and the elapsed time
     */
    void onDroppedFrames(int droppedCount, long elapsedMs);

    /// Bandwidth estimate
    /**
     * Notify of the bandwidth estimation
     */
    void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate);

    /// Metadata from Video
    /**
     * Notify of the video stream metadata
     */
    void onMetadata(Metadata metadata);

    /// Channels

    void onVideoTrackChanged(Vector<NeuDataType.TrackFormat> tracks);

    /**
     * Reports the video format now selected.
     */
    void onCurrentVideoTrackChanged(Format videoFormat);

    /**
     * Receives the full list of available audio tracks. The current selection is reported
     * separately.
     */
    void onAudioTrackChanged(Vector<NeuDataType.TrackFormat> tracks);

    void onCurrentAudioTrackChanged(Format audioFormat);

    /**
     * Receives the full list of available text tracks. The current selection is reported
     * separately.
     */
    void onTextTrackChanged(Vector<NeuDataType.TrackFormat> tracks);

    void onCurrentTextTrackChanged(Format textFormat);

    /// Ads

    /**
     * Notify when the user taps on the skippable ad.
     */
    void onADClickStart(String disableUrl, @Nullable final String landingUrl);

    /**
     * Notify when the skippable  Ad ends
     */
    void onADClickEnd();

    /// Digital right management events

    /**
     * Notify when Keys are loaded
     */
    void onDrmKeysLoaded();

    /**
     * Notify when MediaDrm error occurs
     */
    void onDrmSessionManagerError(Exception e);

    /**
     * Notify when Keys are restored
     */
    void onDrmKeysRestored();

    /**
     * Notify when Keys are removed
     */
    void onDrmKeysRemoved();
}

/*
 * Bridges the player's callbacks to a NeuEventListener and to the ad stitcher's tag listener; each
 * forward sits behind its own null check, so events that arrive before the matching setter is
 * called are dropped. The constructor and three setters supply the targets, and the player calls
 * the listener interfaces. Two pieces of state persist across calls. The last reported seek range
 * means an unchanged timeline makes no call. The next untagged media sequence number means reloads
 * of a live playlist don't repeat ad tags. Tracks are reported only once both the track selector's
 * mapped info and the player are available.
 */
package com.garlavo.media.neuplayer;

import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.garlavo.media.neuplayer.adstitcher.ADStitcherInterface;

import java.io.IOException;
import java.util.Vector;

/**
 * Turns the player's events into NeuEventListener calls: states, errors and load warnings, the
 * seek range of the window, the tracks, metadata, the video size, first frame and dropped frames,
 * and the DRM events. It hands the ad tags of the HLS playlist
 * and the ID3 metadata to the ad stitcher, and the stitcher's ad clicks on.
 */
class EventLogger implements Player.EventListener, MetadataOutput, AudioRendererEventListener,
        VideoRendererEventListener, AdaptiveMediaSourceEventListener, ExtractorMediaSource.EventListener,
        DefaultDrmSessionManager.EventListener, ADStitcherInterface.ADClickListener {

    /**
     * Only playlist tags starting with this prefix are collected as ad tags; every other tag
     * except #EXTINF is skipped.
     */
    private static final String AD_TAG_PREFIX = "#EXT-X-CST";

    /**
     * Read in onTracksChanged for the mapped track groups of each renderer.
     */
    private final MappingTrackSelector trackSelector;
    /**
     * Reused on every timeline change rather than allocated each time.
     */
    private final Timeline.Window window = new Timeline.Window();
    /**
     * Needed in onTracksChanged for each renderer's type; until it is set, no tracks are reported.
     */
    private SimpleExoPlayer player;
    /**
     * Target of every forwarded event; while null, events are dropped rather than queued.
     */
    private NeuEventListener neuEventListener;
    /**
     * While null, playlists are not scanned and nextTaggedSequence does not advance, so tags of
     * segments already in the playlist are handed on once the listener is set.
     */
    private ADStitcherInterface.MediaPlaylistUnknownTagListener tagListener;

    /**
     * Last range reported, starting unset so the first real range read from a timeline differs and
     * is sent. The range is stored even when no listener is set, so a listener set later only
     * hears of the next change.
     */
    private long seekStartMs = C.TIME_UNSET;
    private long seekEndMs = C.TIME_UNSET;
    /**
     * Media sequence number of the first segment whose ad tags were not handed on yet, so that a
     * reloaded live playlist hands each segment's tags on once.
     */
    private long nextTaggedSequence;

    /**
     * The selector passed here is the one whose mapped info is read for every track report.
     */
    EventLogger(MappingTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    void setMediaPlaylistUnknownTagListener(ADStitcherInterface.MediaPlaylistUnknownTagListener listener) {
        tagListener = listener;
    }

    void setSimpleExoPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    void setNeuEventListener(NeuEventListener listener) {
        neuEventListener = listener;
    }

    // Player.EventListener

    /**
     * The seek range is the window in the period: [0, duration] for VOD, and for a live window
     * its current start and end, which move as the playlist is reloaded.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        // An empty timeline leaves the range and the ad tags untouched.
        if (timeline.isEmpty()) {
            return;
        }
        // Only the first window is read; a timeline with more windows reports only window 0.
        timeline.getWindow(0, window);
        long start = window.getPositionInFirstPeriodMs();
        // A window with an unset duration gives a zero-width range [start, start].
        long end = window.durationUs == C.TIME_UNSET ? start : start + window.getDurationMs();
        // Example: a 20 s VOD reports (0, 20000) once; later timelines with the same window make
        // no call.
        if (start != seekStartMs || end != seekEndMs) {
            seekStartMs = start;
            seekEndMs = end;
            if (neuEventListener != null) {
                neuEventListener.onSeekRangeChanged(start, end);
            }
        }
        // Ad tags are read only from HLS manifests, and only when a tag listener is set.
        if (manifest instanceof HlsManifest && tagListener != null) {
            onMediaPlaylist(((HlsManifest) manifest).mediaPlaylist);
        }
    }

    /** Hands on the ad tags of each new segment as one batch: those written before its #EXTINF. */
    private void onMediaPlaylist(HlsMediaPlaylist playlist) {
        // The media sequence number of the first segment; it goes up by one at each #EXTINF, so it
        // always names the segment the current batch belongs to.
        long sequence = playlist.mediaSequence;
        Vector<String> batch = new Vector<>();
        for (String tag : playlist.tags) {
            if (tag.startsWith(AD_TAG_PREFIX)) {
                batch.add(tag);
            } else if (tag.startsWith("#EXTINF")) {
                // Example: mediaSequence 10 with tags A, #EXTINF, #EXTINF, B, #EXTINF hands on [A]
                // for 10 and [B] for 12, leaving nextTaggedSequence 13. A reload starting at 11
                // with the same tags skips 11 and 12 and hands on only batches of segments from
                // 13.
                if (!batch.isEmpty() && sequence >= nextTaggedSequence) {
                    tagListener.onGetMediaPlaylistUnknownTag(batch);
                }
                // A fresh Vector rather than clear(), so the batch just handed on is not emptied
                // under the listener.
                batch = new Vector<>();
                sequence++;
            }
        }
        // Tags after the last segment of a live playlist go with the segment that follows them.
        if (!batch.isEmpty() && playlist.hasEndTag && sequence >= nextTaggedSequence) {
            tagListener.onGetMediaPlaylistUnknownTag(batch);
        }
        // Math.max keeps the mark from moving back if a playlist with a lower sequence arrives.
        nextTaggedSequence = Math.max(nextTaggedSequence, sequence);
    }

    /** Reports the tracks of the video, audio and text renderers, and the format each plays. */
    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        // Mapped info is null until tracks are mapped; without the player or a listener there is
        // nothing to report.
        if (info == null || player == null || neuEventListener == null) {
            return;
        }
        // Renderers of other types, such as metadata, still get a list built, but the switch
        // reports nothing for them.
        for (int renderer = 0; renderer < info.length; renderer++) {
            Vector<NeuDataType.TrackFormat> tracks = new Vector<>();
            TrackGroupArray groups = info.getTrackGroups(renderer);
            for (int groupIndex = 0; groupIndex < groups.length; groupIndex++) {
                TrackGroup group = groups.get(groupIndex);
                for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                    // Each entry keeps the renderer, group and track indexes, so a choice from the
                    // list can be mapped back to a track.
                    tracks.add(new NeuDataType.TrackFormat(renderer, groupIndex, trackIndex, group.getFormat(trackIndex)));
                }
            }
            TrackSelection selection = trackSelections.get(renderer);
            // The format the selection currently plays, or null for a renderer with nothing
            // selected.
            Format current = selection == null ? null : selection.getFormat(selection.getSelectedIndex());
            switch (player.getRendererType(renderer)) {
                case C.TRACK_TYPE_VIDEO:
                    // Example: one group of three video tracks gives four entries, an auto-switch
                    // entry followed by (0,0), (0,1) and (0,2). An empty list stays empty, with no
                    // auto entry.
                    if (!tracks.isEmpty()) {
                        tracks.add(0, new NeuDataType.TrackFormat(renderer, NeuC.AUTO_SWITCH_GROUP_INDEX,
                                NeuC.AUTO_SWITCH_TRACK_INDEX, null));
                    }
                    neuEventListener.onVideoTrackChanged(tracks);
                    if (current != null) {
                        neuEventListener.onCurrentVideoTrackChanged(current);
                    }
                    break;
                case C.TRACK_TYPE_AUDIO:
                    neuEventListener.onAudioTrackChanged(tracks);
                    if (current != null) {
                        neuEventListener.onCurrentAudioTrackChanged(current);
                    }
                    break;
                case C.TRACK_TYPE_TEXT:
                    // The leading entry lets text be switched off, and is added only when there
                    // are text tracks. Audio gets no such entry.
                    if (!tracks.isEmpty()) {
                        tracks.add(0, new NeuDataType.TrackFormat(renderer, NeuC.DISABLE_GROUP_INDEX,
                                NeuC.DISABLE_TRACK_INDEX, null));
                    }
                    neuEventListener.onTextTrackChanged(tracks);
                    if (current != null) {
                        neuEventListener.onCurrentTextTrackChanged(current);
                    }
                    break;
            }
        }
    }

    /**
     * The state is one of Player's STATE_ values, passed on unchanged.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (neuEventListener != null) {
            neuEventListener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        if (neuEventListener != null) {
            // Fatal errors are converted to the listener's error form; load failures go to
            // onPlayerWarning instead.
            neuEventListener.onPlayerError(ConvertErrorMessage.FromPlayerError(error));
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // Positions are read from the player when they are needed.
    }

    // Loading, repeat, shuffle and speed are not reported to the UI.

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    /**
     * Forwarded to the listener as is.
     */
    @Override
    public void onSeekProcessed() {
        if (neuEventListener != null) {
            neuEventListener.onSeekProcessed();
        }
    }

    // MetadataOutput

    @Override
    public void onMetadata(Metadata metadata) {
        // Both the UI and the stitcher get the same Metadata object, the UI first.
        if (neuEventListener != null) {
            neuEventListener.onMetadata(metadata);
        }
        if (tagListener != null) {
            tagListener.onMetadata(metadata);
        }
    }

    // AudioRendererEventListener: the audio tracks are reported from onTracksChanged.

    @Override
    public void onAudioEnabled(DecoderCounters counters) {
    }

    @Override
    public void onAudioSessionId(int audioSessionId) {
    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
    }

    @Override
    public void onAudioInputFormatChanged(Format format) {
    }

    @Override
    public void onAudioSinkUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
    }

    @Override
    public void onAudioDisabled(DecoderCounters counters) {
    }

    // VideoRendererEventListener

    @Override
    public void onVideoEnabled(DecoderCounters counters) {
    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
    }

    @Override
    public void onVideoInputFormatChanged(Format format) {
    }

    /**
     * Counts are passed on as the renderer reports them, without being summed here.
     */
    @Override
    public void onDroppedFrames(int count, long elapsedMs) {
        if (neuEventListener != null) {
            neuEventListener.onDroppedFrames(count, elapsedMs);
        }
    }

    /**
     * The rotation and pixel ratio go on unapplied, for the listener to use when laying out the
     * view.
     */
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        if (neuEventListener != null) {
            neuEventListener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {
        if (neuEventListener != null) {
            neuEventListener.onRenderedFirstFrame(surface);
        }
    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {
    }

    // DefaultDrmSessionManager.EventListener

    @Override
    public void onDrmKeysLoaded() {
        // The DRM events are forwarded one to one to the matching listener method.
        if (neuEventListener != null) {
            neuEventListener.onDrmKeysLoaded();
        }
    }

    @Override
    public void onDrmSessionManagerError(Exception e) {
        if (neuEventListener != null) {
            neuEventListener.onDrmSessionManagerError(e);
        }
    }

    @Override
    public void onDrmKeysRestored() {
        if (neuEventListener != null) {
            neuEventListener.onDrmKeysRestored();
        }
    }

    @Override
    public void onDrmKeysRemoved() {
        if (neuEventListener != null) {
            neuEventListener.onDrmKeysRemoved();
        }
    }

    // AdaptiveMediaSourceEventListener, ExtractorMediaSource.EventListener: only failed loads are
    // reported, as warnings.

    @Override
    public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason,
                              Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {
    }

    @Override
    public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason,
                                Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs,
                                long loadDurationMs, long bytesLoaded) {
    }

    @Override
    public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason,
                               Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs,
                               long loadDurationMs, long bytesLoaded) {
    }

    @Override
    public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {
    }

    @Override
    public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData,
                                          long mediaTimeMs) {
    }

    @Override
    public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason,
                            Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs,
                            long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {
        // Each failed load becomes a warning rather than an error, so playback state is left to
        // onPlayerError.
        if (neuEventListener != null) {
            neuEventListener.onPlayerWarning(ConvertErrorMessage.FromLoadError(dataSpec, dataType, trackType, trackFormat,
                    trackSelectionReason, trackSelectionData, mediaStartTimeMs, mediaEndTimeMs, elapsedRealtimeMs,
                    loadDurationMs, bytesLoaded, error, wasCanceled));
        }
    }

    @Override
    public void onLoadError(IOException error) {
        // The extractor source gives only the exception, so the rest is filled in as media of
        // unknown track type, with unset times, zero sizes and not canceled.
        onLoadError(null, C.DATA_TYPE_MEDIA, C.TRACK_TYPE_UNKNOWN, null, 0, null, C.TIME_UNSET, C.TIME_UNSET,
                0, 0, 0, error, false);
    }

    // ADStitcherInterface.ADClickListener

    @Override
    public void onADClickStart(String url, String trackingUrl) {
        // Ad clicks come from the stitcher and go to the listener with both URLs unchanged.
        if (neuEventListener != null) {
            neuEventListener.onADClickStart(url, trackingUrl);
        }
    }

    @Override
    public void onADClickEnd() {
        if (neuEventListener != null) {
            neuEventListener.onADClickEnd();
        }
    }
}

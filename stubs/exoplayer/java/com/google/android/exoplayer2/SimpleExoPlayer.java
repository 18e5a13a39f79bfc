/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls. This player decodes and draws nothing. It loads its source's window
 * (for HLS the media playlist) and then the chunks (segments) ahead of the position, on a loading
 * thread, through the data source factory the source was given; a failed load ends in a source
 * error. It buffers (state 2) until the chunk at the position is loaded, is ready (3) after, moves
 * its position with the clock while it plays, seeks, reloads a live window, ends (4) at the end of
 * a window that has one, and hands the ID3 metadata at the start of a chunk to its metadata
 * outputs when the position reaches it. Once the first window is loaded, the track selector
 * selects the source's tracks (again when a choice of overrides or disabled renderers changes);
 * when the source needs other playlists for them, the window is loaded again and buffering starts
 * again at the position. Every callback comes on the looper it was created on.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.id3.Id3Decoder;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SimpleExoPlayer {

    /** How far ahead of the position chunks are loaded. */
    private static final long BUFFER_AHEAD_MS = 30000;
    /** How often the position is checked while there is media. */
    private static final long TICK_MS = 100;

    private final DefaultTrackSelector trackSelector;
    private final Handler handler;
    private final ExecutorService loader = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ExoPlayer:Loader");
        thread.setDaemon(true);
        return thread;
    });
    private final CopyOnWriteArraySet<Player.EventListener> listeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<MetadataOutput> metadataOutputs = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<TextOutput> textOutputs = new CopyOnWriteArraySet<>();
    private final Id3Decoder id3Decoder = new Id3Decoder();
    private final Timeline.Window window = new Timeline.Window();
    private final Runnable tick = this::tick;
    private final Runnable reselect = this::reselect;

    private float volume = 1f;
    private boolean playWhenReady;
    private int playbackState = Player.STATE_IDLE;
    private TrackSelectionArray trackSelections =
            new TrackSelectionArray(new TrackSelection[DefaultRenderersFactory.RENDERER_TYPES.length]);

    private MediaSource mediaSource;
    private SinglePeriodTimeline timeline;
    /**
     * Bumped by prepare, stop and release: a window or chunk loaded before is dropped; by newly
     * selected playlists: a window loading is dropped.
     */
    private int sourceGeneration;
    /** Bumped also by a seek: a chunk loaded before is dropped. */
    private int bufferGeneration;
    private boolean timelineLoading;
    /** The window loading is that of changed selections: buffering starts again at the position. */
    private boolean reselected;
    private long nextReloadMs;
    /** A window position asked for before the window is known. */
    private long pendingSeekMs = C.TIME_UNSET;

    /** Positions are in the period; the window starts at window.positionInFirstPeriod. */
    private long positionMs;
    private long positionClockMs;
    private long bufferedMs;
    private int nextChunk;
    private boolean chunkLoading;
    private final TreeMap<Long, Metadata> pendingMetadata = new TreeMap<>();

    SimpleExoPlayer(DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        trackSelector.init(() -> {
            handler.removeCallbacks(reselect);
            handler.post(reselect);
        });
    }

    public void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
        // Nothing is drawn.
    }

    public void setAudioDebugListener(AudioRendererEventListener listener) {
        // Nothing is decoded, so there is nothing to report.
    }

    public void setVideoDebugListener(VideoRendererEventListener listener) {
        // Nothing is decoded, so there is nothing to report.
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void addMetadataOutput(MetadataOutput output) {
        metadataOutputs.add(output);
    }

    public void addTextOutput(TextOutput output) {
        textOutputs.add(output);
    }

    public void removeTextOutput(TextOutput output) {
        textOutputs.remove(output);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            syncPosition();
            this.playWhenReady = playWhenReady;
            for (Player.EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, playbackState);
            }
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /**
     * resetState is ignored and the timeline is always dropped, so without a pending seek playback
     * restarts at the window's default position even when resetPosition is false. ExoPlayer keeps
     * the timeline unless resetState is true and keeps the position unless resetPosition is true.
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        if (resetPosition) {
            pendingSeekMs = C.TIME_UNSET;
        }
        this.mediaSource = mediaSource;
        timeline = null;
        reselected = false;
        sourceGeneration++;
        bufferGeneration++;
        chunkLoading = false;
        setState(Player.STATE_BUFFERING);
        loadTimeline();
        scheduleTick();
    }

    public void stop() {
        sourceGeneration++;
        bufferGeneration++;
        timelineLoading = false;
        chunkLoading = false;
        handler.removeCallbacks(tick);
        setState(Player.STATE_IDLE);
    }

    public void release() {
        stop();
        loader.shutdownNow();
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        metadataOutputs.clear();
        textOutputs.clear();
    }

    public void setVolume(float volume) {
        // Only stored here; ExoPlayer also applies it to its audio renderers.
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public long getDuration() {
        return timeline == null ? C.TIME_UNSET : window.getDurationMs();
    }

    public long getCurrentPosition() {
        if (timeline == null) {
            return pendingSeekMs == C.TIME_UNSET ? 0 : pendingSeekMs;
        }
        return Math.max(0, position() - window.getPositionInFirstPeriodMs());
    }

    public long getBufferedPosition() {
        if (timeline == null || window.durationUs == C.TIME_UNSET) {
            return getCurrentPosition();
        }
        return Math.max(0, Math.min(bufferedMs, endMs()) - window.getPositionInFirstPeriodMs());
    }

    public int getBufferedPercentage() {
        long duration = getDuration();
        // A zero duration gives 0 here, where ExoPlayer gives 100.
        return duration == C.TIME_UNSET || duration <= 0 ? 0 : (int) Math.min(100, getBufferedPosition() * 100 / duration);
    }

    public boolean isCurrentWindowDynamic() {
        return timeline != null && window.isDynamic;
    }

    public void seekTo(long windowPositionMs) {
        if (timeline == null) {
            pendingSeekMs = windowPositionMs;
            return;
        }
        long durationMs = window.durationUs == C.TIME_UNSET ? Long.MAX_VALUE : window.getDurationMs();
        positionMs = window.getPositionInFirstPeriodMs() + Math.max(0, Math.min(windowPositionMs, durationMs));
        resetBuffer();
        for (TextOutput output : textOutputs) {
            output.onCues(Collections.<Cue>emptyList());
        }
        for (Player.EventListener listener : listeners) {
            listener.onPositionDiscontinuity(Player.DISCONTINUITY_REASON_SEEK);
        }
        final int generation = sourceGeneration;
        handler.post(() -> {
            if (generation == sourceGeneration) {
                for (Player.EventListener listener : listeners) {
                    listener.onSeekProcessed();
                }
                update();
                scheduleTick();
            }
        });
    }

    public void seekToDefaultPosition() {
        if (timeline == null) {
            pendingSeekMs = C.TIME_UNSET;
        } else {
            seekTo(window.getDefaultPositionMs());
        }
    }

    public TrackSelectionArray getCurrentTrackSelections() {
        return trackSelections;
    }

    public int getRendererType(int index) {
        return DefaultRenderersFactory.RENDERER_TYPES[index];
    }

    private void loadTimeline() {
        final int generation = sourceGeneration;
        final MediaSource source = mediaSource;
        timelineLoading = true;
        loader.execute(() -> {
            try {
                final SinglePeriodTimeline loaded = source.loadTimeline();
                post(generation, () -> onTimelineLoaded(loaded));
            } catch (final IOException | RuntimeException e) {
                post(generation, () -> onSourceError(e));
            }
        });
    }

    private void onTimelineLoaded(SinglePeriodTimeline loaded) {
        boolean first = timeline == null;
        syncPosition();
        timelineLoading = false;
        timeline = loaded;
        loaded.getWindow(0, window);
        nextReloadMs = SystemClock.elapsedRealtime() + loaded.reloadIntervalMs;
        if (first) {
            positionMs = window.getPositionInFirstPeriodMs()
                    + (pendingSeekMs != C.TIME_UNSET ? pendingSeekMs : window.getDefaultPositionMs());
            pendingSeekMs = C.TIME_UNSET;
            resetBuffer();
        } else if (reselected) {
            reselected = false;
            resetBuffer();
        } else {
            // A reloaded live window: loading carries on after the chunks already loaded.
            nextChunk = chunkAfter(bufferedMs);
        }
        for (Player.EventListener listener : listeners) {
            listener.onTimelineChanged(loaded, loaded.manifest);
        }
        if (first) {
            selectTracks();
        }
        update();
    }

    private void reselect() {
        if (timeline != null && playbackState != Player.STATE_IDLE) {
            selectTracks();
        }
    }

    private void selectTracks() {
        TrackGroupArray trackGroups = mediaSource.getTrackGroups();
        trackSelections = trackSelector.selectTracks(DefaultRenderersFactory.RENDERER_TYPES, trackGroups);
        if (mediaSource.selectTracks(trackSelections)) {
            sourceGeneration++;
            reselected = true;
            loadTimeline();
        }
        for (Player.EventListener listener : listeners) {
            listener.onTracksChanged(trackGroups, trackSelections);
        }
    }

    private void loadChunk() {
        final SinglePeriodTimeline.Chunk chunk = timeline.chunks.get(nextChunk);
        final int generation = bufferGeneration;
        final MediaSource source = mediaSource;
        chunkLoading = true;
        loader.execute(() -> {
            try {
                final byte[] data = source.loadChunk(chunk.uri);
                handler.post(() -> {
                    if (generation == bufferGeneration) {
                        onChunkLoaded(chunk, data);
                    }
                });
            } catch (final IOException | RuntimeException e) {
                handler.post(() -> {
                    if (generation == bufferGeneration) {
                        onSourceError(e);
                    }
                });
            }
        });
    }

    private void onChunkLoaded(SinglePeriodTimeline.Chunk chunk, byte[] data) {
        syncPosition();
        chunkLoading = false;
        bufferedMs = chunk.startMs + chunk.durationMs;
        nextChunk = chunkAfter(bufferedMs);
        Metadata metadata = id3Decoder.decode(data);
        if (metadata != null) {
            pendingMetadata.put(chunk.startMs, metadata);
        }
        update();
    }

    private void onSourceError(Exception e) {
        stop();
        ExoPlaybackException error = ExoPlaybackException.createForSource(
                e instanceof IOException ? (IOException) e : new IOException(e));
        for (Player.EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
    }

    /** Starts buffering again at the position: chunks loaded or loading are dropped. */
    private void resetBuffer() {
        bufferGeneration++;
        chunkLoading = false;
        pendingMetadata.clear();
        positionClockMs = SystemClock.elapsedRealtime();
        List<SinglePeriodTimeline.Chunk> chunks = timeline.chunks;
        nextChunk = 0;
        while (nextChunk < chunks.size()
                && chunks.get(nextChunk).startMs + chunks.get(nextChunk).durationMs <= positionMs) {
            nextChunk++;
        }
        bufferedMs = nextChunk < chunks.size() ? chunks.get(nextChunk).startMs : endMs();
    }

    /** The index of the first chunk that does not end before ms (by its middle). */
    private int chunkAfter(long ms) {
        List<SinglePeriodTimeline.Chunk> chunks = timeline.chunks;
        int index = 0;
        while (index < chunks.size() && chunks.get(index).startMs + chunks.get(index).durationMs / 2 < ms) {
            index++;
        }
        return index;
    }

    private void tick() {
        update();
        if (playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_READY) {
            handler.postDelayed(tick, TICK_MS);
        }
    }

    private void scheduleTick() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
    }

    private void update() {
        if (timeline == null || playbackState == Player.STATE_IDLE) {
            return;
        }
        syncPosition();
        while (!pendingMetadata.isEmpty() && pendingMetadata.firstKey() <= positionMs) {
            Metadata metadata = pendingMetadata.pollFirstEntry().getValue();
            for (MetadataOutput output : metadataOutputs) {
                output.onMetadata(metadata);
            }
        }
        boolean ended = !window.isDynamic && !chunkLoading && nextChunk >= timeline.chunks.size()
                && positionMs >= endMs();
        setState(ended ? Player.STATE_ENDED : positionMs < bufferedMs ? Player.STATE_READY : Player.STATE_BUFFERING);
        if (!chunkLoading && nextChunk < timeline.chunks.size() && bufferedMs - positionMs < BUFFER_AHEAD_MS) {
            loadChunk();
        }
        if (window.isDynamic && !timelineLoading && SystemClock.elapsedRealtime() >= nextReloadMs) {
            loadTimeline();
        }
    }

    private void setState(int state) {
        if (playbackState != state) {
            syncPosition();
            playbackState = state;
            for (Player.EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        }
    }

    /** The position now: it moves with the clock while ready and playing, up to what is loaded. */
    private long position() {
        if (!playWhenReady || playbackState != Player.STATE_READY) {
            return positionMs;
        }
        return Math.max(positionMs, Math.min(positionMs + SystemClock.elapsedRealtime() - positionClockMs, bufferedMs));
    }

    private void syncPosition() {
        positionMs = position();
        positionClockMs = SystemClock.elapsedRealtime();
    }

    private long endMs() {
        return window.durationUs == C.TIME_UNSET ? Long.MAX_VALUE
                : window.getPositionInFirstPeriodMs() + window.getDurationMs();
    }

    private void post(final int generation, final Runnable runnable) {
        handler.post(() -> {
            if (generation == sourceGeneration) {
                runnable.run();
            }
        });
    }
}

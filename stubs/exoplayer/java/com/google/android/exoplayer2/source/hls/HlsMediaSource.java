/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 * The window is the media playlist (of the first variant, for a master playlist): its duration is
 * the sum of its #EXTINF durations, and without #EXT-X-ENDLIST it is a live window, reloaded by
 * the player, whose start in the period moves as segments leave it.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class HlsMediaSource extends BaseMediaSource {

    private final AdaptiveMediaSourceEventListener eventListener;
    private Uri playlistUri;
    private HlsMediaPlaylist previous;
    private long windowStartUs;

    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler,
                          AdaptiveMediaSourceEventListener eventListener) {
        super(manifestUri, dataSourceFactory, eventHandler);
        this.eventListener = eventListener;
        playlistUri = manifestUri;
    }

    @Override
    public SinglePeriodTimeline loadTimeline() throws IOException {
        String text = loadPlaylist(playlistUri);
        String variant = firstVariant(text);
        if (variant != null) {
            playlistUri = resolve(playlistUri, variant);
            text = loadPlaylist(playlistUri);
        }
        HlsMediaPlaylist playlist = parseMediaPlaylist(playlistUri, text);
        if (previous != null) {
            // Segments that left the live window move its start on by their durations.
            for (int sequence = previous.mediaSequence; sequence < playlist.mediaSequence; sequence++) {
                int index = sequence - previous.mediaSequence;
                windowStartUs += index < previous.segments.size()
                        ? previous.segments.get(index).durationUs : playlist.targetDurationUs;
            }
        }
        previous = playlist;

        List<SinglePeriodTimeline.Chunk> chunks = new ArrayList<>();
        long durationUs = 0;
        long defaultPositionUs = 0;
        int size = playlist.segments.size();
        for (int i = 0; i < size; i++) {
            HlsMediaPlaylist.Segment segment = playlist.segments.get(i);
            if (!playlist.hasEndTag && i == Math.max(0, size - 3)) {
                // A live window starts three segments before its end.
                defaultPositionUs = durationUs;
            }
            chunks.add(new SinglePeriodTimeline.Chunk(segment.uri, (windowStartUs + durationUs) / 1000,
                    segment.durationUs / 1000));
            durationUs += segment.durationUs;
        }
        return new SinglePeriodTimeline(durationUs, windowStartUs, defaultPositionUs, !playlist.hasEndTag,
                new HlsManifest(playlist), chunks, playlist.targetDurationUs / 1000);
    }

    private String loadPlaylist(Uri uri) throws IOException {
        String text = new String(load(uri, C.DATA_TYPE_MANIFEST, Integer.MAX_VALUE), StandardCharsets.UTF_8);
        if (!text.startsWith("#EXTM3U")) {
            throw new IOException("Input does not start with the #EXTM3U header: " + uri);
        }
        return text;
    }

    private static String firstVariant(String text) {
        boolean streamInf = false;
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                streamInf = true;
            } else if (streamInf && !line.isEmpty() && !line.startsWith("#")) {
                return line;
            }
        }
        return null;
    }

    private static HlsMediaPlaylist parseMediaPlaylist(Uri baseUri, String text) {
        int mediaSequence = 0;
        long targetDurationUs = 0;
        boolean hasEndTag = false;
        long segmentDurationUs = 0;
        List<String> tags = new ArrayList<>();
        List<HlsMediaPlaylist.Segment> segments = new ArrayList<>();
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.startsWith("#EXT")) {
                tags.add(line);
                if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                    targetDurationUs = Long.parseLong(value(line)) * 1000000;
                } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    mediaSequence = Integer.parseInt(value(line));
                } else if (line.startsWith("#EXTINF:")) {
                    String duration = value(line);
                    int comma = duration.indexOf(',');
                    segmentDurationUs = (long) (Double.parseDouble(comma < 0 ? duration : duration.substring(0, comma)) * 1000000);
                } else if (line.equals("#EXT-X-ENDLIST")) {
                    hasEndTag = true;
                }
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                segments.add(new HlsMediaPlaylist.Segment(resolve(baseUri, line), segmentDurationUs));
                segmentDurationUs = 0;
            }
        }
        return new HlsMediaPlaylist(mediaSequence, targetDurationUs, hasEndTag, tags, segments);
    }

    private static String value(String tag) {
        return tag.substring(tag.indexOf(':') + 1).trim();
    }

    private static Uri resolve(Uri base, String reference) {
        return Uri.parse(java.net.URI.create(base.toString()).resolve(reference).toString());
    }

    @Override
    protected void onLoadError(DataSpec dataSpec, int dataType, long loadDurationMs, long bytesLoaded, IOException error) {
        if (eventListener != null) {
            eventListener.onLoadError(dataSpec, dataType,
                    dataType == C.DATA_TYPE_MANIFEST ? C.TRACK_TYPE_UNKNOWN : C.TRACK_TYPE_DEFAULT, null, 0, null,
                    C.TIME_UNSET, C.TIME_UNSET, SystemClock.elapsedRealtime(), loadDurationMs, bytesLoaded, error, false);
        }
    }
}

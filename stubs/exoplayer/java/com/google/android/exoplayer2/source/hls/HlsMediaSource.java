/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 * A master playlist's variants are a video track group (a format per variant: its BANDWIDTH and
 * RESOLUTION) and its AUDIO renditions an audio group (LANGUAGE, NAME); a media playlist alone has
 * no track groups. The window is the media playlist of the selected variant (the first until the
 * player selects): its duration is the sum of its #EXTINF durations, and without #EXT-X-ENDLIST it
 * is a live window, reloaded by the player, whose start in the period moves as segments leave it.
 * The selected rendition's playlist (the first until the player selects) is loaded with it, and
 * a chunk loads the rendition's segment of the same media sequence number after its own.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsMediaSource extends BaseMediaSource {

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private final AdaptiveMediaSourceEventListener eventListener;
    /** The playlist of each variant's and each rendition's format. */
    private final Map<Format, Uri> variants = new HashMap<>();
    private final Map<Format, Uri> renditions = new HashMap<>();
    private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
    private volatile Uri playlistUri;
    private volatile Uri renditionUri;
    /** The rendition's segment for each segment of the window (loading thread only). */
    private Map<Uri, Uri> renditionSegments = Collections.emptyMap();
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
        Uri playlistUri = this.playlistUri;
        String text = loadPlaylist(playlistUri);
        if (text.contains("#EXT-X-STREAM-INF")) {
            readMasterPlaylist(playlistUri, text);
            playlistUri = this.playlistUri;
            text = loadPlaylist(playlistUri);
        }
        HlsMediaPlaylist playlist = parseMediaPlaylist(playlistUri, text);
        Uri renditionUri = this.renditionUri;
        Map<Uri, Uri> segments = new HashMap<>();
        if (renditionUri != null) {
            HlsMediaPlaylist rendition = parseMediaPlaylist(renditionUri, loadPlaylist(renditionUri));
            for (int i = 0; i < playlist.segments.size(); i++) {
                int index = playlist.mediaSequence + i - rendition.mediaSequence;
                if (index >= 0 && index < rendition.segments.size()) {
                    segments.put(playlist.segments.get(i).uri, rendition.segments.get(index).uri);
                }
            }
        }
        renditionSegments = segments;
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

    @Override
    public byte[] loadChunk(Uri chunk) throws IOException {
        byte[] data = super.loadChunk(chunk);
        Uri renditionSegment = renditionSegments.get(chunk);
        if (renditionSegment != null) {
            super.loadChunk(renditionSegment);
        }
        return data;
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return trackGroups;
    }

    /** The playlists of the selected variant and rendition (none for a disabled audio renderer). */
    @Override
    public boolean selectTracks(TrackSelectionArray selections) {
        Uri variant = playlistUri;
        Uri rendition = null;
        for (int i = 0; i < selections.length; i++) {
            TrackSelection selection = selections.get(i);
            Format format = selection == null ? null : selection.getFormat(selection.getSelectedIndex());
            if (variants.containsKey(format)) {
                variant = variants.get(format);
            } else if (renditions.containsKey(format)) {
                rendition = renditions.get(format);
            }
        }
        boolean changed = !variant.equals(playlistUri) || !Objects.equals(rendition, renditionUri);
        playlistUri = variant;
        renditionUri = rendition;
        return changed;
    }

    private void readMasterPlaylist(Uri masterUri, String text) {
        List<Format> video = new ArrayList<>();
        List<Format> audio = new ArrayList<>();
        Map<String, String> streamInf = null;
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                streamInf = attributes(line);
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> media = attributes(line);
                if ("AUDIO".equals(media.get("TYPE"))) {
                    Format format = new Format(media.get("NAME"), "audio/mp4a-latm", -1, -1, -1, media.get("LANGUAGE"));
                    audio.add(format);
                    renditions.put(format, media.containsKey("URI") ? resolve(masterUri, media.get("URI")) : null);
                }
            } else if (streamInf != null && !line.isEmpty() && !line.startsWith("#")) {
                String[] size = streamInf.containsKey("RESOLUTION") ? streamInf.get("RESOLUTION").split("x") : new String[]{"-1", "-1"};
                // A variant without BANDWIDTH makes parseInt throw a NumberFormatException, which
                // is not an IOException; ExoPlayer's parser throws a ParserException, an
                // IOException, in that case.
                Format format = new Format(String.valueOf(video.size()), "video/mp2t", Integer.parseInt(streamInf.get("BANDWIDTH")),
                        Integer.parseInt(size[0]), Integer.parseInt(size[1]), null);
                video.add(format);
                variants.put(format, resolve(masterUri, line));
                streamInf = null;
            }
        }
        TrackGroup videoGroup = new TrackGroup(video.toArray(new Format[0]));
        trackGroups = audio.isEmpty() ? new TrackGroupArray(videoGroup)
                : new TrackGroupArray(videoGroup, new TrackGroup(audio.toArray(new Format[0])));
        playlistUri = variants.get(video.get(0));
        renditionUri = audio.isEmpty() ? null : renditions.get(audio.get(0));
    }

    /** The attributes of a tag, quotes taken off. */
    private static Map<String, String> attributes(String tag) {
        Map<String, String> attributes = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(tag.substring(tag.indexOf(':') + 1));
        while (m.find()) {
            attributes.put(m.group(1), m.group(2).replace("\"", ""));
        }
        return attributes;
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
                // Each URI line becomes one whole segment: #EXT-X-BYTERANGE, #EXT-X-KEY and
                // #EXT-X-DISCONTINUITY are only kept as tags, where ExoPlayer loads the byte
                // range, decrypts with the key and tracks discontinuities.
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
            // Chunk failures, the rendition's included, come as TRACK_TYPE_DEFAULT with no format
            // and unset media times; ExoPlayer passes the chunk's format and times, and reports
            // audio rendition chunks as TRACK_TYPE_AUDIO.
            eventListener.onLoadError(dataSpec, dataType,
                    dataType == C.DATA_TYPE_MANIFEST ? C.TRACK_TYPE_UNKNOWN : C.TRACK_TYPE_DEFAULT, null, 0, null,
                    C.TIME_UNSET, C.TIME_UNSET, SystemClock.elapsedRealtime(), loadDurationMs, bytesLoaded, error, false);
        }
    }
}

/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 */
package com.google.android.exoplayer2.source.hls.playlist;

import android.net.Uri;

import java.util.List;

/** An HLS media playlist. */
public final class HlsMediaPlaylist {

    /** A segment: its URI resolved against the playlist's, and its duration. */
    public static final class Segment {
        /**
         * Unlike ExoPlayer, whose segment holds a url string that may be relative to the playlist,
         * this stub holds the resolved Uri.
         */
        public final Uri uri;
        public final long durationUs;

        public Segment(Uri uri, long durationUs) {
            this.uri = uri;
            this.durationUs = durationUs;
        }
    }

    public final int mediaSequence;
    public final long targetDurationUs;
    public final boolean hasEndTag;
    /** Every tag line of the playlist, in order. */
    public final List<String> tags;
    public final List<Segment> segments;

    public HlsMediaPlaylist(int mediaSequence, long targetDurationUs, boolean hasEndTag, List<String> tags,
                            List<Segment> segments) {
        this.mediaSequence = mediaSequence;
        this.targetDurationUs = targetDurationUs;
        this.hasEndTag = hasEndTag;
        this.tags = tags;
        this.segments = segments;
    }
}

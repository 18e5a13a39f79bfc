/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 */
package com.google.android.exoplayer2;

/** The format of a track. */
public final class Format {

    public final String id;
    public final String sampleMimeType;
    public final int bitrate;
    public final int width;
    public final int height;
    public final String language;

    public Format(String id, String sampleMimeType, int bitrate, int width, int height, String language) {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.language = language;
    }

    @Override
    public String toString() {
        // ExoPlayer's string also gives the container type, frame rate, channel count and sample
        // rate.
        return "Format(" + id + ", " + sampleMimeType + ", " + bitrate + ", " + language + ", ["
                + width + ", " + height + "])";
    }
}

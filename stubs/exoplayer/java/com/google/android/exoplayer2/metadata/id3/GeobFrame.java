/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 */
package com.google.android.exoplayer2.metadata.id3;

import com.google.android.exoplayer2.metadata.Metadata;

/** An ID3 GEOB (general encapsulated object) frame. */
public final class GeobFrame implements Metadata.Entry {

    public final String mimeType;
    public final String filename;
    public final String description;
    public final byte[] data;

    public GeobFrame(String mimeType, String filename, String description, byte[] data) {
        this.mimeType = mimeType;
        this.filename = filename;
        this.description = description;
        this.data = data;
    }
}

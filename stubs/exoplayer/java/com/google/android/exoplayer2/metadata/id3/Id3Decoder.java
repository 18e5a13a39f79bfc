/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 * It reads the GEOB frames of an ID3v2.3/2.4 tag at the start of a segment; other frames are
 * skipped.
 */
package com.google.android.exoplayer2.metadata.id3;

import com.google.android.exoplayer2.metadata.Metadata;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Id3Decoder {

    private static final Charset[] CHARSETS = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
            StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};

    /** The metadata of the tag at the start of data, or null when it starts with no ID3 tag. */
    public Metadata decode(byte[] data) {
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return null;
        }
        // Only the version byte is read: a v2.2 tag is framed as if it were v2.3, and the header's
        // unsynchronisation and extended-header flags are ignored, where ExoPlayer's decoder
        // handles all of these.
        int version = data[3];
        int end = Math.min(data.length, 10 + syncSafe(data, 6));
        List<GeobFrame> frames = new ArrayList<>();
        for (int pos = 10; pos + 10 <= end && data[pos] != 0; ) {
            String id = new String(data, pos, 4, StandardCharsets.ISO_8859_1);
            int size = version >= 4 ? syncSafe(data, pos + 4) : int32(data, pos + 4);
            int body = pos + 10;
            pos = body + size;
            if (pos > end) {
                break;
            }
            if ("GEOB".equals(id) && size > 0) {
                frames.add(decodeGeob(data, body, pos));
            }
        }
        // Returns null also when the tag holds no GEOB frame, where ExoPlayer returns a Metadata
        // of every frame it decoded, which may be empty.
        return frames.isEmpty() ? null : new Metadata(frames);
    }

    private static GeobFrame decodeGeob(byte[] data, int from, int to) {
        int encoding = data[from];
        Charset charset = encoding >= 0 && encoding < CHARSETS.length ? CHARSETS[encoding] : StandardCharsets.ISO_8859_1;
        int width = encoding == 1 || encoding == 2 ? 2 : 1;
        int mimeEnd = terminator(data, from + 1, to, 1);
        int nameEnd = terminator(data, mimeEnd + 1, to, width);
        int descriptionEnd = terminator(data, nameEnd + width, to, width);
        int dataStart = Math.min(descriptionEnd + width, to);
        return new GeobFrame(new String(data, from + 1, mimeEnd - from - 1, StandardCharsets.ISO_8859_1),
                new String(data, mimeEnd + 1, nameEnd - mimeEnd - 1, charset),
                new String(data, nameEnd + width, descriptionEnd - nameEnd - width, charset),
                Arrays.copyOfRange(data, dataStart, to));
    }

    private static int terminator(byte[] data, int from, int to, int width) {
        for (int i = from; i + width <= to; i += width) {
            if (data[i] == 0 && (width == 1 || data[i + 1] == 0)) {
                return i;
            }
        }
        return to;
    }

    private static int syncSafe(byte[] data, int pos) {
        return (data[pos] & 0x7f) << 21 | (data[pos + 1] & 0x7f) << 14 | (data[pos + 2] & 0x7f) << 7 | (data[pos + 3] & 0x7f);
    }

    private static int int32(byte[] data, int pos) {
        return (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff);
    }
}

/*
 * Describes a subtitle or caption track by id and language, built from explicit values or copied
 * from a Format. It keeps the Format so that it can later tell closed captions apart.
 */
package com.garlavo.media.core.model;

import android.text.TextUtils;

import com.google.android.exoplayer2.Format;

public class TextTrack extends BaseTrack {

    public final String id;
    public final String language;

    public TextTrack(int rendererIndex, int groupIndex, int trackIndex, String id, String language) {
        super(rendererIndex, groupIndex, trackIndex, null);
        this.id = id;
        this.language = language;
    }

    public TextTrack(int rendererIndex, int groupIndex, int trackIndex, Format format) {
        super(rendererIndex, groupIndex, trackIndex, format);
        if (format != null) {
            id = format.id;
            language = format.language;
        } else {
            id = null;
            language = null;
        }
    }

    /**
     * Closed captions are recognized only by a CEA-608 or CEA-708 sample MIME type. A track built
     * without a Format, such as the off track from TracksHelper, returns false.
     */
    public boolean isClosedCaption() {
        return format != null && (TextUtils.equals(format.sampleMimeType, "application/cea-608") || TextUtils.equals(format.sampleMimeType, "application/cea-708"));
    }
}

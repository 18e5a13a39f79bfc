/*
 * Describes one selectable video quality by id, bitrate, width and height, along with the indices
 * that BaseTrack packs into its identifier. The Format constructor copies these values from the
 * format. With a null format, as TracksHelper uses for the auto entry, id is null and each number
 * is -1.
 */
package com.garlavo.media.core.model;

import com.google.android.exoplayer2.Format;

public class QualityLevel extends BaseTrack {

    public final String id;
    public final int bitrate;
    public final int width;
    public final int height;

    public QualityLevel(int rendererIndex, int groupIndex, int trackIndex, String id, int bitrate, int width, int height) {
        super(rendererIndex, groupIndex, trackIndex, null);
        this.id = id;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
    }

    public QualityLevel(int rendererIndex, int groupIndex, int trackIndex, Format format) {
        super(rendererIndex, groupIndex, trackIndex, format);
        if (format != null) {
            id = format.id;
            bitrate = format.bitrate;
            width = format.width;
            height = format.height;
        } else {
            id = null;
            bitrate = -1;
            width = -1;
            height = -1;
        }
    }
}

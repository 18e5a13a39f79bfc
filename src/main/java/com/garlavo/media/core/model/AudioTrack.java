/*
 * Holds an audio track's id and language together with the renderer, group and track indices that
 * BaseTrack packs into its identifier. The values are passed in directly or copied from a Format,
 * and a null Format leaves both of them null.
 */
package com.garlavo.media.core.model;

import com.google.android.exoplayer2.Format;

public class AudioTrack extends BaseTrack {

    public final String id;
    public final String language;

    public AudioTrack(int rendererIndex, int groupIndex, int trackIndex, String id, String language) {
        super(rendererIndex, groupIndex, trackIndex, null);
        this.id = id;
        this.language = language;
    }

    public AudioTrack(int rendererIndex, int groupIndex, int trackIndex, Format format) {
        super(rendererIndex, groupIndex, trackIndex, format);
        if (format != null) {
            id = format.id;
            language = format.language;
        } else {
            id = null;
            language = null;
        }
    }
}

package com.garlavo.media.core.model;

import com.google.android.exoplayer2.Format;

/**
 * Common base for tracks, addressed by renderer, group and track index and packed into one
 * identifier.
 */
public class BaseTrack {

    /**
     * These masks match the identifier built for the sentinel indices 0x400 and 0x800. For
     * example, group 0x400 shifted left by 12 gives 4194304, and track 0x400 adds 1024.
     */
    private static final int TRACK_AUTO_SWITCH_GROUP_INDEX = 4194304;
    private static final int TRACK_AUTO_SWITCH_TRACK_INDEX = 1024;
    private static final int TRACK_DISABLE_GROUP_INDEX = 8388608;
    private static final int TRACK_DISABLE_TRACK_INDEX = 2048;

    public final int identifier;
    int rendererIndex = -1;
    int groupIndex = -1;
    int trackIndex = -1;
    Format format;

    BaseTrack(int rendererIndex, int groupIndex, int trackIndex, Format format) {
        this.identifier = createIdentifier(rendererIndex, groupIndex, trackIndex);
        this.rendererIndex = rendererIndex;
        this.groupIndex = groupIndex;
        this.trackIndex = trackIndex;
        this.format = format;
    }

    /**
     * True only when both disable bits are set, as for the track from
     * TracksHelper.createOffTextTrack.
     */
    public boolean isDisable() {
        return (identifier & TRACK_DISABLE_GROUP_INDEX) == TRACK_DISABLE_GROUP_INDEX && (identifier & TRACK_DISABLE_TRACK_INDEX) == TRACK_DISABLE_TRACK_INDEX;
    }

    /**
     * True only when both auto bits are set, as for the level from
     * TracksHelper.createAutoQualityLevel.
     */
    public boolean isAuto() {
        return (identifier & TRACK_AUTO_SWITCH_GROUP_INDEX) == TRACK_AUTO_SWITCH_GROUP_INDEX && (identifier & TRACK_AUTO_SWITCH_TRACK_INDEX) == TRACK_AUTO_SWITCH_TRACK_INDEX;
    }

    /**
     * Packs the indices as renderer << 24 | group << 12 | track. For example, renderer 1, group 2,
     * track 3 gives 16777216 | 8192 | 3 = 16785411.
     */
    static int createIdentifier(int rendererIndex, int groupIndex, int trackIndex) {
        return (rendererIndex << 24) | (groupIndex << 12) | trackIndex;
    }
}

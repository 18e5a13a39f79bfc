/*
 * Builds sentinel tracks and exposes a track's package-private indices to outside code.
 */
package com.garlavo.media.core.model;

public class TracksHelper {

    public static int[] getIndex(BaseTrack track) {
        return new int[]{track.rendererIndex, track.groupIndex, track.trackIndex};
    }

    public static QualityLevel createAutoQualityLevel(int rendererIndex) {
        // With group and track 0x400, isAuto on the result returns true.
        return new QualityLevel(rendererIndex, 0x400, 0x400, null);
    }

    public static TextTrack createOffTextTrack(int rendererIndex) {
        // 0x800 sets the bits that isDisable tests.
        return new TextTrack(rendererIndex, 0x800, 0x800, null);
    }
}

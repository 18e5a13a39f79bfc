/*
 * Wraps a track's renderer, group and track indices with its Format so the track can be displayed.
 * toString turns the NeuC index pairs 1024/1024 and 2048/2048 into "Auto" and "Disabled", and
 * passes every other track to NeuUtil.buildTrackName.
 */
package com.garlavo.media.neuplayer;

import com.google.android.exoplayer2.Format;

public class NeuDataType {

    public static class TrackFormat {
        public int rendererIndex = -1;
        public int groupIndex = -1;
        public int trackIndex = -1;
        public Format format = null;

        public TrackFormat(int rendererIndex, int groupIndex, int trackIndex, Format format) {
            this.rendererIndex = rendererIndex;
            this.groupIndex = groupIndex;
            this.trackIndex = trackIndex;
            this.format = format;
        }

        public String toString() {
            // Both indices must match. A group of 1024 with any other track index falls through to
            // the name builder.
            if(this.groupIndex == NeuC.AUTO_SWITCH_GROUP_INDEX
                    && this.trackIndex == NeuC.AUTO_SWITCH_TRACK_INDEX) {
                return "Auto";
            }
            if(this.groupIndex == NeuC.DISABLE_GROUP_INDEX
                    && this.trackIndex == NeuC.DISABLE_TRACK_INDEX) {
                return "Disabled";
            }

            return NeuUtil.buildTrackName(format);
        }
    }
}

/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

/** A selection of several tracks of a group, switched by bandwidth; it plays the first. */
public final class AdaptiveTrackSelection implements TrackSelection {

    public static final class Factory implements TrackSelection.Factory {

        private final BandwidthMeter bandwidthMeter;

        public Factory(BandwidthMeter bandwidthMeter) {
            this.bandwidthMeter = bandwidthMeter;
        }
    }

    private final TrackGroup group;
    private final int[] tracks;

    public AdaptiveTrackSelection(TrackGroup group, int... tracks) {
        this.group = group;
        this.tracks = tracks;
    }

    @Override
    public int getSelectedIndex() {
        // This stub always returns the first track, while ExoPlayer's adaptive selection picks the
        // index from the bandwidth estimate and switches as that changes.
        return 0;
    }

    @Override
    public Format getFormat(int index) {
        return group.getFormat(tracks[index]);
    }
}

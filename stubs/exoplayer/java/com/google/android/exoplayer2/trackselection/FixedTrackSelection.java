/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

/** A selection of one track. */
public final class FixedTrackSelection implements TrackSelection {

    public static final class Factory implements TrackSelection.Factory {
    }

    private final Format format;

    public FixedTrackSelection(TrackGroup group, int track) {
        format = group.getFormat(track);
    }

    @Override
    public int getSelectedIndex() {
        return 0;
    }

    @Override
    public Format getFormat(int index) {
        return format;
    }
}

/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 */
package com.google.android.exoplayer2.trackselection;

/** The selection of each renderer, null where a renderer plays nothing. */
public final class TrackSelectionArray {

    public final int length;
    private final TrackSelection[] trackSelections;

    public TrackSelectionArray(TrackSelection... trackSelections) {
        this.trackSelections = trackSelections;
        this.length = trackSelections.length;
    }

    public TrackSelection get(int index) {
        return trackSelections[index];
    }
}

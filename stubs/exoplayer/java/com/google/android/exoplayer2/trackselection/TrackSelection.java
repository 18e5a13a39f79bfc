/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;

/** The tracks of one group that a renderer plays, and the one it plays now. */
public interface TrackSelection {

    /** Makes the selections of one kind (adaptive or fixed). */
    interface Factory {
    }

    int getSelectedIndex();

    Format getFormat(int index);
}

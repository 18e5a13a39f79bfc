/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 */
package com.google.android.exoplayer2.text;

import java.util.List;

public interface TextOutput {

    /** The cues now showing; an empty list clears them. */
    void onCues(List<Cue> cues);
}

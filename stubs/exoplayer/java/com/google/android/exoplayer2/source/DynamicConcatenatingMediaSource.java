/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 * It only collects its sources: this stand-in does not play a concatenation.
 */
package com.google.android.exoplayer2.source;

import java.util.ArrayList;
import java.util.List;

public final class DynamicConcatenatingMediaSource {

    private final List<MediaSource> mediaSources = new ArrayList<>();

    public synchronized void addMediaSource(MediaSource mediaSource) {
        // Accepts null and duplicates; ExoPlayer's rejects both.
        mediaSources.add(mediaSource);
    }
}

/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 * A source here loads its window (a playlist, or a file) and the chunks of that window through
 * the data source factory it is given; nothing is extracted or decoded.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;

/**
 * ExoPlayer's prepareSource, createPeriod, releasePeriod and releaseSource are not declared here.
 */
public interface MediaSource {

    /** Stand-in: loads the window, on the player's loading thread. */
    SinglePeriodTimeline loadTimeline() throws IOException;

    /** Stand-in: loads one chunk of the window, on the player's loading thread. */
    byte[] loadChunk(Uri uri) throws IOException;

    /** Stand-in: the track groups the loaded window's source lists (none when it lists none). */
    TrackGroupArray getTrackGroups();

    /** Stand-in: the player's selections; whether the window is to be loaded again to play them. */
    boolean selectTracks(TrackSelectionArray selections);
}

/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 */
package com.google.android.exoplayer2;

/** The playback speed and pitch, passed to the player's listeners. */
public final class PlaybackParameters {
}

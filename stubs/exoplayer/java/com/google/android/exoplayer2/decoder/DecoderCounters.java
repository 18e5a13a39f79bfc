/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 */
package com.google.android.exoplayer2.decoder;

/** A renderer's decoder counts, passed to the audio and video listeners. */
public final class DecoderCounters {
}

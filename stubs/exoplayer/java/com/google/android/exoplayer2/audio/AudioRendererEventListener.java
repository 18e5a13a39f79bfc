/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 * Nothing is decoded, so there are no audio renderer events to report.
 */
package com.google.android.exoplayer2.audio;

public interface AudioRendererEventListener {
}

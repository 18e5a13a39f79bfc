/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 * Nothing is decoded or drawn, so there are no video renderer events to report.
 */
package com.google.android.exoplayer2.video;

public interface VideoRendererEventListener {
}

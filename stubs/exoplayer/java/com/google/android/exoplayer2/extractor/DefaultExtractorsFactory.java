/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 * Nothing is extracted: a progressive file is only loaded.
 */
package com.google.android.exoplayer2.extractor;

/**
 * ExoPlayer's class implements ExtractorsFactory and creates an extractor per container format;
 * this one implements nothing.
 */
public final class DefaultExtractorsFactory {
}

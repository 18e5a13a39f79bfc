/*
 * Single-method callback that receives ExoPlayer Metadata objects through onMetadata.
 */
package com.garlavo.media.core;

import com.google.android.exoplayer2.metadata.Metadata;

public interface MetadataUpdateListener {
    void onMetadata(Metadata data);
}

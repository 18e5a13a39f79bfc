/*
 * Declares callback contracts for ad clicks, whose start gets a URL and an optional tracking
 * string, and for unknown media-playlist tags and ExoPlayer Metadata.
 */
package com.garlavo.media.neuplayer.adstitcher;

import android.support.annotation.Nullable;

import com.google.android.exoplayer2.metadata.Metadata;

import java.util.Vector;

public interface ADStitcherInterface {
    interface ADClickListener {
        void onADClickStart(String url, @Nullable String trackingUrl);

        void onADClickEnd();
    }

    interface MediaPlaylistUnknownTagListener {
        void onGetMediaPlaylistUnknownTag(Vector<String> unknownTags);

        void onMetadata(Metadata metadata);
    }
}

/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 * It parses no DASH manifest and reads no protection data from one.
 */
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class DashUtil {

    private DashUtil() {}

    public static DashManifest loadManifest(DataSource dataSource, Uri uri) throws IOException {
        // Both methods always throw, where ExoPlayer's return the parsed manifest and the period's
        // DrmInitData.
        throw new IOException("DASH manifests are not parsed by the ExoPlayer stand-in: " + uri);
    }

    public static DrmInitData loadDrmInitData(DataSource dataSource, Period period) throws IOException {
        throw new IOException("DASH manifests are not parsed by the ExoPlayer stand-in");
    }
}

/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls. This stand-in plays no protected content: FrameworkMediaDrm.newInstance
 * refuses every scheme, so no session manager or license helper is ever built.
 */
package com.google.android.exoplayer2.drm;

import android.util.Pair;

import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.util.HashMap;
import java.util.UUID;

public final class OfflineLicenseHelper<T> {

    private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    private OfflineLicenseHelper(FrameworkMediaDrm mediaDrm) {
    }

    public static OfflineLicenseHelper<FrameworkMediaCrypto> newWidevineInstance(String defaultLicenseUrl,
            boolean forceDefaultLicenseUrl, HttpDataSource.Factory httpDataSourceFactory,
            HashMap<String, String> optionalKeyRequestParameters) throws UnsupportedDrmException {
        return new OfflineLicenseHelper<>(FrameworkMediaDrm.newInstance(WIDEVINE_UUID));
    }

    /**
     * Always throws here; ExoPlayer fetches an offline license and returns its key set ID.
     */
    public byte[] downloadLicense(DrmInitData drmInitData) throws UnsupportedDrmException {
        throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
    }

    /**
     * ExoPlayer returns the license and playback seconds left.
     */
    public Pair<Long, Long> getLicenseDurationRemainingSec(byte[] offlineLicenseKeySetId)
            throws UnsupportedDrmException {
        throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
    }
}

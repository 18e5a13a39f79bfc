/*
 * Downloads and checks offline Widevine licenses for a DASH stream using ExoPlayer's
 * OfflineLicenseHelper. The constructor fixes the manifest and license server URIs. Each public
 * call builds a new helper from the current user agent and key request properties, so set those
 * first. downloadLicense fetches the manifest, reads the DRM init data and returns the key set id
 * that getLicenseDurationRemainingSec later takes.
 */
package com.garlavo.media.neuplayer;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.HashMap;
import java.util.Map;

public class NeuOfflineLicenseHelper {

    private static final String TAG = "NeuOfflineLicenseHelper";

    private OfflineLicenseHelper<FrameworkMediaCrypto> offlineLicenseHelper;

    private String userAgent = "";
    private String mediaUri = null;
    private String licenseServerUri = null;

    /**
     * Stays null until setdrmKeyRequestProperties is called, and in that case null is what the
     * helper receives.
     */
    private HashMap<String, String> drmKeyRequestProperties = null;

    public NeuOfflineLicenseHelper(@NonNull String url, @NonNull String license) {
        mediaUri = url;
        licenseServerUri = license;
    }

    public void setUserAgent(@NonNull String ua) {
        userAgent = ua;
    }

    public void setdrmKeyRequestProperties(@NonNull Map<String, String> props) {
        // The copy keeps later changes to the caller's map out of license requests.
        drmKeyRequestProperties = new HashMap<String, String>(props);
    }

    /** Get license offline keysetid
     */
    public byte[] downloadLicense() throws Exception {
        DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent);
        // Widevine needs API 18 or later. The check comes before any request is made, so older
        // devices fail without fetching anything.
        if (Util.SDK_INT < 18) {
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
        }
        // Overwrites any helper stored by an earlier call.
        offlineLicenseHelper = OfflineLicenseHelper.newWidevineInstance(licenseServerUri, true, httpDataSourceFactory, drmKeyRequestProperties);

        DataSource manifestDataSource = httpDataSourceFactory.createDataSource();
        DashManifest dashManifest = DashUtil.loadManifest(manifestDataSource, Uri.parse(mediaUri));
        // Only the first period's DRM init data is used, so a multi-period manifest is licensed
        // from period 0 alone.
        DrmInitData drmInitData = DashUtil.loadDrmInitData(manifestDataSource, dashManifest.getPeriod(0));

        byte[] licenseId = offlineLicenseHelper.downloadLicense(drmInitData);

        return licenseId;
    }

    /** Get license duration and playback duration
     */
    public Pair<Long, Long> getLicenseDurationRemainingSec(byte[] offlineLicenseKeySetId) throws Exception {
        Pair<Long, Long> durationPairMSec = null;
        // A null key set id skips all DRM setup and returns the pair (0, 0).
        if (offlineLicenseKeySetId != null) {
            DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent);
            if (Util.SDK_INT < 18) {
                throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
            }
            offlineLicenseHelper = OfflineLicenseHelper.newWidevineInstance(licenseServerUri, true, httpDataSourceFactory, drmKeyRequestProperties);

            durationPairMSec = offlineLicenseHelper.getLicenseDurationRemainingSec(offlineLicenseKeySetId);
        } else {
            durationPairMSec = Pair.create(0L, 0l);
        }
        return durationPairMSec;
    }

    void release() {
        // Only drops the reference; the next download or lookup builds a new helper.
        offlineLicenseHelper = null;
    }
}

/*
 * A process-wide entry point that acquires offline DRM licenses and tracks them per media file.
 * acquireDRMLicense checks the request on the caller's thread, then downloads the license on a
 * cached thread pool, sending the token as the Authorization header. The key set ID that comes
 * back is saved, and the listener is told, on the main looper. Sources are keyed by URL with the
 * query string removed; once a download finishes, the key is tied to its file path, which later
 * lookups, activation and deletion all use. getInstance returns null until init has run.
 */
package com.garlavo.media.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garlavo.media.core.util.MediaUtil;
import com.garlavo.media.neuplayer.NeuOfflineLicenseHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DRMLicenseManager {

    private static DRMLicenseManager sInstance;

    private final String mUserAgent;

    private final DRMLicenseDBHelper mDBHelper;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final ExecutorService mExecutor;

    public static void init(Context context) {
        // Later calls keep the first instance and ignore their context.
        if (sInstance == null) sInstance = new DRMLicenseManager(context);
    }

    public static DRMLicenseManager getInstance() {
        return sInstance;
    }

    private DRMLicenseManager(Context context) {
        // The application context is used so the long-lived singleton doesn't hold on to the
        // caller's context.
        mDBHelper = new DRMLicenseDBHelper(context.getApplicationContext());
        mExecutor = Executors.newCachedThreadPool();
        mUserAgent = MediaUtil.getNLUserAgent(context);
    }

    /**
     * Checks run in order: API level, data source, license server, token. The first failure is
     * reported at once on the calling thread. If the player library fails to load, this throws
     * instead of calling the listener.
     */
    public void acquireDRMLicense(final Context context, final MediaRequest request, final OnAcquireLicenseListener listener) {
        final String dataSource = getDataSource(request.getDataSource());
        final String licenseServer = request.getDRMLicenseServer();
        final String actionToken = request.getDRMToken();

        if (!MediaUtil.isAndroid18()) {
            if (listener != null) listener.onError("DRM is not supported");
        } else if (TextUtils.isEmpty(dataSource)) {
            if (listener != null) listener.onError("Data Source is empty");
        } else if (TextUtils.isEmpty(licenseServer)) {
            if (listener != null) listener.onError("License Server is empty");
        } else if (TextUtils.isEmpty(actionToken)) {
            if (listener != null) listener.onError("Action Token is empty");
        } else {
            if (!MediaPlayerManager.initPlayer(context.getApplicationContext())) {
                throw new IllegalStateException("Failed to init player library.");
            }
            mExecutor.execute(createRunnable(dataSource, licenseServer, actionToken, listener));
        }
    }

    private Runnable createRunnable(
            final String dataSource,
            final String licenseServer,
            final String actionToken,
            final OnAcquireLicenseListener listener
    ) {
        return new Runnable() {
            @Override
            public void run() {
                final NeuOfflineLicenseHelper helper = new NeuOfflineLicenseHelper(dataSource, licenseServer);
                helper.setUserAgent(mUserAgent);
                // Headers sent with the key request; the action token is used unchanged as the
                // Authorization value.
                final Map<String, String> hearders = new HashMap<>(4);
                hearders.put("Content-Type", "application/x-www-form-urlencoded");
                hearders.put("Authorization", actionToken);
                helper.setdrmKeyRequestProperties(hearders);
                try {
                    final byte[] result = helper.downloadLicense();
                    if (result != null) {
                        // License bytes become a String with the default charset;
                        // DRMLicenseDBHelper turns it back into bytes with getBytes.
                        onKeySetIDSuccess(dataSource, listener, new String(result));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The message passed on can be null when the exception has none.
                    onKeySetIDError(listener, e.getMessage());
                }
            }
        };
    }

    /**
     * Posted to the main looper, so the database write and the listener both run there; an empty
     * ID is reported as an error and not stored.
     */
    private void onKeySetIDSuccess(final String dataSource, final OnAcquireLicenseListener listener, final String keySetID) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(keySetID)) {
                    mDBHelper.insertLicense(dataSource, keySetID);
                    if (listener != null) listener.onAcquired(keySetID);
                } else {
                    if (listener != null) listener.onError("KeySet ID is empty.");
                }
            }
        });
    }

    private void onKeySetIDError(final OnAcquireLicenseListener listener, final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onError(msg);
            }
        });
    }

    public void setDownloadFile(String dataSource, String downloadCompleteFilePath) {
        // Strips the query the same way acquireDRMLicense does, so "a.mpd?t=1" finds the row saved
        // for "a.mpd".
        mDBHelper.updateDownloadFilePath(getDataSource(dataSource), downloadCompleteFilePath);
    }

    public void deleteLicense(final String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            mDBHelper.deleteLicense(filePath);
        }
    }

    public LicenseDetails queryLicenseDetails(final String filePath, final String licenseServer) {
        // An empty path returns null without touching the database.
        return TextUtils.isEmpty(filePath) ? null : mDBHelper.queryLicenseDetails(filePath, licenseServer);
    }

    /**
     * Three outcomes: null for an empty path, an empty array when no key is stored, otherwise the
     * stored ID's bytes.
     */
    public byte[] queryLicenseKeySetId(final String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            final String keySetID = mDBHelper.queryLicenseKeySetId(filePath);
            if (!TextUtils.isEmpty(keySetID)) {
                return keySetID.getBytes();
            }
            return new byte[0];
        }
        return null;
    }

    public void activeLicense(final String filePath) {
        // Stores the current time only on a row not yet activated; an empty path is ignored by the
        // helper.
        mDBHelper.updateLicenseActivation(filePath, System.currentTimeMillis());
    }

    /**
     * Cuts at the first '?', so "v.mpd?t=1" becomes "v.mpd". A '?' at index 0 leaves the string
     * whole, and null or empty input gives null.
     */
    private String getDataSource(String src) {
        String result = null;
        if (!TextUtils.isEmpty(src)) {
            int index = src.indexOf("?");
            if (index > 0) {
                result = src.substring(0, index);
            } else {
                result = src;
            }
        }
        return result;
    }

    public interface OnAcquireLicenseListener {
        void onAcquired(String keySetId);

        void onError(String message);
    }
}

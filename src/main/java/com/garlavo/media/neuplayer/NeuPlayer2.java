/*
 * Wraps an ExoPlayer SimpleExoPlayer behind a small play, pause and seek API, with optional DRM,
 * cookie-aware OkHttp downloads, subtitle forwarding and manual track switching. The constructor
 * picks the mode: clear, license-server DRM or offline key-set DRM. init() then builds the
 * bandwidth meter, data source factory, track selector, event logger, ad stitcher, DRM session
 * manager and player, in that order. The caller builds sources with buildMediaSource, hands one to
 * setDataSource and calls prepareAsync. Both of these need init() first because they use fields it
 * creates. release() frees the player and drops the helpers so init() can build them again.
 */
package com.garlavo.media.neuplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.DynamicConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.garlavo.media.neuplayer.adstitcher.ADStitchedManager;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.internal.http.HttpDate;
import okhttp3.internal.platform.Platform;

/**
 * Holds at most one player at a time. Getters return neutral defaults (0, false, null or true)
 * while no player exists, so they can be called before init() or after release().
 */
public class NeuPlayer2 {
    public static final String TAG = "NeuPlayer2";
    public static final String VERSION = "2.0.0";
    // Default Header
    private String defaultUserAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/62.0.3202.94 Safari/537.36";

    // Internal Media Source
    private MediaSource mediaSource;

    // The target to receive video data (If don't receive video data, set null)
    private SurfaceHolder surfaceHolder;
    /**
     * Pushed to the holder only inside setScreenOnWhilePlaying, and only when the value changes
     * and a holder is already set.
     */
    private boolean screenOnWhilePlaying = true;

    // NeuPlayer
    private SimpleExoPlayer simpleExoPlayer;
    /**
     * Built in init() with the adaptive factory, so its automatic choices are adaptive; manual
     * overrides from switchTrackInternal use FIXED_FACTORY instead.
     */
    private DefaultTrackSelector trackSelector;
    private Context context;
    /**
     * Keeps the last non-empty header map taken from neuParameter in prepareAsync; an empty or
     * null map there leaves the previous value in place.
     */
    private Map<String, String> headers = null;
    private Handler mainHandler;
    private DataSource.Factory mediaDataSourceFactory;
    /**
     * Created first in init() because buildDataSourceFactory(true) reads this field when it is
     * called; its samples are forwarded to neuEventListener through mainHandler.
     */
    private DefaultBandwidthMeter BANDWIDTH_METER;
    /**
     * init() reads userAgent, prepareAsync reads playWhenReady and headers, and both read the
     * track parameters; null means the built-in defaults.
     */
    private NeuParameter neuParameter = null;
    private TextOutputListener textOutputListener = null;
    private NeuSubtitleView neuSubtitleView;
    private EventLogger eventLogger;
    private NeuEventListener neuEventListener;
    /**
     * Used only for manual selection overrides, which pin a renderer to one track.
     */
    private TrackSelection.Factory FIXED_FACTORY;
    private TrackSelection.Factory adaptiveTrackSelectionFactory;

    private DefaultRenderersFactory renderersFactory;

    private DynamicConcatenatingMediaSource dynamicConcatenatingMediaSource;


    private boolean NeuPlayer2InDRMMode;
    /**
     * A non-null scheme makes init() build a DRM session manager; drmKeySetId then picks offline
     * keys over a license server.
     */
    private UUID drmSchemeUuid;
    private String drmLicenseUrl;
    private Map<String, String> drmKeyRequestProperties;
    private byte[] drmKeySetId;

    private String garlavoOfflineKeyData;

    /**
     * Receives unknown playlist tags through eventLogger and reports ad clicks back to it; started
     * once per init().
     */
    private ADStitchedManager adStitcherManager;

    private boolean NeuPlayer2InPlaylistMode;



    // Helper constructor
    public NeuPlayer2(@NonNull Context context) {
        this.context = context;
    }

    // Helper constructor - offline key data
    public NeuPlayer2(@NonNull Context context, @NonNull String garlavoOfflineKeyData) {
        this.context = context;
        this.garlavoOfflineKeyData = garlavoOfflineKeyData;
    }

    // Helper constructor - Regular DRM
    public NeuPlayer2(@NonNull Context context, @NonNull UUID drmSchemeUuid, @NonNull String drmLicenseUrl, @Nullable Map<String, String> drmKeyRequestProperties) {
        this.context = context;
        // Setting these fields makes init() build a license-server session manager that posts key
        // requests to drmLicenseUrl.
        this.drmSchemeUuid = drmSchemeUuid;
        this.drmLicenseUrl = drmLicenseUrl;
        this.drmKeyRequestProperties = drmKeyRequestProperties;
    }

    // Helper constructor - Offline PlayReady & Widevine
    public NeuPlayer2(@NonNull Context context, @NonNull UUID drmSchemeUuid, @NonNull byte[] drmKeySetId)
    {
        this.context = context;
        this.drmSchemeUuid = drmSchemeUuid;
        // A non-null key set id makes init() take the offline branch, so no license URL is needed.
        this.drmKeySetId = drmKeySetId;
    }

    public void init() {
        // Runs only while no player exists, so repeated calls are harmless and a call after
        // release() rebuilds everything. A user agent from neuParameter replaces defaultUserAgent
        // for good, which is why setNeuParameters should come before init().
        if (simpleExoPlayer == null) {
            //try to get UA from garlavoParameter
            if (neuParameter != null && neuParameter.userAgent != null && !neuParameter.userAgent.isEmpty())
                this.defaultUserAgent = neuParameter.userAgent;
            // Bound to the main looper, so bandwidth samples and source, DRM and logger events
            // arrive on the main thread.
            mainHandler = new Handler(Looper.getMainLooper());
            textOutputListener = new TextOutputListener();
            BANDWIDTH_METER = new DefaultBandwidthMeter(mainHandler, new BandwidthMeter.EventListener() {
                @Override
                public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
                    if (neuEventListener != null)
                        neuEventListener.onBandwidthSample(elapsedMs, bytes ,bitrate);
                }
            });
            FIXED_FACTORY = new FixedTrackSelection.Factory();
            // The metered factory used for HLS, progressive media and DASH chunks; the meter must
            // already exist, or transfers would go unmeasured.
            mediaDataSourceFactory = buildDataSourceFactory(true);

            adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);
            trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);
            // The logger shares the track selector and becomes the listener for media sources, DRM
            // and the ad stitcher, so it must exist before any of them is built.
            eventLogger = new EventLogger(trackSelector);
            adStitcherManager = new ADStitchedManager();
            eventLogger.setMediaPlaylistUnknownTagListener(adStitcherManager);
            adStitcherManager.setAdClickListener(eventLogger);
            adStitcherManager.start();

            // Stays null for clear content; the renderers factory accepts null and then plays
            // unprotected streams only.
            DrmSessionManager<FrameworkMediaCrypto> drmSessionManager = null;
            // Apply DRM Manager
            if (drmSchemeUuid != null) {
                // Below API 18 the manager stays null and the check after this block throws.
                if (Util.SDK_INT >= 18) {
                    try {
                        if (drmKeySetId == null) {
                            drmSessionManager = buildDrmSessionManagerV18(drmSchemeUuid,
                                    drmLicenseUrl, drmKeyRequestProperties, false);
                        } else {
                            drmSessionManager = buildOfflineDrmSessionManager(drmSchemeUuid, drmKeySetId);
                        }
                    } catch (UnsupportedDrmException e) {
                        // Both failures are wrapped as IllegalStateException so callers handle one
                        // type, with the message telling an unsupported scheme apart from other
                        // setup errors.
                        if (e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) {
                            throw new IllegalStateException("The DRM scheme is not supported on this device", e);
                        }
                        throw new IllegalStateException("The DRM session could not be set up", e);
                    }
                }
                // Without a DRM session manager the protected content cannot be played, so no
                // player is built and the caller is told why.
                if (drmSessionManager == null) {
                    throw new IllegalStateException("Protected content needs DRM, which needs Android 4.3 or later");
                }
            }

            // Create a player instance.
            renderersFactory = new DefaultRenderersFactory(context, drmSessionManager, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
            // Built last, so a DRM failure throws before any player exists; simpleExoPlayer stays
            // null and a later init() tries again.
            simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector);
        }
    }

    public void setPlaylistMode(boolean enable)
    {
        // Only gates addMediaSource; it does not change how prepareAsync prepares the player.
        NeuPlayer2InPlaylistMode = enable;
    }

    public void addMediaSource(@NonNull MediaSource mediaSource)
    {
        // Appends only when playlist mode is on and the concatenating source has been set;
        // otherwise the call has no effect.
        if (NeuPlayer2InPlaylistMode && dynamicConcatenatingMediaSource != null) {
            dynamicConcatenatingMediaSource.addMediaSource(mediaSource);
        }
    }

    public void setDataSource(@NonNull MediaSource mediaSource) {
        // Stored only; prepareAsync passes it to the player.
        this.mediaSource = mediaSource;
    }

    public void setSurfaceHolder(SurfaceHolder sh) {
        surfaceHolder = sh;
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        // The early return skips redundant setKeepScreenOn calls; without a holder the value is
        // just remembered.
        if (screenOnWhilePlaying == screenOn)
            return;
        screenOnWhilePlaying = screenOn;
        if (surfaceHolder != null)
            surfaceHolder.setKeepScreenOn(screenOn);
    }

    public void setNeuParameters(NeuParameter neuparameters) {
        // Before init() the parameters are only stored and applied in init() and prepareAsync;
        // after init() they are also merged into the live track selector at once.
        this.neuParameter = neuparameters;

        // If init() is executed first, use parameters to update the init setting of ExoPlayer
        if (trackSelector != null) {
            DefaultTrackSelector.Parameters parameters = trackSelector.getParameters();
            // The selector's current parameters are passed in as the base for the conversion.
            parameters = NeuUtil.ConvertNeuParameterToExoParameter(neuparameters, parameters);
            trackSelector.setParameters(parameters);
        }
    }

    public NeuParameter getNeuParameter()
    {
        return neuParameter;
    }

    public void setNeuEventListener(NeuEventListener l) {
        neuEventListener = l;
    }

    public void setNeuSubtitleView(NeuSubtitleView neuSubtitleView)
    {
        this.neuSubtitleView = neuSubtitleView;
    }

    public NeuSubtitleView getNeuSubtitleView() {return neuSubtitleView;}

    /**
     * Needs init() first, because the player is used without a null check, and setDataSource,
     * whose source is prepared at the end. Listeners and outputs are attached before prepare so
     * the first events are not missed.
     */
    public void prepareAsync() {
        simpleExoPlayer.setVideoSurfaceHolder(surfaceHolder);
        simpleExoPlayer.addListener(eventLogger);
        simpleExoPlayer.addMetadataOutput(eventLogger);
        simpleExoPlayer.setAudioDebugListener(eventLogger);
        simpleExoPlayer.setVideoDebugListener(eventLogger);
        if (neuParameter != null)
            simpleExoPlayer.setPlayWhenReady(neuParameter.playWhenReady);
        else
            simpleExoPlayer.setPlayWhenReady(true);
        // Removing before adding keeps a single subtitle registration when prepareAsync is called
        // more than once.
        simpleExoPlayer.removeTextOutput(textOutputListener);
        simpleExoPlayer.addTextOutput(textOutputListener);

        // The logger gets the player and the listener that is current now; a listener set later
        // reaches the logger only on the next prepareAsync.
        eventLogger.setSimpleExoPlayer(simpleExoPlayer);
        eventLogger.setNeuEventListener(neuEventListener);

        if (neuParameter != null) {
            if (trackSelector != null) {
                DefaultTrackSelector.Parameters parameters = trackSelector.getParameters();
                parameters = NeuUtil.ConvertNeuParameterToExoParameter(neuParameter, parameters);
                trackSelector.setParameters(parameters);
            }

            if (neuParameter.headers != null && !neuParameter.headers.isEmpty()) {
                headers = neuParameter.headers;
            }
        }

        if (headers != null && !headers.isEmpty())
        {
            // Headers go into the factory's default request properties, so data sources it creates
            // afterwards send them. The DASH manifest factory from buildMediaSource is a separate
            // instance and does not get them.
            if (mediaDataSourceFactory != null && (mediaDataSourceFactory instanceof HttpDataSource.Factory)) {
                HttpDataSource.Factory temp = (HttpDataSource.Factory) mediaDataSourceFactory;
                temp.getDefaultRequestProperties().set(headers);
            }
        }

        // Both flags false keep the current position and player state across a re-prepare.
        simpleExoPlayer.prepare(mediaSource, false, false);
    }

    public void play()
    {
        // The control methods quietly do nothing when no player exists, before init() or after
        // release().
        if (simpleExoPlayer != null)
            simpleExoPlayer.setPlayWhenReady(true);
    }

    public void pause()
    {
        if (simpleExoPlayer != null)
            simpleExoPlayer.setPlayWhenReady(false);
    }

    public void stop() {
        if (simpleExoPlayer != null)
            simpleExoPlayer.stop();
    }

    public void release() {
        // The player is released first, then every helper reference is dropped. The parameters,
        // listeners, surface holder and DRM settings stay, so a later init() and prepareAsync can
        // reuse them.
        if (simpleExoPlayer != null) {
            simpleExoPlayer.release();
        }
        releaseInternal();
    }

    private void releaseInternal() {
        textOutputListener = null;
        mediaDataSourceFactory = null;
        BANDWIDTH_METER = null;
        mainHandler = null;
        eventLogger = null;
        simpleExoPlayer = null;
        trackSelector = null;
        adaptiveTrackSelectionFactory = null;
        renderersFactory = null;
        FIXED_FACTORY = null;
    }

    public void setVolume(float audioVolume) {
        if (simpleExoPlayer != null)
            simpleExoPlayer.setVolume(audioVolume);
    }

    public float getVolume() {
        if (simpleExoPlayer != null)
            return simpleExoPlayer.getVolume();
        return 0;
    }

    public long getDuration() {
        if (simpleExoPlayer != null)
            return simpleExoPlayer.getDuration();
        // Returns the player's value, which ExoPlayer reports as C.TIME_UNSET while the duration
        // is unknown; 0 means only that there is no player.
        return 0;
    }

    public long getCurrentPosition() {
        long cur = 0;
        if (simpleExoPlayer != null) {
            simpleExoPlayer.getCurrentTrackSelections();
            cur = simpleExoPlayer.getCurrentPosition();
        }
        return cur;
    }

    public long getBufferedPosition() {
        if (simpleExoPlayer != null)
            return simpleExoPlayer.getBufferedPosition();
        return 0;
    }

    public int getBufferedPercentage() {
        if (simpleExoPlayer != null)
            return simpleExoPlayer.getBufferedPercentage();
        return 0;
    }

    public boolean isLive() {
        // True while the current window is dynamic, as with live HLS or DASH.
        if (simpleExoPlayer != null)
            return simpleExoPlayer.isCurrentWindowDynamic();
        return false;
    }

    public void seekTo(long positionMs) {
        if (simpleExoPlayer != null)
            simpleExoPlayer.seekTo(positionMs);
    }

    public void seekToDefaultPosition() {
        if (simpleExoPlayer != null)
            simpleExoPlayer.seekToDefaultPosition();
    }

    public int getCurrentSwitchMode() {
        // 1 means adaptive and 2 means fixed. The first video renderer decides; with no player, no
        // selections or no video renderer the result stays 1.
        int currentSwitchMode = 1;
        if (simpleExoPlayer != null)
        {
            TrackSelectionArray trackSelectionArray = simpleExoPlayer.getCurrentTrackSelections();
            if (trackSelectionArray != null)
            {
                // Selection index i matches renderer index i, so getRendererType(i) gives the
                // selection's type. For example, renderers [video, audio] with a fixed video
                // override return 2.
                for (int i = 0; i < trackSelectionArray.length; i++ ) {
                    int trackType = simpleExoPlayer.getRendererType(i);
                    if (trackType == C.TRACK_TYPE_VIDEO) {
                        TrackSelection trackSelection = trackSelectionArray.get(i);
                        if (trackSelection instanceof AdaptiveTrackSelection)
                            currentSwitchMode = 1;
                        else if (trackSelection instanceof FixedTrackSelection)
                            currentSwitchMode = 2;
                        else {
                            currentSwitchMode = 1;
                            // An unknown selection type is logged but still reported as adaptive.
                            Log.e(TAG, "getCurrentSwitchMode, Unknown Track: " + String.valueOf(trackSelection));
                        }
                        break;
                    }
                }
            }
        }
        return currentSwitchMode;
    }

    public boolean getPlayWhenReady() {
        // Matches the playWhenReady default that prepareAsync uses when no parameters are set.
        if (simpleExoPlayer == null)
            return true;

        return simpleExoPlayer.getPlayWhenReady();
    }

    public  Format getPlayingAudioTrackFormat() {
        return getPlayingTrackFormatInternal(C.TRACK_TYPE_AUDIO);
    }
    
    public Format getPlayingVideoTrackFormat() {
        return getPlayingTrackFormatInternal(C.TRACK_TYPE_VIDEO);
    }

    public  Format getPlayingTextTrackFormat() {
        return getPlayingTrackFormatInternal(C.TRACK_TYPE_TEXT);
    }

    /**
     * Returns the selected format of the first renderer of the requested type whose selection is
     * adaptive or fixed. Null or unknown selections are logged and the scan moves on; with no
     * match the result is null.
     */
    private Format getPlayingTrackFormatInternal(int selectedRender) {
        if (simpleExoPlayer != null)
        {
            TrackSelectionArray trackSelectionArray = simpleExoPlayer.getCurrentTrackSelections();
            if (trackSelectionArray != null)
            {
                for (int i = 0; i < trackSelectionArray.length; i++ ) {
                    int trackType = simpleExoPlayer.getRendererType(i);
                    if (trackType == selectedRender) {

                        TrackSelection trackSelection = trackSelectionArray.get(i);
                        if (trackSelection instanceof AdaptiveTrackSelection) {
                            // For adaptive selections the selected index follows the bandwidth
                            // estimate, so the format is a snapshot at the moment of the call.
                            int selectedIndex = trackSelection.getSelectedIndex();
                            return trackSelection.getFormat(selectedIndex);
                        } else if (trackSelection instanceof FixedTrackSelection) {
                            int selectedIndex = trackSelection.getSelectedIndex();
                            return trackSelection.getFormat(selectedIndex);
                        } else {
                            Log.e(TAG, "getPlayingVideoTrackFormat, Unknown Track: " + (trackSelection != null ? trackSelection.toString() : "TrackSession is NULL"));
                        }
                    }
                }
            }
        }
        return  null;
    }

    /**
     * The three switch methods differ only in name. The renderer index alone picks the target and
     * its type is not checked, so the caller must pass a renderer of the matching kind.
     */
    public void switchVideoTrack(int rendererIndex, int groupIndex, int videoTrackIndex) {
        if (simpleExoPlayer != null)
            switchTrackInternal(rendererIndex, groupIndex, videoTrackIndex);
    }


    public void switchAudioTrack(int rendererIndex, int groupIndex, int audioTrackIndex) {
        if (simpleExoPlayer != null)
            switchTrackInternal(rendererIndex, groupIndex, audioTrackIndex);
    }

    public void switchTextTrack(int rendererIndex, int groupIndex, int textTrackIndex) {
        if (simpleExoPlayer != null)
            switchTrackInternal(rendererIndex, groupIndex, textTrackIndex);
    }

    private void switchTrackInternal(int rendererIndex, int groupIndex, int trackIndex) {
        // Needs tracks to be mapped, which happens once the prepared player has made its first
        // track selection.
        final MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        final TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);

        boolean off = false;
        MappingTrackSelector.SelectionOverride selectionOverride = null;

        // 2048/2048 turns the renderer off, 1024/1024 returns to automatic selection
        if (groupIndex == 2048 && trackIndex == 2048) {
            off = true;
        } else if (groupIndex == 1024 && trackIndex == 1024) {
            off = false;
        } else {
            off = false;
            // For example, group 0 and track 2 enable the renderer and pin it to track 2 of group
            // 0; for video, getCurrentSwitchMode then reports 2.
            selectionOverride = new MappingTrackSelector.SelectionOverride(FIXED_FACTORY, groupIndex, trackIndex);
        }

        // The off case disables the renderer and clears overrides; the automatic case enables it
        // and clears overrides, so adaptive selection resumes.
        trackSelector.setRendererDisabled(rendererIndex, off);
        if (selectionOverride != null) {
            trackSelector.setSelectionOverride(rendererIndex, trackGroups, selectionOverride);
        } else {
            trackSelector.clearSelectionOverrides(rendererIndex);
        }
    }

    public MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        // The override extension gets a leading dot before inference, so "m3u8" is read as
        // ".m3u8". Without it the URI decides, so a URI ending in .mpd gives DASH.
        @C.ContentType int type = TextUtils.isEmpty(overrideExtension) ? Util.inferContentType(uri)
                : NeuUtil.inferContentType("." + overrideExtension);
        switch (type) {
            case C.TYPE_DASH:
                // The DASH manifest is fetched with a separate unmetered factory, while chunks go
                // through the metered factory, so only chunk traffic feeds the bandwidth estimate.
                return new DashMediaSource(uri, buildDataSourceFactory(false),
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory), mainHandler, eventLogger);
            case C.TYPE_HLS:
                return new HlsMediaSource(uri, mediaDataSourceFactory, mainHandler, eventLogger);
            case C.TYPE_OTHER:
                return new ExtractorMediaSource(uri, mediaDataSourceFactory, new DefaultExtractorsFactory(),
                        mainHandler, eventLogger);
            default: {
                // Any other type inferred for the URI, such as SmoothStreaming, ends here.
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    private DrmSessionManager<FrameworkMediaCrypto> buildDrmSessionManagerV18(UUID uuid,
                                                                              String licenseUrl, Map<String, String> keyRequestProperties, boolean multiSession) throws UnsupportedDrmException {
        // License requests go through a plain HTTP factory with the current user agent and no
        // bandwidth meter.
        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(licenseUrl, buildHttpDataSourceFactory(null));
        if (keyRequestProperties != null) {
            // Each key request property is copied onto the callback so it is sent with every
            // license request.
            for (Map.Entry<String, String> keyRequestProperty : keyRequestProperties.entrySet()) {
                drmCallback.setKeyRequestProperty(keyRequestProperty.getKey(), keyRequestProperty.getValue());
            }
        }
        // The null argument means no optional key request parameters; DRM events go to eventLogger
        // on mainHandler.
        return new DefaultDrmSessionManager<>(uuid, FrameworkMediaDrm.newInstance(uuid), drmCallback, null,
                mainHandler, eventLogger, multiSession);
    }

    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        // Every call builds a new OkHttpClient with its own cookie jar, so cookies are not shared
        // between factories.
        String userAgent = defaultUserAgent;
        if (neuParameter != null && neuParameter.userAgent != null && !neuParameter.userAgent.isEmpty())
            userAgent = neuParameter.userAgent;

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar())
                .build();
        // The meter is attached only when asked, so traffic from an unmetered factory does not
        // affect adaptive selection.
        return new OkHttpDataSourceFactory(okHttpClient, userAgent, useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {

        String userAgent = this.defaultUserAgent;
        if (neuParameter != null && neuParameter.userAgent != null && !neuParameter.userAgent.isEmpty())
            userAgent = neuParameter.userAgent;
        return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
    }

    private DrmSessionManager<FrameworkMediaCrypto> buildOfflineDrmSessionManager(UUID uuid, byte[] drmKeySetId)
            throws UnsupportedDrmException {

        // init() already checks the API level, so this guard only matters if the method is called
        // from elsewhere.
        if (Util.SDK_INT < 18) {
            // Offline DRM needs API 18 or later
            return null;
        }

        // No license callback is given because the keys come from the stored key set id passed to
        // setMode.
        DefaultDrmSessionManager<FrameworkMediaCrypto> offlineDrmSessionManager =
                new DefaultDrmSessionManager<>(
                        uuid, FrameworkMediaDrm.newInstance(uuid), null, null,
                        mainHandler, eventLogger);

        offlineDrmSessionManager.setMode(1, drmKeySetId);
        return offlineDrmSessionManager;
    }

    /**
     * Bridges OkHttp cookies to a java.net.CookieManager that has no store argument, so cookies
     * live in memory only, and any cookie is accepted.
     */
    private final class JavaNetCookieJar implements CookieJar {

        private final CookieManager cookieHandler;

        JavaNetCookieJar() {
            cookieHandler = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        }

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            // Cookies are turned back into Set-Cookie strings so CookieManager parses and stores
            // them under its own rules.
            List<String> strCookies = new ArrayList<>();
            for (Cookie cookie : cookies) {
                strCookies.add(toString(cookie));
            }

            Map<String, List<String>> multimap = Collections.singletonMap("Set-Cookie", strCookies);
            try {
                // A storage failure is logged and the response goes on without saving its cookies.
                cookieHandler.put(url.uri(), multimap);
            } catch (IOException e) {
                // Resolving "/..." drops the path and query of the URL, so the log names the host
                // only.
                Platform.get().log(Platform.WARN, "Saving cookies failed for " + url.resolve("/..."), e);
            }
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            // Get cookies from handler
            Map<String, List<String>> cookieHeaders = Collections.emptyMap();
            try {
                cookieHeaders = cookieHandler.get(url.uri(), cookieHeaders);
            } catch (IOException e) {
                Platform.get().log(Platform.WARN, "Loading cookies failed for " + url.resolve("/..."), e);
                // On failure the request is sent with no cookies instead of failing.
                return Collections.emptyList();
            }

            // Filter non-cookie entries and parse each "Cookie" line.
            List<Cookie> cookies = null;
            for (Map.Entry<String, List<String>> entry : cookieHeaders.entrySet()) {
                String key = entry.getKey();
                // CookieManager returns request headers, so only "Cookie" and "Cookie2" entries
                // with values carry cookies.
                if (("Cookie".equalsIgnoreCase(key) || "Cookie2".equalsIgnoreCase(key))
                        && !entry.getValue().isEmpty()) {
                    for (String header : entry.getValue()) {
                        if (cookies == null)
                            cookies = new ArrayList<>();
                        cookies.addAll(decodeHeaderAsJavaNetCookies(url, header));
                    }
                }
            }

            // An unmodifiable list is returned when any cookie was found, otherwise the shared
            // empty list.
            return cookies != null ? Collections.unmodifiableList(cookies) : Collections.<Cookie>emptyList();
        }

        /**
         * Splits a request header into OkHttp cookies. A single request header may hold
         * several cookies separated by ';' or ','.
         */
        private List<Cookie> decodeHeaderAsJavaNetCookies(HttpUrl url, String header) {
            // For "a=1; b=\"x y\"; $Version=1" the loop yields a=1 and b=x y and skips $Version;
            // every cookie gets the request host as its domain.
            List<Cookie> result = new ArrayList<>();
            int limit = header.length();
            int pairEnd;
            // pos starts just past the previous delimiter; for "a=1; b=2" the first pass has
            // pairEnd 3 and the equals sign at 1, giving name "a" and value "1".
            for (int pos = 0; pos < limit; pos = pairEnd + 1) {
                // ';' and ',' are sometimes used to delimit cookies.
                pairEnd = okhttp3.internal.Util.delimiterOffset(header, pos, limit, ";,");
                int equalsSign = okhttp3.internal.Util.delimiterOffset(header, pos, pairEnd, '=');
                String name = okhttp3.internal.Util.trimSubstring(header, pos, equalsSign);
                // pairEnd is set before this check, so continue still moves pos past the skipped
                // attribute.
                if (name.startsWith("$"))
                    continue;
                // Without '=' the offset equals pairEnd, so "flag" becomes a cookie named flag
                // with an empty value.
                String value = equalsSign < pairEnd
                        ? okhttp3.internal.Util.trimSubstring(header, equalsSign + 1, pairEnd)
                        : "";
                if (value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1); // Remove quotes.
                }
                result.add(new Cookie.Builder()
                        .name(name)
                        .value(value)
                        .domain(url.host())
                        .build());
            }
            return result;
        }

        private String toString(Cookie cookie) {
            StringBuilder builder = new StringBuilder();
            builder.append(cookie.name());
            builder.append('=');
            builder.append(cookie.value());
            if (cookie.persistent()) {
                // An expiry of Long.MIN_VALUE is written as max-age=0, which marks the cookie as
                // already expired.
                if (cookie.expiresAt() == Long.MIN_VALUE) {
                    builder.append("; max-age=0");
                } else {
                    builder.append("; expires=").append(HttpDate.format(new Date(cookie.expiresAt())));
                }
            }
            if (!cookie.hostOnly()) {
                // A leading dot is added for domain cookies so they also match subdomains;
                // host-only cookies get no domain attribute.
                builder.append("; domain=");
                builder.append(".");
                builder.append(cookie.domain());
            }
            builder.append("; path=").append(cookie.path());
            if (cookie.secure()) {
                builder.append("; secure");
            }
            if (cookie.httpOnly()) {
                builder.append("; httponly");
            }
            return builder.toString();
        }
    }

    private class TextOutputListener implements TextOutput
    {
        /**
         * The subtitle view is read on each cue, so setNeuSubtitleView takes effect at any time;
         * with no view set, cues are dropped.
         */
        @Override
        public void onCues(List<Cue> cues) {
            if (neuSubtitleView != null)
                neuSubtitleView.onCues(cues);
        }
    }

}

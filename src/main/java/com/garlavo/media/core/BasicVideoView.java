/*
 * A FrameLayout that fronts one active VideoScreen at a time, forwarding every MediaControl call
 * to it and returning fixed defaults when none is set. Displays are registered by screen id and
 * can be swapped. Each swap moves the event and metadata wrappers from the old display to the new
 * one and hands the old display's detach bundle to the new one. Media events from the display pass
 * through one wrapper, which feeds registered listeners, drives the position timer, takes pre-,
 * mid- and post-roll ad slots from a queue built at open, and tells the controller last.
 * Full-screen state is kept here and can follow device rotation, while system-UI changes from
 * FullScreenManager are fanned out to callbacks; screen-off pauses playback, and screen-on resumes
 * it only if this view did the pausing.
 */
package com.garlavo.media.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.ArraySet;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.metadata.Metadata;
import com.garlavo.media.controller.impl.CommonVideoController;
import com.garlavo.media.core.analytics.MediaAnalyticsManager;
import com.garlavo.media.core.assist.FullScreenManager;
import com.garlavo.media.core.assist.HandlerTimer;
import com.garlavo.media.core.assist.ScreenRotationManager;
import com.garlavo.media.core.assist.ScreenStateManager;
import com.garlavo.media.core.model.AudioTrack;
import com.garlavo.media.core.model.QualityLevel;
import com.garlavo.media.core.model.TextTrack;
import com.garlavo.media.core.model.VideoScreenBundle;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * <p>Supported features:</p>
 * <ul>
 *     <li>{@link VideoScreen}: It automatically attaches/detaches the specified {@link VideoScreen}
 *     when set video screen</li>
 *     <li>{@link VideoController}: It automatically attaches/detaches the specified
 *     {@link VideoController} when set video controller.</li>
 *     <li>{@link MediaEventListener}: Serves as a proxy, attaches all the specified
 *     {@link MediaEventListener} to the {@link VideoScreen}, and listen to all request events,
 *     then forward all request events to all the specified listeners.</li>
 *     <li>{@link MetadataUpdateListener}</li>
 *     <li>{@link OnPositionUpdateSupport}</li>
 *     <li>Full-screen</li>
 *     <li>Full-screen system UI</li>
 *     <li>{@link MediaAdvertisement}</li>
 * </ul>
 */
public class BasicVideoView extends FrameLayout
        implements MediaControl, OnPositionUpdateSupport {

    /**
     * True between onAttachedToWindow and onDetachedFromWindow; it is one of the three conditions
     * updateRotationObserver checks before enabling the observer.
     */
    private boolean mAttachedToWindow;

    private boolean mFullScreen;
    /**
     * When true, device rotation drives full-screen: landscape enters it and any other orientation
     * leaves it, unless mWaitingScreenRotation holds a pending manual change.
     */
    private boolean mFullScreenOnLandscape;
    /**
     * States for mWaitingScreenRotation: NONE lets rotation change full-screen; LANDSCAPE or
     * PORTRAIT means a manual change is waiting for the device to reach that orientation before
     * rotation is obeyed again.
     */
    private static final int WAITING_SCREEN_ROTATION_NONE = 0;
    private static final int WAITING_SCREEN_ROTATION_LANDSCAPE = 1;
    private static final int WAITING_SCREEN_ROTATION_PORTRAIT = 2;

    /**
     * Handler with no overridden methods, handed to each display in onAttach.
     */
    private final VideoScreen.VideoScreenHandler mVideoScreenHandler = new VideoScreen.VideoScreenHandler() {};


    /**
     * Guards against registering the screen-state receiver twice when attach runs again, and
     * against unregistering it when it was never registered.
     */
    private boolean mScreenStateReceiverRegistered;
    private final ScreenStateManager.ScreenStateReceiver mScreenStateReceiver = new ScreenStateManager.ScreenStateReceiver() {
        @Override
        public void onScreenStateChanged(boolean on) {
            // Reaches here only while registered, which is from attach to detach.
            setPlayStateByScreenState(on);
        }
    };


    /**
     * The active display; every MediaControl call is forwarded here and returns a default when it
     * is null. Replace it only through setVideoDisplay so the wrappers move with it.
     */
    protected VideoScreen mPlayer;
    protected VideoController mVideoController;


    /**
     * Created on the first add and null until then, which the remove and dispatch methods check
     * for.
     */
    private ArrayList<OnFullScreenChangedListener> mFullScreenChangedListeners;


    /**
     * Last orientation from the rotation observer, or -1 when none has arrived since the observer
     * was last re-evaluated.
     */
    private int mCurrentScreenOrientation = -1;
    private int mWaitingScreenRotation = WAITING_SCREEN_ROTATION_NONE;
    /**
     * Created lazily on first need and then reused, being enabled and disabled in place rather
     * than recreated.
     */
    private RotationObserver mScreenRotationObserver;




    /**
     * Set only when a screen-off pause happened here, so screen-on resumes only playback this view
     * stopped, not playback the user paused.
     */
    private boolean mResumeWhenScreenOn = false;




    /**
     * An ArraySet, so adding the same callbacks object twice keeps one entry and it is called once
     * per event.
     */
    private final Set<FullScreenSystemUiCallbacks> mFullScreenSystemUiCallbacks = new ArraySet<>();


    /**
     * Each system-UI change reported by the manager is fanned out to every registered callback.
     */
    private final FullScreenManager mFullScreenManager = new FullScreenManager(this) {
        @Override protected void onFullScreenSystemUiEnabled() {
            for (FullScreenSystemUiCallbacks callbacks : mFullScreenSystemUiCallbacks) {
                callbacks.onFullScreenSystemUiEnabled();
            }
        }

        @Override protected void onFullScreenSystemUiDisabled() {
            for (FullScreenSystemUiCallbacks callbacks : mFullScreenSystemUiCallbacks) {
                callbacks.onFullScreenSystemUiDisabled();
            }
        }

        @Override protected void onFullScreenSystemUiShown() {
            for (FullScreenSystemUiCallbacks callbacks : mFullScreenSystemUiCallbacks) {
                callbacks.onFullScreenSystemUiShown();
            }
        }

        @Override protected void onFullScreenSystemUiHidden() {
            for (FullScreenSystemUiCallbacks callbacks : mFullScreenSystemUiCallbacks) {
                callbacks.onFullScreenSystemUiHidden();
            }
        }
    };

    /**
     * Displays registered by screen id; a second display with the same id replaces the first.
     * Initial capacity is 4.
     */
    private final ArrayMap<String, VideoScreen> mVideoViews = new ArrayMap<>(4);

    private MetadataUpdateListener mMetadataUpdateListener;
    /**
     * Installed on every display in setVideoDisplay, so the single listener set through
     * setMetadataUpdateListener keeps receiving metadata across display switches without being set
     * again.
     */
    private final MetadataUpdateListener mMetadataUpdateWrapper = new MetadataUpdateListener() {
        @Override public void onMetadata(Metadata metadata) {
            if (mMetadataUpdateListener != null) {
                mMetadataUpdateListener.onMetadata(metadata);
            }
        }
    };
    /**
     * Sole event listener of the active display. Each override runs the inherited handling, adds
     * this view's own work on the timer and ads, and tells the controller last, so the controller
     * sees an event after ad state has been updated.
     */
    private final MediaEventListener.WrappedListMediaEventListener mMediaListenerWrapper = new MediaEventListener.WrappedListMediaEventListener() {
        @Override public void onOpen(MediaRequest request) {
            super.onOpen(request);
            // Runs after super; this may rebuild the ad queue and open a pre-roll before the
            // controller hears of the open.
            notifyAdvertisementMediaOpen(request);
            if (mVideoController != null) {
                mVideoController.onOpen(request);
            }
        }

        @Override public void onPrepared() {
            // startUpdatePosition starts the timer only when some listener is registered and the
            // display is in playback state, so calling it on every state event does nothing when
            // either is missing.
            startUpdatePosition();
            super.onPrepared();
            notifyAdvertisementMediaPrepared();
            if (mVideoController != null) {
                mVideoController.onPrepared();
            }
        }

        @Override public void onResume() {
            startUpdatePosition();
            super.onResume();
            if (mVideoController != null) {
                mVideoController.onResume();
            }
        }

        @Override public void onPause() {
            // The timer is restarted on pause as well as on resume; whether ticks then deliver
            // positions depends on canUpdatePosition at each tick.
            startUpdatePosition();
            super.onPause();
            if (mVideoController != null) {
                mVideoController.onPause();
            }
        }

        @Override public void onCompletion() {
            startUpdatePosition();
            super.onCompletion();

            // The post-roll is taken from the back of the queue once the media completes;
            // checkPostroll returns null if the last pending slot is not a post-roll or an ad is
            // already showing.
            MediaAdvertisement.MediaAdSlot slot = checkPostroll();
            if (slot != null) {
                openAdvertisement(slot);
            }

            if (mVideoController != null) {
                mVideoController.onCompletion();
            }
        }

        @Override public void onError(String message) {
            super.onError(message);
            // Drops all remaining ad slots so no mid- or post-roll from the failed media opens
            // later.
            clearPendingAdSlots();
            if (mVideoController != null) {
                mVideoController.onError(message);
            }
        }

        @Override public void onReleaseMedia() {
            // Stops the timer before anything else so no tick reads a position or opens a mid-roll
            // from media being released.
            stopUpdatePosition();
            super.onReleaseMedia();
            notifyAdvertisementMediaRelease();
            if (mVideoController != null) {
                mVideoController.onReleaseMedia();
            }
        }

        @Override public void onSeek(long position) {
            super.onSeek(position);
            if (mVideoController != null) {
                mVideoController.onSeek(position);
            }
        }

        @Override public void onSeekCompleted() {
            super.onSeekCompleted();
            if (mVideoController != null) {
                mVideoController.onSeekCompleted();
            }
        }

        @Override public void onSeekRangeChanged(long min, long max) {
            super.onSeekRangeChanged(min, max);
            if (mVideoController != null) {
                mVideoController.onSeekRangeChanged(min, max);
            }
        }

        @Override public void onQualityLevelsLoaded(List<QualityLevel> bitrates) {
            super.onQualityLevelsLoaded(bitrates);
            if (mVideoController != null) {
                mVideoController.onQualityLevelsLoaded(bitrates);
            }
        }

        @Override public void onQualityChanged(QualityLevel bitrate, boolean auto) {
            super.onQualityChanged(bitrate, auto);
            if (mVideoController != null) {
                mVideoController.onQualityChanged(bitrate, auto);
            }
        }

        @Override public void onAudioTracksLoaded(List<AudioTrack> streams) {
            super.onAudioTracksLoaded(streams);
            if (mVideoController != null) {
                mVideoController.onAudioTracksLoaded(streams);
            }
        }

        @Override public void onAudioTrackChanged(AudioTrack stream) {
            super.onAudioTrackChanged(stream);
            if (mVideoController != null) {
                mVideoController.onAudioTrackChanged(stream);
            }
        }

        @Override public void onTextTracksLoaded(List<TextTrack> streams) {
            super.onTextTracksLoaded(streams);
            if (mVideoController != null) {
                mVideoController.onTextTracksLoaded(streams);
            }
        }

        @Override public void onTextTrackChanged(TextTrack stream) {
            super.onTextTrackChanged(stream);
            if (mVideoController != null) {
                mVideoController.onTextTrackChanged(stream);
            }
        }

        @Override public void onBuffering() {
            super.onBuffering();
            if (mVideoController != null) {
                mVideoController.onBuffering();
            }
        }

        @Override public void onBufferingCompleted(long take) {
            super.onBufferingCompleted(take);
            if (mVideoController != null) {
                mVideoController.onBufferingCompleted(take);
            }
        }

        @Override public void onVideoSizeChanged(int width, int height) {
            super.onVideoSizeChanged(width, height);
            if (mVideoController != null) {
                mVideoController.onVideoSizeChanged(width, height);
            }
        }

        @Override public void onAdvancedEvent(int type, Bundle extras) {
            super.onAdvancedEvent(type, extras);

            // Every advanced event goes to the analytics manager, including the 10091 and 10092
            // events this view sends itself when an ad opens or closes.
            MediaAnalyticsManager.get().trackGlobalMediaEvent(type, extras);

            if (mVideoController != null) {
                mVideoController.onAdvancedEvent(type, extras);
            }
        }
    };




    /**
     * Keyed by listener through PositionUpdateWrapper.equals and hashCode, so there is one entry
     * per listener.
     */
    private final Set<PositionUpdateWrapper> mPositionUpdateWrappers = new ArraySet<>();
    private final HandlerTimer mPositionTimer = new HandlerTimer() {
        // Each tick, if any listener is registered and the display is in playback state, reads the
        // position once, opens a due mid-roll, and hands the same position to every listener. The
        // returned interval starts at -1 and is folded with each wrapper's interval through
        // chooseInterval; it stays -1 when nothing could be updated.
        @Override protected long onUpdate() {
            long interval = -1;
            if (canUpdatePosition()) {
                long position = getCurrentPosition();

                // Mid-rolls are checked against the tick's position, so one opens on the first
                // tick at or past its mediaPosition, up to one interval late; with only the
                // default listener that is up to 500 ms.
                MediaAdvertisement.MediaAdSlot slot = checkMidroll(position);
                if (slot != null) {
                    openAdvertisement(slot);
                }

                for (PositionUpdateWrapper wrapper : mPositionUpdateWrappers) {
                    interval = chooseInterval(interval, wrapper.interval);
                    wrapper.listener.onPositionUpdate(position);
                }
            }
            return interval;
        }
    };




    /**
     * Helper that receives open and close requests; its callbacks come back through
     * mAdvertisementListener.
     */
    private MediaAdvertisement mAdvertisement;

    /**
     * The slot now showing, or null. While it is non-null, shouldPollPendingAdSlot is false, so no
     * other slot is taken from the queue.
     */
    private MediaAdvertisement.MediaAdSlot mCurrentAdSlot;
    /**
     * Slots still to play for the current media, copied from the request on open; set to null
     * after an error or a release.
     */
    private ArrayDeque<MediaAdvertisement.MediaAdSlot> mPendingAdSlots;

    private MediaAdvertisement.MediaAdvertisementListener mAdvertisementListener = new MediaAdvertisement.MediaAdvertisementListener() {
        @Override public void onAdvertisementOpen(MediaAdvertisement.MediaAdSlot slot) {
            // Ignored when the display does not report feature 1 or the slot is null.
            if (isMediaAdSupported() && slot != null) {
                mCurrentAdSlot = slot;

                if (mAdvertisement != null) {
                    mAdvertisement.show();
                }

                if (mPlayer != null) {
                    // Hiding and pausing depend on the slot's own flags, and closing undoes
                    // exactly the same ones.
                    if (slot.shouldHideVideo()) {
                        mPlayer.hide();
                    }

                    if (slot.shouldPauseVideo()) {
                        mPlayer.pause();
                    }
                }

                // Sent through the wrapper so listeners, analytics and the controller all see the
                // ad opening, after the video has been hidden or paused.
                mMediaListenerWrapper.onAdvancedEvent(10091, createExtras());
            }
        }

        @Override public void onAdvertisementClosed(MediaAdvertisement.MediaAdSlot slot) {
            // A close for any slot other than the one recorded on open is ignored, so a stale
            // close cannot restore the video while another ad is showing.
            if (isMediaAdSupported() && mCurrentAdSlot == slot) {
                mCurrentAdSlot = null;

                if (mAdvertisement != null) {
                    mAdvertisement.hide();
                }

                if (mPlayer != null) {
                    if (slot.shouldHideVideo()) {
                        mPlayer.show();
                    }

                    if (slot.shouldPauseVideo()) {
                        mPlayer.play();
                    }
                }

                // Sent only after the video has been shown and resumed as the slot's flags
                // require.
                mMediaListenerWrapper.onAdvancedEvent(10092, createExtras());
            }
        }

        private Bundle createExtras() {
            Bundle extras = new Bundle();
            extras.putString("from", "BasicVideoView");
            return extras;
        }
    };




    /**
     * Every constructor ends in initialize, so every inflation path sets up the screen-state
     * manager and the background.
     */
    public BasicVideoView(@NonNull Context context) {
        super(context);
        initialize(context);
    }

    public BasicVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public BasicVideoView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BasicVideoView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context);
    }

    private void initialize(Context context) {
        // Must run before onAttachedToWindow calls ScreenStateManager.getInstance().
        ScreenStateManager.createInstance(context);

        // Paints black behind the video when no background is set or the current one is not
        // opaque.
        if (getBackground() == null || !isOpaque()) {
            setBackgroundColor(Color.BLACK);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        mAttachedToWindow = true;

        // Syncs play state to the current screen state first, since screen changes that happened
        // while detached were not received.
        setPlayStateByScreenState(ScreenStateManager.getInstance().isScreenOn(true));

        if (!mScreenStateReceiverRegistered) {
            ScreenStateManager.getInstance().registerScreenStateReceiver(mScreenStateReceiver);
            mScreenStateReceiverRegistered = true;
        }

        // Being attached is one of the conditions for the rotation observer, so it is re-evaluated
        // here, on detach and on visibility change.
        updateRotationObserver();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before the rest of the detach work so updateRotationObserver below sees the view
        // as detached and disables the observer.
        mAttachedToWindow = false;

        super.onDetachedFromWindow();

        if (mScreenStateReceiverRegistered) {
            ScreenStateManager.getInstance().unregisterScreenStateReceiver(mScreenStateReceiver);
            mScreenStateReceiverRegistered = false;
        }

        updateRotationObserver();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateRotationObserver();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Window focus is forwarded to the full-screen manager, the only user of it in this view.
        mFullScreenManager.onWindowFocusChanged(hasWindowFocus);
    }

    /**
     * Keeps the rotation observer enabled only while full-screen on landscape is set
     * and the view is attached and shown.
     */
    private void updateRotationObserver() {
        // Orientation is forgotten on each re-evaluation, so until the next callback
        // onFullScreenChanged sees -1 rather than a reading taken before the view was hidden or
        // detached.
        mCurrentScreenOrientation = -1;
        RotationObserver observer = mScreenRotationObserver;
        if (mFullScreenOnLandscape && mAttachedToWindow && isShown()) {
            if (observer == null) {
                observer = new RotationObserver(this);
                mScreenRotationObserver = observer;
            }
            observer.enable();
        } else if (observer != null) {
            observer.disable();
        }
    }

    /**
     * Called by RotationObserver. While a manual change waits, readings are only compared against
     * it: a landscape reading clears a LANDSCAPE wait, any non-landscape reading clears a PORTRAIT
     * wait, and the clearing reading does not itself change full-screen. Example: the user leaves
     * full-screen while in landscape, so PORTRAIT is awaited; landscape readings are ignored until
     * a portrait one arrives, and the next landscape reading then enters full-screen.
     */
    void onScreenRotationChanged(int orientation) {
        mCurrentScreenOrientation = orientation;
        boolean landscape = ScreenRotationManager.isLandscape(orientation);

        if (mWaitingScreenRotation != WAITING_SCREEN_ROTATION_NONE) {
            if (landscape) {
                if (mWaitingScreenRotation == WAITING_SCREEN_ROTATION_LANDSCAPE) {
                    mWaitingScreenRotation = WAITING_SCREEN_ROTATION_NONE;
                }
            } else {
                if (mWaitingScreenRotation == WAITING_SCREEN_ROTATION_PORTRAIT) {
                    mWaitingScreenRotation = WAITING_SCREEN_ROTATION_NONE;
                }
            }
        } else {
            setFullScreen(landscape);
        }
    }




    /**
     * Acts only in playback state. Example: playing when the screen goes off, so it pauses and
     * sets the flag; on screen-on it plays and clears it. If the user paused before screen-off,
     * isPlaying is false, the flag stays false, and screen-on leaves playback paused.
     */
    private void setPlayStateByScreenState(boolean screenOn) {
        if (isInPlaybackState()) {
            if (screenOn) {
                if (mResumeWhenScreenOn) {
                    play();
                    mResumeWhenScreenOn = false;
                }
            } else {
                if (isPlaying()) {
                    pause();
                    mResumeWhenScreenOn = true;
                }
            }
        }
    }




    /**
     * Returns true, after leaving full-screen, only when full-screen is on and the controller is a
     * CommonVideoController supporting full-screen controls; otherwise it returns false and
     * changes nothing, leaving the caller to handle the back press.
     */
    public boolean back() {
        final boolean result;
        if (isFullScreen() && mVideoController instanceof CommonVideoController && ((CommonVideoController) mVideoController).isSupportFullscreenControls()) {
            setFullScreen(false);
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Changes the aspect ratio mode of the video display.
     *
     * @param ratioMode The ratio mode to be set.
     */
    public void setAspectRatioMode(int ratioMode) {
        if (mPlayer != null) {
            mPlayer.setAspectRatioMode(ratioMode);
        }
    }

    /**
     * Gets the aspect ratio mode currently.
     *
     * @see #setAspectRatioMode(int)
     */
    public int getAspectRatioMode() {
        // 0 when no display is set.
        return mPlayer != null ? mPlayer.getAspectRatioMode() : 0;
    }




    /**
     * Sets whether the screen rotation is observed for switching full-screen on landscape.
     *
     * @param onLandscape Whether the feature performs on landscape.
     */
    public void setFullScreenOnLandscape(boolean onLandscape) {
        mFullScreenOnLandscape = onLandscape;
        // Re-evaluated at once, so turning the feature off disables the observer and turning it on
        // enables it if the view is attached and shown.
        updateRotationObserver();
    }

    public void setFullScreen(boolean fullScreen) {
        // A repeat of the current state is ignored, so listeners, the manager and the controller
        // hear only real changes.
        if (mFullScreen != fullScreen) {
            mFullScreen = fullScreen;

            onFullScreenChanged(mFullScreen);

            if (mVideoController != null) {
                // Controller UI mode is 1 in full-screen and 0 otherwise.
                mVideoController.setUIMode(mFullScreen ? 1 : 0);
            }
        }
    }

    public boolean isFullScreen() {
        return mFullScreen;
    }

    private void onFullScreenChanged(boolean fullScreen) {
        // Records which orientation to wait for when the requested mode does not match the current
        // one. When it already matches, any earlier wait is cleared.
        if (mFullScreenOnLandscape) {
            mWaitingScreenRotation = WAITING_SCREEN_ROTATION_NONE;
            if (fullScreen) {
                if (!ScreenRotationManager.isLandscape(mCurrentScreenOrientation)) {
                    mWaitingScreenRotation = WAITING_SCREEN_ROTATION_LANDSCAPE;
                }
            } else {
                if (!ScreenRotationManager.isPortrait(mCurrentScreenOrientation)) {
                    mWaitingScreenRotation = WAITING_SCREEN_ROTATION_PORTRAIT;
                }
            }
        }

        // After the wait state is set, the display is told first, then the full-screen manager,
        // then listeners, so listeners run after the display and system UI have been asked to
        // switch.
        if (mPlayer != null) {
            mPlayer.action(new VideoScreen.PlayerAction(VideoScreen.ACTION_FULLSCREEN, fullScreen));
        }

        mFullScreenManager.setFullScreen(fullScreen);

        dispathFullScreenChangedListener(fullScreen);
    }




    public void setFullScreenOrientation(int orientation) {
        mFullScreenManager.setFullScreenOrientation(orientation);
    }

    public void setFullScreenSystemUiSupported(boolean supported) {
        mFullScreenManager.setFullScreenSystemUiSupported(supported);
    }

    public boolean isFullScreenSystemUiEnabled() {
        return mFullScreenManager.isFullScreenSystemUiEnabled();
    }

    public void setFullScreenSystemUiShown(boolean shown) {
        mFullScreenManager.setFullScreenSystemUiShown(shown);
    }

    /**
     * Null is ignored, and a duplicate collapses into the existing set entry.
     */
    public void addFullScreenSystemUiCallbacks(FullScreenSystemUiCallbacks callbacks) {
        if (callbacks != null) {
            mFullScreenSystemUiCallbacks.add(callbacks);
        }
    }

    public void removeFullScreenSystemUiCallbacks(FullScreenSystemUiCallbacks callbacks) {
        if (callbacks != null) {
            mFullScreenSystemUiCallbacks.remove(callbacks);
        }
    }




    /**
     * Registration only, keyed by getScreenId; the display is not attached until it is switched
     * to.
     */
    void addVideoView(VideoScreen display) {
        mVideoViews.put(display.getScreenId(), display);
    }

    /**
     * Removes whatever is stored under this display's id, even if a different display was
     * registered under it later.
     */
    void removeVideoView(VideoScreen display) {
        mVideoViews.remove(display.getScreenId());
    }

    /**
     * A null id returns null instead of being looked up.
     */
    VideoScreen getVideoView(String screenId) {
        return screenId == null ? null : mVideoViews.get(screenId);
    }

    /**
     * Gets current video display used in the video view.
     *
     * @return The video display has been set by {@link #setVideoDisplay(VideoScreen)}, {@code null} if not set.
     * @see #switchVideoDisplay(String)
     */
    public VideoScreen getVideoDisplay() {
        return mPlayer;
    }

    /**
     * Switches the current video display to the one registered with the given id.
     *
     * @param screenId Indicate the {@link VideoScreen#getScreenId()} identifies the video display.
     * @see #getVideoView(String)
     */
    public void switchVideoDisplay(String screenId) {
        switchVideoDisplay(screenId, true);
    }

    /**
     * Switches the current video display to the one registered with the given id.
     *
     * @param screenId Indicate the {@link VideoScreen#getScreenId()} identifies the video display.
     * @param releaseCurrentMedia Whether to release the media of the current video display.
     * @see #getVideoView(String)
     */
    public void switchVideoDisplay(String screenId, boolean releaseCurrentMedia) {
        // An unknown or null id leaves the current display unchanged.
        VideoScreen display = getVideoView(screenId);
        if (display != null) {
            setVideoDisplay(display, releaseCurrentMedia);
        }
    }

    /**
     * Sets video display which is used in the player.
     *
     * @param display The video display to be used to show the player.
     * @see #setVideoDisplay(VideoScreen, boolean)
     */
    protected void setVideoDisplay(VideoScreen display) {
        setVideoDisplay(display, true);
    }

    /**
     * Sets video display which is used in the player.
     *
     * @param display The video display to be used to show the player.
     * @param releaseCurrentMedia Whether to release the media of the current video display.
     */
    protected void setVideoDisplay(VideoScreen display, boolean releaseCurrentMedia) {
        // Switching runs in this order: the old display optionally releases its media, loses this
        // view's listeners and returns a bundle from onDetach; the controller is reset; then the
        // new display gets both wrappers and the bundle in onAttach.
        if (mPlayer != display) {
            final VideoScreen lastVideo = mPlayer;

            if (lastVideo != display) {
                mPlayer = display;

                // Stays null when there was no previous display, so the first display attaches
                // without a bundle.
                VideoScreenBundle videoBundle = null;
                if (lastVideo != null) {
                    if (releaseCurrentMedia) {
                        lastVideo.releaseMedia();
                    }
                    lastVideo.setMetadataUpdateListener(null);
                    lastVideo.setMediaEventListener(null);
                    videoBundle = lastVideo.onDetach();
                }

                // Reset on every switch, even when the new display is null.
                if (mVideoController != null) {
                    mVideoController.reset();
                }

                if (mPlayer != null) {
                    mPlayer.setMediaEventListener(mMediaListenerWrapper);
                    mPlayer.setMetadataUpdateListener(mMetadataUpdateWrapper);
                    mPlayer.onAttach(mVideoScreenHandler, videoBundle);
                }
            }
        }
    }

    /**
     * False when no display is set; otherwise the display decides.
     */
    public boolean checkVSupportedFeature(int feature) {
        return mPlayer == null ? false : mPlayer.checkSupportedFeature(feature);
    }




    /**
     * Sets video controller to the video view.
     *
     * @param controller A object to control the media.
     */
    public void setVideoController(VideoController controller) {
        // The old controller is unbound before the new one is bound; setting the same controller
        // again does nothing, and null only unbinds.
        final VideoController lastController = mVideoController;
        if (lastController != controller) {
            mVideoController = controller;

            if (lastController != null) {
                lastController.unbindVideo();
            }

            if (mVideoController != null) {
                mVideoController.bindVideo(this);
            }
        }
    }

    /**
     * Gets video controller specified in video view currently.
     *
     * @return The video controller has been set by {@link #setVideoController(VideoController)},
     * it might be {@code null} if not set.
     */
    public VideoController getVideoController() {
        return mVideoController;
    }

    /**
     * Adds a media event listener.
     *
     * @param l A media event listener.
     */
    public void addMediaEventListener(MediaEventListener l) {
        mMediaListenerWrapper.add(l);
    }

    /**
     * Removes a media event listener which has been {@link #addMediaEventListener(MediaEventListener)}.
     *
     * @param l The media event listener.
     */
    public void removeMediaEventListener(MediaEventListener l) {
        mMediaListenerWrapper.remove(l);
    }

    /**
     * <p>Adds an {@link OnPositionUpdateListener} to listen to position changed regularly,
     * and performs a {@link OnPositionUpdateListener#onPositionUpdate(long)} callback.</p>
     *
     * <p style="color:#FF0000;"><strong> This method will request the current position
     * using the specified interval to call the listener's callback.</strong></p>
     *
     * @param listener The listener to perform a callback when position changed.
     *
     * @throws NullPointerException If {@code listener} param is null.
     * @throws IllegalArgumentException If {@code interval} param is invalid.
     *
     * @see #addOnPositionUpdateListener(OnPositionUpdateListener, long)
     * @see #removeOnPositionUpdateListener(OnPositionUpdateListener)
     */
    @Override
    public void addOnPositionUpdateListener(OnPositionUpdateListener listener) throws NullPointerException, IllegalArgumentException {
        addOnPositionUpdateListener(listener, 500);
    }

    /**
     * <p> Adds an {@link OnPositionUpdateListener} to listen to position changed regularly,
     * and performs a {@link OnPositionUpdateListener#onPositionUpdate(long)} callback.</p>
     *
     * <p style="color:#FF0000;"><strong> This method will request the current position
     * using the specified interval to call the listener's callback.</strong></p>
     *
     * @param listener The listener to perform a callback when position changed.
     * @param interval Indicates the time interval the listener get called, in milliseconds.
     *
     * @throws NullPointerException If {@code listener} param is null.
     * @throws IllegalArgumentException If {@code interval} param is invalid.
     *
     * @see #addOnPositionUpdateListener(OnPositionUpdateListener)
     * @see #removeOnPositionUpdateListener(OnPositionUpdateListener)
     */
    @Override
    public void addOnPositionUpdateListener(OnPositionUpdateListener listener, long interval) throws NullPointerException, IllegalArgumentException {
        // Both checks run before anything is stored, so a bad call leaves the set unchanged.
        if (listener == null) {
            throw new NullPointerException("Listener must NOT be null.");
        }

        if (interval <= 0L) {
            throw new IllegalArgumentException("Interval must greater than 0.");
        }

        // Equality is by listener, so adding a listener that is already present keeps its first
        // interval: adding L at 500 and then L at 100 leaves L at 500.
        mPositionUpdateWrappers.add(new PositionUpdateWrapper(listener, interval));

        // Starts the timer only if the display is already in playback state; otherwise onPrepared
        // or onResume starts it later.
        startUpdatePosition();
    }

    /**
     * Removes a position update listener which has been {@link #addOnPositionUpdateListener(OnPositionUpdateListener)}.
     *
     * @param listener The listener to perform a callback when position changed.
     *
     * @see #addOnPositionUpdateListener(OnPositionUpdateListener)
     * @see #addOnPositionUpdateListener(OnPositionUpdateListener, long)
     */
    @Override public void removeOnPositionUpdateListener(OnPositionUpdateListener listener) {
        // Matches by identity rather than equals, and a null listener is ignored. Ticks after the
        // last removal find canUpdatePosition false and return -1.
        if (listener != null) {
            Set<PositionUpdateWrapper> wrappers = mPositionUpdateWrappers;
            PositionUpdateWrapper updater = null;
            for (PositionUpdateWrapper wrapper : wrappers) {
                if (wrapper != null && wrapper.listener == listener) {
                    updater = wrapper;
                    break;
                }
            }

            if (updater != null) {
                wrappers.remove(updater);
            }
        }
    }

    private void startUpdatePosition() {
        if (canUpdatePosition()) {
            mPositionTimer.startUpdate();
        }
    }

    private void stopUpdatePosition() {
        // Stops the timer only when it is running.
        if (mPositionTimer.isUpdating()) {
            mPositionTimer.stopUpdate();
        }
    }

    private boolean canUpdatePosition() {
        // Needs at least one listener and a display in playback state; false when there is no
        // display.
        return mPositionUpdateWrappers.size() > 0 && isInPlaybackState();
    }




    interface OnFullScreenChangedListener {
        public void onFullScreenChanged(boolean fullScreen);
    }

    public void addOnFullScreenChangedListener(OnFullScreenChangedListener listener) {
        if (listener != null) {
            // Created lazily on the first add.
            if (mFullScreenChangedListeners == null) {
                mFullScreenChangedListeners = new ArrayList<OnFullScreenChangedListener>();
            }

            // Duplicates are rejected, so each listener is called once per change.
            if (!mFullScreenChangedListeners.contains(listener)) {
                mFullScreenChangedListeners.add(listener);
            }
        }
    }

    public void removeOnFullScreenChangedListener(OnFullScreenChangedListener listener) {
        if (listener != null && mFullScreenChangedListeners != null) {
            mFullScreenChangedListeners.remove(listener);
        }
    }

    protected void dispathFullScreenChangedListener(boolean fullscreen) {
        // Iterates over a clone, so a listener that adds or removes listeners during its callback
        // does not disturb this pass; such changes apply from the next change.
        if (mFullScreenChangedListeners != null && !mFullScreenChangedListeners.isEmpty()) {
            @SuppressWarnings("unchecked")
            List<OnFullScreenChangedListener> listeners = (List<OnFullScreenChangedListener>) mFullScreenChangedListeners.clone();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).onFullScreenChanged(fullscreen);
            }
        }
    }




    /**
     * <p style="color:#FF0000;"><strong>Set the {@link MediaAdvertisement} for the video view.</strong></p>
     *
     * @param advertisement The helper to send media advertisement events.
     */
    public void setMediaAdvertisement(MediaAdvertisement advertisement) {
        // Both the old and the new helper are hidden; only the new one gets the callback, and
        // passing the same object again does nothing.
        final MediaAdvertisement lastAdvertisement = mAdvertisement;
        if (lastAdvertisement != advertisement) {
            mAdvertisement = advertisement;

            if (lastAdvertisement != null) {
                lastAdvertisement.hide();
                lastAdvertisement.unregisterCallback();
            }

            if (mAdvertisement != null) {
                mAdvertisement.hide();
                mAdvertisement.registerCallback(mAdvertisementListener);
            }
        }
    }

    /**
     * Get the {@link MediaAdvertisement} set by {@link #setMediaAdvertisement(MediaAdvertisement)}.
     *
     * @return May return null if not use set to the video view.
     */
    public MediaAdvertisement getMediaAdvertisement() {
        return mAdvertisement;
    }

    /**
     * Opens the specified media ad slot.
     *
     * @param slot The media ad slot to be opened.
     */
    public void openAdvertisement(MediaAdvertisement.MediaAdSlot slot) {
        // Does nothing without feature 1 on the display or without a helper; the slot becomes
        // current only when the helper reports it open through mAdvertisementListener.
        if (isMediaAdSupported() && mAdvertisement != null) {
            mAdvertisement.openAdvertisement(slot);
        }
    }

    /**
     * Closes the specified ad slot.
     *
     * @param slot The ad slot specified.
     */
    public void closeAdvertisement(MediaAdvertisement.MediaAdSlot slot) {
        if (isMediaAdSupported() && mAdvertisement != null) {
            mAdvertisement.closeAdvertisement(slot);
        }
    }

    private void notifyAdvertisementMediaOpen(MediaRequest request) {
        // Only a request with a non-empty slot list and a set helper rebuilds the queue. Example:
        // slots [PRE_ROLL, MID_ROLL at 30000, POST_ROLL] leave [MID_ROLL at 30000, POST_ROLL] here
        // once the pre-roll is taken.
        if (request.getMediaAdvertisement() != null && !request.getMediaAdvertisement().isEmpty()
                && mAdvertisement != null) {
            mPendingAdSlots = new ArrayDeque<MediaAdvertisement.MediaAdSlot>(request.getMediaAdvertisement());
            mAdvertisement.onMediaOpen(request);

            MediaAdvertisement.MediaAdSlot slot = checkPreroll();
            if (slot != null) {
                openAdvertisement(slot);
            }
        }
    }

    private void notifyAdvertisementMediaPrepared() {
        if (mAdvertisement != null) {
            // The helper learns whether the media is live and its duration, which is -1 when no
            // display is set.
            mAdvertisement.onMediaPrepared(isLive(), getDuration());
        }
    }

    private void notifyAdvertisementMediaRelease() {
        // The queue is dropped before the helper hears of the release.
        clearPendingAdSlots();
        if (mAdvertisement != null) {
            mAdvertisement.onMediaRelease();
        }
    }

    private void clearPendingAdSlots() {
        if (mPendingAdSlots != null) {
            mPendingAdSlots.clear();
            mPendingAdSlots = null;
        }
    }

    /**
     * Only the front slot is looked at; it is removed and returned when it is a pre-roll.
     */
    private MediaAdvertisement.MediaAdSlot checkPreroll() {
        if (isMediaAdSupported() && shouldPollPendingAdSlot()) {
            MediaAdvertisement.MediaAdSlot slot = mPendingAdSlots.peekFirst();
            if (slot.type == MediaAdvertisement.MediaAdSlot.PRE_ROLL) {
                mPendingAdSlots.pollFirst();
                return slot;
            }
        }
        return null;
    }

    /**
     * Only the back slot is looked at, so a post-roll must be last in the request's list to be
     * found.
     */
    private MediaAdvertisement.MediaAdSlot checkPostroll() {
        if (isMediaAdSupported() && shouldPollPendingAdSlot()) {
            MediaAdvertisement.MediaAdSlot slot = mPendingAdSlots.peekLast();
            if (slot.type == MediaAdvertisement.MediaAdSlot.POST_ROLL) {
                mPendingAdSlots.pollLast();
                return slot;
            }
        }
        return null;
    }

    /**
     * Only the front slot is checked, so slots must be in play order. Example: with queue [MID at
     * 30000, MID at 60000, POST], position 31000 returns the first slot, 59000 returns nothing,
     * and 60500 returns the second. A MID_ROLL_OVERLAY is handled the same way.
     */
    private MediaAdvertisement.MediaAdSlot checkMidroll(long position) {
        if (isMediaAdSupported() && shouldPollPendingAdSlot()) {
            MediaAdvertisement.MediaAdSlot slot = mPendingAdSlots.peekFirst();
            if (  (slot.type == MediaAdvertisement.MediaAdSlot.MID_ROLL || slot.type == MediaAdvertisement.MediaAdSlot.MID_ROLL_OVERLAY)
                    && slot.mediaPosition <= position ) {
                mPendingAdSlots.pollFirst();
                return slot;
            }
        }
        return null;
    }

    private boolean shouldPollPendingAdSlot() {
        // False while a slot is showing, so a due slot waits until the current one closes and then
        // opens on the next check.
        return mAdvertisement != null && mPendingAdSlots != null && !mPendingAdSlots.isEmpty() && mCurrentAdSlot == null;
    }

    private boolean isMediaAdSupported() {
        // Ad handling is gated on the active display reporting feature 1, and it is off when no
        // display is set.
        return checkVSupportedFeature(1);
    }

    /**
     * Seeks to the live position.
     */
    public void seekToLive() {
        if (isLive()) {
            // Passes a position far beyond any real media length, and only for live media.
            seek(Long.MAX_VALUE / 1000);
        }
    }




    @Override public void setConfigurator(MediaConfigurator configurator) {
        if (mPlayer != null) {
            mPlayer.setConfigurator(configurator);
        }
    }

    @Override public MediaConfigurator getConfigurator() {
        return mPlayer != null ? mPlayer.getConfigurator() : null;
    }

    @Override public void openMedia(MediaRequest request) throws NullPointerException {
        // Without a display the request is dropped and no exception is thrown here.
        if (mPlayer != null) {
            mPlayer.openMedia(request);
        }
    }

    @Override public void play() {
        if (mPlayer != null) {
            mPlayer.play();
        }
    }

    @Override public void pause() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    @Override public void releaseMedia() {
        if (mPlayer != null) {
            mPlayer.releaseMedia();
        }
    }

    @Override public void release() {
        if (mPlayer != null) {
            mPlayer.release();
        }
    }

    @Override public void seek(long position) {
        if (mPlayer != null) {
            mPlayer.seek(position);
        }
    }

    @Override public void mute(boolean mute) {
        if (mPlayer != null) {
            mPlayer.mute(mute);
        }
    }

    @Override public boolean isMute() {
        return mPlayer != null && mPlayer.isMute();
    }

    @Override public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    @Override public boolean isCompleted() {
        return mPlayer != null && mPlayer.isCompleted();
    }

    @Override public boolean isLive() {
        return mPlayer != null && mPlayer.isLive();
    }

    @Override public boolean isInPlaybackState() {
        return mPlayer != null && mPlayer.isInPlaybackState();
    }

    @Override public MediaInfo getMediaInfo() {
        return mPlayer != null ? mPlayer.getMediaInfo() : null;
    }

    @Override public MediaRequest getMediaRequest() {
        return mPlayer != null ? mPlayer.getMediaRequest() : null;
    }

    @Override public long getCurrentPosition() {
        // -1 for position, and likewise for duration, when no display is set.
        return mPlayer != null ? mPlayer.getCurrentPosition() : -1L;
    }

    @Override public long getDuration() {
        return mPlayer != null ? mPlayer.getDuration() : -1L;
    }

    @Override public boolean isMBR() {
        return mPlayer != null && mPlayer.isMBR();
    }

    @Override public List<QualityLevel> getQualityLevels() {
        return mPlayer != null ? mPlayer.getQualityLevels() : null;
    }

    @Override public QualityLevel getCurrentQuality() {
        return mPlayer != null ? mPlayer.getCurrentQuality() : null;
    }

    @Override public void setQuality(QualityLevel bitrate) {
        if (mPlayer != null) {
            mPlayer.setQuality(bitrate);
        }
    }

    @Override public boolean isMultiAudioTrack() {
        return mPlayer != null && mPlayer.isMultiAudioTrack();
    }

    @Override public List<AudioTrack> getAudioTracks() {
        return mPlayer != null ? mPlayer.getAudioTracks() : null;
    }

    @Override public AudioTrack getCurrentAudioTrack() {
        return mPlayer != null ? mPlayer.getCurrentAudioTrack() : null;
    }

    @Override public void setAudioTrack(AudioTrack stream) {
        if (mPlayer != null) {
            mPlayer.setAudioTrack(stream);
        }
    }

    @Override public boolean isMultiTextTrack() {
        return mPlayer != null && mPlayer.isMultiTextTrack();
    }

    @Override public List<TextTrack> getTextTracks() {
        return mPlayer != null ? mPlayer.getTextTracks() : null;
    }

    @Override public TextTrack getCurrentTextTrack() {
        return mPlayer != null ? mPlayer.getCurrentTextTrack() : null;
    }

    @Override public void setTextTrack(TextTrack stream) {
        if (mPlayer != null) {
            mPlayer.setTextTrack(stream);
        }
    }

    @Override public void setPlaybackSpeed(double speed) {
        if (mPlayer != null) {
            mPlayer.setPlaybackSpeed(speed);
        }
    }

    @Override public double getPlaybackSpeed() {
        // 1.0 when no display is set.
        return mPlayer != null ? mPlayer.getPlaybackSpeed() : 1d;
    }

    @Override public void setMediaEventListener(MediaEventListener listener) {
        // The display's listener slot already holds mMediaListenerWrapper, so callers must add
        // listeners to the wrapper instead; this always throws.
        throw new UnsupportedOperationException("DO NOT support setMediaEventListener, please use addMediaEventListener/removeMediaEventListener");
    }

    @Override public void setMetadataUpdateListener(MetadataUpdateListener listener) {
        // Only stored; the wrapper installed on displays forwards to it, and null stops
        // forwarding.
        mMetadataUpdateListener = listener;
    }

    public interface FullScreenSystemUiCallbacks {
        void onFullScreenSystemUiEnabled();
        void onFullScreenSystemUiDisabled();
        void onFullScreenSystemUiShown();
        void onFullScreenSystemUiHidden();
    }

    /**
     * Holds the view weakly so the observer does not keep a detached view reachable; once the view
     * is collected, rotations are dropped.
     */
    private static class RotationObserver extends ScreenRotationManager.ScreenRotationObserver {
        private final WeakReference<BasicVideoView> mReference;
        RotationObserver(BasicVideoView view) {
            super(view.getContext());
            mReference = new WeakReference<BasicVideoView>(view);
        }

        @Override public void onScreenRotationChanged(int rotation, int orientation) {
            final BasicVideoView view = mReference.get();
            if (view != null) {
                view.onScreenRotationChanged(orientation);
            }
        }
    }

    /**
     * Declares the view used in video view implements this interface should be responsible
     * for controlling the layer overlayed on top of the video display.
     */
    public interface VideoLayer {

        /**
         * Call back the interface when need to hide the video layer.
         */
        void hide();

        /**
         * Call back the interface when need to show the video layer.
         */
        void show();
    }

    /**
     * Pairs a listener with its requested interval. Equality and hash use only the listener, and
     * equals also accepts a bare OnPositionUpdateListener.
     */
    private static final class PositionUpdateWrapper {
        final long interval;
        final OnPositionUpdateListener listener;

        PositionUpdateWrapper(OnPositionUpdateListener listener, long interval) {
            this.interval = interval;
            this.listener = listener;
        }

        @Override public int hashCode() {
            return listener.hashCode();
        }

        @Override public boolean equals(Object o) {
            OnPositionUpdateListener ol = null;

            if (o instanceof PositionUpdateWrapper) {
                ol = ((PositionUpdateWrapper) o).listener;
            } else if (o instanceof OnPositionUpdateListener) {
                ol = ((OnPositionUpdateListener) o);
            }

            return ol != null && listener.equals(ol);
        }
    }
}

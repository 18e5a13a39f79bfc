/*
 * Base class for on-screen video controls that attach to a BasicVideoView and follow its playback
 * events. bindVideo registers this view for the video's full-screen UI and position callbacks. The
 * media event callbacks then drive a small state machine (idle, playback, error) and a buffering
 * flag. Buffering, seek, pause, resume and completion events call refreshComponents directly, and
 * state changes reach it through onControllerStateChanged. refreshComponents is an empty hook that
 * subclasses override to redraw. Commands such as seekTo or pauseMedia forward to the bound view
 * and are dropped while none is bound.
 */
package com.garlavo.media.controller;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.FrameLayout;

import com.garlavo.media.core.BasicVideoView;
import com.garlavo.media.core.MediaRequest;
import com.garlavo.media.core.OnPositionUpdateSupport;
import com.garlavo.media.core.VideoController;
import com.garlavo.media.core.model.AudioTrack;
import com.garlavo.media.core.model.BaseTrack;
import com.garlavo.media.core.model.QualityLevel;
import com.garlavo.media.core.model.TextTrack;

import java.util.List;

public class BaseVideoController extends FrameLayout implements VideoController,
        BasicVideoView.FullScreenSystemUiCallbacks, OnPositionUpdateSupport.OnPositionUpdateListener {

    /**
     * Last seen Configuration orientation; it starts at the int default 0 and is filled in by
     * initialize without firing onScreenOrientationChanged.
     */
    private int mScreenOrientation;

    /**
     * Holds one of the CONTROLLER_STATE_ constants; after construction it is changed only through
     * setControllerState, so subclasses hear every transition.
     */
    private int mCurrentControllerState;

    /**
     * True from onBuffering until the next onBufferingCompleted, onCompletion, onError or
     * onReleaseMedia.
     */
    private boolean mBuffering;

    private BasicVideoView mVideoView;

    /**
     * Null until onSeekRangeChanged reports a window, and null again after onReleaseMedia, so
     * callers of getSeekRange must handle null.
     */
    protected Pair<Long, Long> mSeekRange = null;

    public final static int CONTROLLER_STATE_IDLE = 1;

    public final static int CONTROLLER_STATE_PLAYBACK = 8;

    public final static int CONTROLLER_STATE_ERROR = 4;

    public BaseVideoController(@NonNull Context context) {
        super(context);
        initialize(context);
    }

    public BaseVideoController(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public BaseVideoController(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    @TargetApi(21)
    public BaseVideoController(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr,
                               @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context);
    }

    /**
     * Sets the first state directly rather than through setControllerState, so no
     * onControllerStateChanged call runs during the super constructor, before subclass fields are
     * initialised.
     */
    private void initialize(Context context) {
        mCurrentControllerState = CONTROLLER_STATE_IDLE;

        int orientation = context.getResources().getConfiguration().orientation;

        setScreenOrientation(orientation, true);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setScreenOrientation(newConfig.orientation, false);
    }

    /**
     * The hook fires only on a real change after construction. Going from portrait to landscape
     * calls onScreenOrientationChanged(true), while the same orientation again, or the first call
     * from initialize, does nothing further.
     */
    private void setScreenOrientation(int orientation, boolean init) {
        if (mScreenOrientation != orientation) {
            mScreenOrientation = orientation;

            if (!init) {
                onScreenOrientationChanged(mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE);
            }
        }
    }

    protected void onScreenOrientationChanged(boolean landScape) {
        //Empty
    }

    private void onAdEnd() {
    }

    public final boolean isLandscape() {
        return mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * These queries return false, and position and duration return 0, while no video is bound.
     */
    public boolean isPlaying() {
        return mVideoView != null && mVideoView.isPlaying();
    }

    public boolean isBuffering() {
        // Reports false whenever no video is bound, even if the flag is still set.
        return mVideoView != null && mBuffering;
    }

    private void setBuffering(boolean buffering) {
        if (mBuffering != buffering) {
            mBuffering = buffering;
        }
    }

    public boolean isCompleted() {
        return mVideoView != null && mVideoView.isCompleted();
    }

    public boolean isLive() {
        return mVideoView != null && mVideoView.isLive();
    }

    public boolean isFullScreen() {
        return mVideoView != null && mVideoView.isFullScreen();
    }

    public boolean isMultiVideoTrack() {
        return mVideoView != null && mVideoView.isMBR();
    }

    public boolean isMultiAudioTrack() {
        return mVideoView != null && mVideoView.isMultiAudioTrack();
    }

    public boolean isMultiTextTrack() {
        return mVideoView != null && mVideoView.isMultiTextTrack();
    }

    public boolean isInPlaybackState() {
        return mVideoView != null && mVideoView.isInPlaybackState();
    }

    public long getCurrentPosition() {
        return mVideoView != null ? mVideoView.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return mVideoView != null ? mVideoView.getDuration() : 0;
    }

    public Pair<Long, Long> getSeekRange() {
        return mSeekRange;
    }

    /**
     * When isMultiTextTrack is false the result is false without any scan; otherwise it returns
     * true at the first closed-caption track.
     */
    protected boolean hasClosedCaption() {
        if (isMultiTextTrack()) {
            List<TextTrack> tracks = mVideoView.getTextTracks();
            for (TextTrack track : tracks) {
                if (track.isClosedCaption()) {
                    return true;
                }
            }
        }

        return false;
    }

    public final int getControllerState() {
        return mCurrentControllerState;
    }

    public final BasicVideoView getVideoView() {
        return mVideoView;
    }

    protected void refreshComponents() {
        //Empty
    }

    protected void postRefreshComponents() {
        //empty
    }

    public void setFullScreen(boolean fullScreen) {
        if (mVideoView != null) {
            mVideoView.setFullScreen(fullScreen);
        }
    }

    public void toggleAspectRatio() {
        if (mVideoView != null) {
            // 0 = fit, 1 = fill
            mVideoView.setAspectRatioMode(isAspectRatioFill() ? 0 : 1);

            // Refreshes so the controls show the new mode.
            refreshComponents();
        }
    }

    protected boolean isAspectRatioFill() {
        return mVideoView != null && mVideoView.getAspectRatioMode() == 1;
    }

    protected void onFullScreenChanged(boolean fullScreen) {
        //Empty
    }

    /**
     * Setting the current state again is ignored, so onControllerStateChanged and its refresh run
     * once per transition.
     */
    protected final void setControllerState(int controllerState) {
        if (mCurrentControllerState != controllerState) {
            mCurrentControllerState = controllerState;
            onControllerStateChanged(mCurrentControllerState);
        }
    }

    protected void onControllerStateChanged(int controllerState) {
        refreshComponents();
    }

    public void seekTo(long position) {
        if (mVideoView != null) {
            mVideoView.seek(position);
        }
    }

    public void setQualityLevel(QualityLevel level) {
        if (mVideoView != null) {
            mVideoView.setQuality(level);
        }
    }

    public void setTextTrack(TextTrack stream) {
        if (mVideoView != null) {
            mVideoView.setTextTrack(stream);
        }
    }

    public void setAudioTrack(AudioTrack stream) {
        if (mVideoView != null) {
            mVideoView.setAudioTrack(stream);
        }
    }

    public void resumeMedia() {
        if (mVideoView != null) {
            mVideoView.play();
        }
    }

    public void pauseMedia() {
        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    @Override
    public void setUIMode(int mode) {
        // 1 = full screen, 0 = normal
        onFullScreenChanged(mode == 1);
    }

    @Override
    public int getUIMode() {
        // Reports 1 only when a bound video is full screen; with no video it reports 0.
        return mVideoView != null && mVideoView.isFullScreen() ? 1 : 0;
    }

    @Override
    public void reset() {
        setControllerState(CONTROLLER_STATE_IDLE);
    }

    @Override
    public void bindVideo(BasicVideoView videoView) {
        // Detaches from any earlier view first, so callbacks from the previous video stop before
        // the new one is registered.
        unbindVideo();

        // videoView must be non-null, since it is dereferenced before the field is set.
        videoView.addFullScreenSystemUiCallbacks(this);
        videoView.addOnPositionUpdateListener(this);

        mVideoView = videoView;
    }

    @Override
    public void unbindVideo() {
        // The null check lets this run with nothing bound; the field is cleared either way.
        if (mVideoView != null) {
            mVideoView.removeFullScreenSystemUiCallbacks(this);
            mVideoView.removeOnPositionUpdateListener(this);
        }
        mVideoView = null;
        onAdEnd();
    }

    @Override
    public void onOpen(MediaRequest mediaRequest) {
        //Empty
    }

    @Override
    public void onPrepared() {
        // Preparation moves the controller to playback; a repeated onPrepared causes no extra
        // refresh.
        setControllerState(CONTROLLER_STATE_PLAYBACK);
    }

    @Override
    public void onResume() {
        refreshComponents();
    }

    @Override
    public void onPause() {
        refreshComponents();
    }

    @Override
    public void onCompletion() {
        setBuffering(false);
        refreshComponents();
    }

    /**
     * Errors end buffering and switch to the error state, whose refresh comes through
     * onControllerStateChanged.
     */
    @Override
    public void onError(String message) {
        onAdEnd();
        setBuffering(false);
        setControllerState(CONTROLLER_STATE_ERROR);
    }

    @Override
    public void onReleaseMedia() {
        onAdEnd();
        setBuffering(false);
        // Dropping the range means getSeekRange returns null until a new window is reported.
        mSeekRange = null;
        setControllerState(CONTROLLER_STATE_IDLE);
    }

    @Override
    public void onSeek(long time) {
        refreshComponents();
    }

    @Override
    public void onSeekCompleted() {
        onAdEnd();
        refreshComponents();
    }

    @Override
    public void onQualityLevelsLoaded(List<QualityLevel> bitrates) {
        //Empty
    }

    @Override
    public void onQualityChanged(QualityLevel bitrate, boolean automatic) {
        //Empty
    }

    @Override
    public void onAudioTracksLoaded(List<AudioTrack> streams) {
        //Empty
    }

    @Override
    public void onAudioTrackChanged(AudioTrack stream) {
        //Empty
    }

    @Override
    public void onTextTracksLoaded(List<TextTrack> streams) {
        //Empty
    }

    @Override
    public void onTextTrackChanged(TextTrack stream) {
        //Empty
    }

    @Override
    public void onBuffering() {
        setBuffering(true);
        refreshComponents();
    }

    @Override
    public void onBufferingCompleted(long bufferedPosition) {
        setBuffering(false);
        refreshComponents();
    }

    @Override
    public void onVideoSizeChanged(int videoWidth, int videoHeight) {
        //Empty
    }

    @Override
    public void onSeekRangeChanged(long beginTime, long endTime) {
        // Stores the latest window, replacing any earlier one.
        mSeekRange = Pair.create(beginTime, endTime);
    }

    @Override
    public void onAdvancedEvent(int type, Bundle adInfo) {
        //Empty
    }

    @Override
    public void onPositionUpdate(long value) {
        //Empty
    }

    @Override
    public void onFullScreenSystemUiEnabled() {
        //Empty
    }

    @Override
    public void onFullScreenSystemUiDisabled() {
        //Empty
    }

    @Override
    public void onFullScreenSystemUiShown() {
        //Empty
    }

    @Override
    public void onFullScreenSystemUiHidden() {
        //Empty
    }

    @Override
    public void show() {
        //Empty
    }

    @Override
    public void hide() {
        //Empty
    }

    public interface AudioTrackSelector extends SettingsTrackSelector<AudioTrack> {

    }

    public interface TextTracksSelector extends SettingsTrackSelector<TextTrack> {

    }

    public interface BitrateSelector extends SettingsTrackSelector<QualityLevel> {

    }

    /**
     * A Selector that also receives the track list and the current track of type T, and reports a
     * user's choice to its OnTrackChangeListener; the three interfaces above fix T for audio, text
     * and quality.
     */
    public interface SettingsTrackSelector<T extends BaseTrack> extends Selector {

        void setOnTrackChangeListener(OnTrackChangeListener<T> listener);

        void onTrackChanged(T track);

        void onTracksLoaded(List<T> track);

        interface OnTrackChangeListener<T extends BaseTrack> {

            void onTrackSelected(T track);
        }
    }

    /**
     * Picker contract: it reports the start and end of a selection to its listener and can be
     * reset.
     */
    public interface Selector {

        void setOnSelectorChangeListener(Selector.OnSelectorChangeListener listener);

        void onReset();

        interface OnSelectorChangeListener {

            void onStartSelecting(Selector selector);

            void onFinishSelecting(Selector selector);
        }

    }

    /**
     * Source of seek input that exposes a percent and reports state changes to its listener using
     * the STATE_ codes.
     */
    public interface SeekStateProvider {

        int STATE_UP = 0;

        int STATE_DOWN = 1;

        int STATE_MOVE = 2;

        float getPercent();

        void setOnSeekStateChangeListener(OnSeekStateChangeListener listener);

        interface OnSeekStateChangeListener {

            void onSeekStateChanged(SeekStateProvider provider, int state);
        }
    }

    public interface SeekStateObserver {

        void onStateChanged(SeekState state);
    }

    /**
     * Mutable record of seek and playback values passed to a SeekStateObserver; its fields are
     * public and have no checks.
     */
    public static class SeekState {

        public boolean available;

        public long duration;

        public long position;

        public float percent;

        public long offset;

        public long mediaOffset;

        public long mediaPosition;

        public float mediaPercent;

        public boolean dragging;

        public boolean completed;

        public boolean live;

        public boolean playback;

        public SeekStateProvider draggedFrom;

        public long beginTime;

        public long endTime;

        public CharSequence durationString;

        public CharSequence positionString;

        public CharSequence mediaPositionString;
    }

    /**
     * Turns durations and positions into display text.
     */
    public interface MediaTimeFormat {

        CharSequence formatDuration(long duration, boolean suffix);

        CharSequence formatPosition(long position, boolean retainSign);

        CharSequence formatNone();
    }

    /**
     * Each Decider receives one requested value, for text, checked, enabled or visible, for its
     * implementer to apply.
     */
    public interface TextDecider {

        void setRequestedText(CharSequence text);
    }

    public interface CheckedDecider {

        void setRequestedChecked(boolean checked);
    }

    public interface EnabledDecider {

        void setRequestedEnabled(boolean enabled);
    }

    public interface VisibleDecider {

        void setRequestedVisible(boolean visible);
    }

    /**
     * A VisibleDecider that also reports whether it is supported and showable, and can show or
     * hide with or without a slide.
     */
    public interface ControlBar extends VisibleDecider {

        boolean isSupported();

        void setSupported(boolean supported);

        boolean isShowable();

        void show(boolean showWithSlide);

        void hide(boolean hideWithSlide);
    }
}

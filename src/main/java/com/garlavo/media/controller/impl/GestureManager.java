/*
 * Turns touch gestures on a CommonVideoController into player actions through a
 * MediaGestureDetector. These actions are show or hide the control bar, pause or resume, pinch for
 * full screen, a horizontal scroll to seek, and a vertical scroll for volume or brightness.
 * mSupportedGestures is a bit mask of the GESTURE_ constants. Each change to it is pushed into the
 * detector, which decides which gestures to report, and the listener checks the same bits again
 * when it acts. A single ScrollHelper is shared by the horizontal and vertical scroll handlers;
 * each finish callback resets it. Popup layouts show the seek position, volume or brightness while
 * a scroll is in progress.
 */
package com.garlavo.media.controller.impl;

import android.content.Context;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.media.core.assist.MediaBrightnessManager;
import com.garlavo.media.core.assist.MediaGestureDetector;
import com.garlavo.media.core.assist.MediaVolumeManager;

class GestureManager {

    /**
     * Each feature below is a separate bit, so features combine with | and are removed with & ~.
     */
    public static final int GESTURE_NONE                    = 0X00;

    public static final int GESTURE_DOUBLE_CLICK_PAUSE      = 0X01;

    public static final int GESTURE_PINCH_FULL_SCREEN       = 0X02;

    public static final int GESTURE_SCROLL_HORIZONTAL_SEEK  = 0X04;

    public static final int GESTURE_SCROLL_VERTICAL_VOLUME  = 0X08;

    public static final int GESTURE_SCROLL_VERTICAL_BRIGHTNESS  = 0X10;

    public static final int GESTURE_PROGRESS_CLICK_CONTROL = 0X20;

    /**
     * Sets all eight low bits, which covers every feature defined above.
     */
    public static final int GESTURE_ALL = 0XFF;

    private CommonVideoController mCommonVideoController;

    private CommonGesturePopupLayout mGestureVolumePopWindow;

    private CommonGesturePopupLayout mGestureBrightnessPopWindow;

    private CommonGesturePopupLayout mGestureFastSeekPopWindow;

    private MediaGestureDetector mMediaGestureDetector;

    /**
     * Starts as GESTURE_NONE, because the constructor ends with
     * setSupportedGestures(GESTURE_NONE).
     */
    private int mSupportedGestures;

    private final MediaGestureDetector.OnMediaGestureListener mOnMediaGestureListener = new MediaGestureDetector.OnMediaGestureListener() {

        private static final float FACTOR_SCROLL_VOLUME = 1F;

        private static final float FACTOR_SCROLL_BRIGHTNESS = 1F;

        private static final float FACTOR_SCROLL_SEEK = 0.1F;

        private static final float FACTOR_SCROLL_SEEK_LIVE = 0.5F;

        // Turns each scroll step into a running percentage. It is reset when a scroll finishes, so
        // the next scroll starts again from the live value.
        private final MediaGestureDetector.ScrollHelper mScrollHelper = new MediaGestureDetector.ScrollHelper();

        private boolean isDoubleClickPauseSupported() {
            return (mSupportedGestures & GESTURE_DOUBLE_CLICK_PAUSE) != 0;
        }

        @Override public boolean onThriceClick(MotionEvent event) {
            // Three clicks only act while playing and with progress click control on. The detector
            // reports them only when the pause bit is also set.
            final boolean isSupported = (mCommonVideoController.isInPlaybackState() && isProgressClickControlSupported());
            if (isSupported) {
                mCommonVideoController.setProgressControlEnabled(event);
            }
            return isSupported;
        }

        @Override public boolean onContinuousClick(MotionEvent event) {
            final boolean isSupported = (mCommonVideoController.isInPlaybackState() && isProgressClickControlSupported());
            if (isSupported) {
                mCommonVideoController.setProgress(event);
            }
            return isSupported;
        }

        @Override public void onDebug() {
        }

        // Always consumes a single click, toggling the control bar's visibility.
        @Override public boolean onClick() {
            if (mCommonVideoController.isShowingControlBar()) {
                mCommonVideoController.hideControlBar();
            } else {
                mCommonVideoController.showControlBar();
            }
            return true;
        }

        private boolean isProgressClickControlSupported() {
            return (mSupportedGestures & GESTURE_PROGRESS_CLICK_CONTROL) != 0;
        }

        @Override public boolean onDoubleClick(MotionEvent event) {
            // A double click is handled when either feature is on. Pause/resume
            // needs the double-click-pause bit; without it the event goes to progress control.
            final boolean isPlayback = (mCommonVideoController.isInPlaybackState() && (isDoubleClickPauseSupported() || isProgressClickControlSupported()));
            if (isPlayback) {
                if (isDoubleClickPauseSupported()) {
                    mCommonVideoController.togglePauseResume();
                    mCommonVideoController.showControlBar();
                } else {
                    // this condition must be isProgressClickControlSupported() == true
                    mCommonVideoController.setProgressControlEnabled(event);
                }
            }
            return isPlayback;
        }

        @Override public boolean onPinch(boolean isPinchingIn) {
            // Pinching in leaves full screen; pinching out enters it.
            mCommonVideoController.setFullScreen(!isPinchingIn);
            return true;
        }

        @Override public void onScrollHorizontally(int state, int edgeState, int distanceX) {
            if (mCommonVideoController.isInPlaybackState()) {
                int width = mCommonVideoController.getWidth();
                // The width > 0 check keeps the division below from running before layout, when
                // the width is still 0.
                if (width > 0) {
                    Pair<Long, Long> seekRange = mCommonVideoController.getSeekRange();
                    float percent = mCommonVideoController.getSeekState().percent;
                    float factor = (mCommonVideoController.isLive() ? FACTOR_SCROLL_SEEK_LIVE : FACTOR_SCROLL_SEEK);
                    // Example: width 1000, distanceX 200 gives 0.1 × 200 / 1000 = 0.02 of the
                    // duration, or 0.1 when the stream is live.
                    float deltaPercent = factor * distanceX / width;
                    // When a seek range exists, the current position is measured from the range
                    // start, so the popup compares positions on the same scale.
                    long currentPosition = mCommonVideoController.getCurrentPosition() - (seekRange != null ? seekRange.first : 0);
                    mScrollHelper.scroll(edgeState, percent, deltaPercent);
                    // Example: a scroll percent of 0.25 with a duration of 600000 gives a seek
                    // position of 150000.
                    long seekPosition = (long) (mScrollHelper.getScrollPercent() * mCommonVideoController.getDuration());
                    mGestureFastSeekPopWindow.notifyUiChanged(mCommonVideoController, seekPosition, currentPosition, mCommonVideoController.isLive());
                    mCommonVideoController.trackSeekGroupDragging(null, mScrollHelper.getScrollPercent());
                    mCommonVideoController.showControlBar(false, true);
                }
            }
        }

        @Override public void onFinishScrollHorizontally(int edgeState) {
            // The seek is committed only if the scroll helper actually started. The popup is
            // dismissed in every case.
            if (mScrollHelper.isStarted()) {
                mCommonVideoController.finishSeekGroupDragging(mScrollHelper.getScrollPercent());
            }
            mScrollHelper.reset();
            mGestureFastSeekPopWindow.dismissPopup();
        }

        @Override public void onScrollVertically(int state, int edgeState, int distanceY) {
            int height = mCommonVideoController.getHeight();
            if (height > 0) {
                boolean volumeSupported = (mSupportedGestures & GESTURE_SCROLL_VERTICAL_VOLUME) != 0;
                boolean brightnessSupported = (mSupportedGestures & GESTURE_SCROLL_VERTICAL_BRIGHTNESS) != 0;
                // With both vertical bits set, a state of 1 goes to volume, a state of 3 goes to
                // brightness, and other states do nothing. With only the brightness bit set, every
                // state goes to brightness. Otherwise the volume branch runs.
                if (brightnessSupported && (!volumeSupported || state != 1)) {
                    if (!volumeSupported || state == 3) {
                        MediaBrightnessManager mediaBrightnessManager = MediaBrightnessManager.getInstance();
                        float brightness = mediaBrightnessManager.getBrightnessPercent();
                        // The delta is negated relative to distanceY. Example: height 800,
                        // distanceY −400 gives +0.5 added to the current brightness percent. The
                        // edge state is negated the same way.
                        float deltaPercent = -FACTOR_SCROLL_BRIGHTNESS * distanceY / height;
                        mScrollHelper.scroll(-edgeState, brightness, deltaPercent);
                        mediaBrightnessManager.setBrightness(mCommonVideoController.getContext(), mScrollHelper.getScrollPercent());
                        mGestureBrightnessPopWindow.notifyUiChanged(mCommonVideoController, mScrollHelper.getScrollPercent());
                    }
                } else {
                    MediaVolumeManager mediaVolumeManager = MediaVolumeManager.getInstance();
                    float volume = mediaVolumeManager.getVolumePercent();
                    float deltaPercent = -FACTOR_SCROLL_VOLUME * distanceY / height;
                    mScrollHelper.scroll(-edgeState, volume, deltaPercent);
                    // The volume percent is applied through the shared manager, and the same value
                    // drives the popup.
                    mediaVolumeManager.setVolumePercent(mScrollHelper.getScrollPercent(), false);
                    mGestureVolumePopWindow.notifyUiChanged(mCommonVideoController, mScrollHelper.getScrollPercent());
                }
            }
        }

        @Override public void onFinishScrollVertically(int edgeState) {
            mScrollHelper.reset();
            mGestureVolumePopWindow.dismissPopup();
            mGestureBrightnessPopWindow.dismissPopup();
        }
    };

    /**
     * Creates the shared volume and brightness managers before anything calls getInstance on them.
     * It builds the three popups, registers the listener, and leaves every gesture off until
     * callers enable them.
     */
    GestureManager(Context context, CommonVideoController commonVideoController) {
        this.mCommonVideoController = commonVideoController;
        MediaVolumeManager.createInstance(context);
        MediaBrightnessManager.createInstance(context, false);
        CommonGesturePopupLayout.CommonGestureStrategy gestureStrategy = new CommonGesturePopupLayout.CommonGestureStrategy();
        mGestureVolumePopWindow = (CommonGesturePopupLayout) CommonPopupLayout.from(context, R.layout.m_gesture_popup_volume);
        mGestureVolumePopWindow.setGestureStrategy(gestureStrategy);
        mGestureBrightnessPopWindow = (CommonGesturePopupLayout) CommonPopupLayout.from(context, R.layout.m_gesture_popup_brightness);
        mGestureFastSeekPopWindow = (CommonGesturePopupLayout) CommonPopupLayout.from(context, R.layout.m_gesture_popup_fast_seek);
        mGestureFastSeekPopWindow.setGestureStrategy(gestureStrategy);
        mMediaGestureDetector = new MediaGestureDetector(context);
        mMediaGestureDetector.setOnGestureListener(mOnMediaGestureListener);
        setSupportedGestures(GestureManager.GESTURE_NONE);
    }

    /**
     * Double click is reported when either the pause bit or the progress bit is set. Three clicks
     * need both bits, and continuous clicks need only the progress bit. Vertical scrolls are
     * reported when either the volume bit or the brightness bit is set.
     */
    void setSupportedGestures(int supportedGestures) {
        this.mSupportedGestures = supportedGestures;
        MediaGestureDetector mediaGestureDetector = this.mMediaGestureDetector;
        mediaGestureDetector.setDoubleClickSupported((supportedGestures & GESTURE_DOUBLE_CLICK_PAUSE) != 0 || (supportedGestures & GESTURE_PROGRESS_CLICK_CONTROL) != 0);
        mediaGestureDetector.setThriceClickSupported((supportedGestures & GESTURE_DOUBLE_CLICK_PAUSE) != 0 && (supportedGestures & GESTURE_PROGRESS_CLICK_CONTROL) != 0);
        mediaGestureDetector.setContinuousClickSupported((supportedGestures & GESTURE_PROGRESS_CLICK_CONTROL) != 0);
        mediaGestureDetector.setPinchSupported((supportedGestures & GESTURE_PINCH_FULL_SCREEN) != 0);
        mediaGestureDetector.setScrollHorizontallySupported((supportedGestures & GESTURE_SCROLL_HORIZONTAL_SEEK) != 0);
        mediaGestureDetector.setScrollVerticallySupported((supportedGestures & GESTURE_SCROLL_VERTICAL_VOLUME) != 0 || (supportedGestures & GESTURE_SCROLL_VERTICAL_BRIGHTNESS) != 0);
    }

    /**
     * Example: mask 0x01 plus 0x08 becomes 0x09. The merged mask is pushed to the detector again.
     */
    void addSupportedGestures(int supportedGestures) {
        setSupportedGestures(this.mSupportedGestures | supportedGestures);
    }

    /**
     * Clears only the given bits; other enabled gestures stay on.
     */
    void removeSupportedGestures(int supportedGestures) {
        setSupportedGestures(this.mSupportedGestures & ~supportedGestures);
    }

    boolean onTouchEvent(MotionEvent event) {
        return mMediaGestureDetector.onTouchEvent(mCommonVideoController, event);
    }

    boolean onContainerTouchEvent(View view, MotionEvent event) {
        return mMediaGestureDetector.onContainerTouchEvent(view, event);
    }
}

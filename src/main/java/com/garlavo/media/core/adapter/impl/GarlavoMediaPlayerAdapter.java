/*
 * Wraps a native GarlavoPlayer behind IMediaPlayerAdapter. Control calls go straight to the player
 * and record an adapter state in mCurrentState. Player notifications reach PlayerNotifyIFC, are
 * posted as Messages to GarlavoMPAHandler, and are handled on the Looper thread that built the
 * adapter, where they move mCurrentState and reach the listener and logger. mReleased is shared by
 * both paths: it is set under the adapter's lock so no new messages are posted after release, and
 * the handler drops any still queued. The SurfaceHolder's keep-screen-on flag is recomputed from
 * mScreenOnWhilePlaying and mStayAwake each time either changes.
 */
package com.garlavo.media.core.adapter.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.garlavo.media.core.adapter.IMediaPlayerAdapter;
import com.garlavo.media.core.bean.MediaStatus;
import com.garlavo.media.core.exception.MediaException;
import com.garlavo.media.core.logger.ILogger;
import com.garlavo.media.core.util.MediaUtil;

import garlavo.playcontrol.IGarlavoPlayer;
import garlavo.playcontrol.GarlavoPlayer;

/**
 * Adapts GarlavoPlayer to IMediaPlayerAdapter. Native notifications arrive through PlayerNotifyIFC
 * and are replayed on the handler's thread, where adapter state and listener callbacks are
 * updated.
 */
public class GarlavoMediaPlayerAdapter implements IMediaPlayerAdapter {

    private static final String TAG = "GarlavoVideoPlayerAdapter";
    /**
     * Passed as the second argument of every GarlavoPlayer.setDataSource call.
     */
    public static final int SURFACE_TYPE = 0;

    /**
     * Evaluates to 60000 and is the only argument that the synchronous prepare() passes to the
     * player.
     */
    private static final long DEFAULT_PREPARETIMEOUT = 1000 * 60;

    private final GarlavoPlayer garlavoPlayer;
    private boolean mLooping;
    private boolean mReleased;
    /**
     * Set by start, resume and restart and cleared by pause, stop, release and a null display; the
     * screen stays on only while this and mScreenOnWhilePlaying are both true.
     */
    private boolean mStayAwake;
    private boolean mScreenOnWhilePlaying;
    private IMediaPlayerAdapter.IMediaEventsListener mMediaEventsListener;
    /**
     * Written by the control methods and by the handler; isPlaying also checks it, so it filters
     * the player's own play state.
     */
    private int mCurrentState;
    private SurfaceHolder mSurfaceHolder;
    private int mDataSourceType;
    private String mCurrentVideoUrl;

    /**
     * Lazily created and shared by every logging path and by createGarlavoPlayer through
     * getStringBuffer.
     */
    private StringBuffer mStringBuffer;

    private ILogger mMediaEventsLogger;
    /**
     * Caches the seek-range length once it is positive; stays 0 until getDuration is first called.
     */
    private int mDuration;

    /**
     * Created by the implicit Handler() constructor, so it binds to the constructing thread's
     * Looper and the adapter must be built on a thread that has one.
     */
    private final GarlavoMPAHandler garlavoMPAHandler;

    /**
     * Throws MediaException when createGarlavoPlayer returns null, either because the native
     * library failed to initialise or because an exception was swallowed there.
     */
    public GarlavoMediaPlayerAdapter(Context context) throws MediaException {
        garlavoPlayer = createGarlavoPlayer(context);
        if (garlavoPlayer == null) {
            throw new MediaException("Error on create garlavo player.");
        }
        garlavoMPAHandler = new GarlavoMPAHandler();
        mLooping = false;
        mReleased = false;
        mStayAwake = false;
        mScreenOnWhilePlaying = false;
        mCurrentState = 0;
        mDataSourceType = 0;
    }

    @Override
    public void setMediaEventsListener(IMediaEventsListener l) {
        mMediaEventsListener = l;
    }

    @Override
    public void setLogger(ILogger logger) {
        mMediaEventsLogger = logger;
    }

    @Override
    public void setLooping(boolean looping) {
        mLooping = looping;
    }

    @Override
    public void setDataSource(String url) throws MediaException {
        // Trims the url and maps null, empty or whitespace-only input to null; for example " a.mp4
        // " becomes "a.mp4".
        url = (url == null || url.trim().length() == 0) ? null : url.trim();
        // Stored before validation, so after a rejected url getDataSource returns null.
        mCurrentVideoUrl = url;
        if (url == null) {
            throw new MediaException("Url is null.");
        }
        // Starts at -1 so that an exception thrown by the player is reported the same way as a
        // negative return code.
        int ret = -1;
        try {
            ret = garlavoPlayer.setDataSource(url, SURFACE_TYPE);
        } catch (Exception e) {
        }
        if (ret < 0) {
            throw new MediaException("Error on setDataSource.");
        }
    }

    @Override
    public void setDataSourceType(int sourceType) {
        mDataSourceType = sourceType;
    }

    @Override
    public void prepare() throws MediaException {
        // State 1 is set before the call so the handler's prepared notification, which sets state
        // 2, is not overwritten afterwards.
        mCurrentState = 1;
        garlavoPlayer.prepare(DEFAULT_PREPARETIMEOUT);
    }

    @Override
    public void prepareAsync() {
        mCurrentState = 1;
        garlavoPlayer.prepareAsync();
    }

    @Override
    public void start(int startPosition) {
        stayAwake(true);
        mCurrentState = 3;
        garlavoPlayer.start();
        // A start position of 0 skips the seek and the onSeekComplete callback.
        if (startPosition != 0) {
            garlavoPlayer.seekTo(startPosition);
            if (mMediaEventsListener != null) {
                mMediaEventsListener.onSeekComplete();
            }
        }
        // Fired after start returns, on the caller's thread, not from a player notification.
        notifyCompletelyPrepared();
    }

    @Override
    public void restart(int startPosition) {
        innerRestart(startPosition, true);
    }

    @Override
    public void resume() {
        stayAwake(true);
        mCurrentState = 3;
        garlavoPlayer.resume();
    }

    @Override
    public void pause() {
        stayAwake(false);
        mCurrentState = 4;
        garlavoPlayer.pause();
    }

    @Override
    public void stop() {
        stayAwake(false);
        mCurrentState = 8;
        garlavoPlayer.stop();
    }

    @Override
    public void release() {
        // When logging is on, the time taken by innerRelease is measured and logged, for example
        // "Release: 12 ms."
        if (isLog()) {
            final long currentTimeMillis = System.currentTimeMillis();
            innerRelease();
            final StringBuffer sb = getStringBuffer();
            sb.append("Release: ");
            sb.append(System.currentTimeMillis() - currentTimeMillis);
            sb.append(" ms.");
            mMediaEventsLogger.i(TAG, sb.toString());
        } else {
            innerRelease();
        }
    }

    @Override
    public void seekTo(int msec) {
        // onSeekComplete is fired as soon as seekTo returns, not when the player reports a
        // finished seek.
        garlavoPlayer.seekTo(msec);
        if (mMediaEventsListener != null) {
            mMediaEventsListener.onSeekComplete();
        }
        if (isLog()) {
            final StringBuffer sb = getStringBuffer();
            sb.append("Seek To: ");
            sb.append(MediaUtil.stringForTime(msec));
            mMediaEventsLogger.i(TAG, sb.toString());
        }
    }

    @Override
    public boolean isPlaying() {
        final int state = garlavoPlayer.getPlayState();
        // Needs both the player's play state 1 and adapter state 3, so after pause sets state 4
        // this returns false even if the player still reports 1.
        return (state == 1) && (mCurrentState == 3);
    }

    @Override
    public boolean isLooping() {
        // Looping is reported only when the flag and isReusableAfterCompleted are both true.
        return mLooping && this.isReusableAfterCompleted();
    }

    @Override
    public String getDataSource() {
        return mCurrentVideoUrl;
    }

    @Override
    public int getDataSourceType() {
        // A live source always reports type 2, overriding whatever setDataSourceType stored.
        return garlavoPlayer.isLiveSource() ? 2 : mDataSourceType;
    }

    @Override
    public int getCurrentPosition() {
        return garlavoPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        // Recomputed on each call until the result is positive; a seek range of 5000 to 65000
        // gives 60000, which is then cached.
        if (mDuration <= 0) {
            final IGarlavoPlayer.seekInfo seekInfo = garlavoPlayer.updateSeekRange();
            mDuration = seekInfo.mSeekRangeEnd - seekInfo.mSeekRangeStart;

        }
        return mDuration;
    }

    @Override
    public int getCurrentState() {
        return mCurrentState;
    }

    @Override
    public MediaStatus getMediaStatus() {
        MediaStatus mediaStatus = null;
        // Returns null when the player has no play information.
        final IGarlavoPlayer.playInfo playInformation = garlavoPlayer.getPlayInformation();
        if (playInformation != null) {
            mediaStatus = new MediaStatus();
            // Dropped frames combine the converted-frame drops with the dropped-sample count.
            mediaStatus.droppedFrame =
                    playInformation.convertdroppedframe + playInformation.dropedsample;
            mediaStatus.streamBitrate = playInformation.streambitrate;
            mediaStatus.downloadDataSize = playInformation.downloaddatasize;
        }
        return mediaStatus;
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        // stayAwake(false) runs while the old holder is still set, so its keep-screen-on flag is
        // cleared before the reference is dropped; the reverse order would skip the old surface.
        if (holder == null) {
            stayAwake(false);
            mSurfaceHolder = holder;
            garlavoPlayer.setVideoSurface(null);
        } else {
            mSurfaceHolder = holder;
            garlavoPlayer.setVideoSurface(holder.getSurface());
            updateSurfaceScreenOn();
        }
    }

    @Override
    public boolean isReusableAfterDestroyed() {
        return false;
    }

    @Override
    public boolean isReusableAfterCompleted() {
        return false;
    }

    @Override
    public void setScreenOnWhilePlaying(boolean isScreenOnWhilePlaying) {
        // The surface is touched only when the value actually changes.
        if (this.mScreenOnWhilePlaying != isScreenOnWhilePlaying) {
            this.mScreenOnWhilePlaying = isScreenOnWhilePlaying;
            updateSurfaceScreenOn();
        }
    }

    @Override
    public int getVideoWidth() {
        // Negative widths from the stream info are clamped to 0, as are heights below.
        return Math.max(garlavoPlayer.getStreamInfo().iVideoWidth, 0);
    }

    @Override
    public int getVideoHeight() {
        return Math.max(garlavoPlayer.getStreamInfo().iVideoHeight, 0);
    }

    @Override
    public boolean isSupportMbr() {
        return true;
    }

    @Override
    public boolean isMbrStream() throws IllegalStateException {
        return garlavoPlayer.isMbrSource();
    }

    @Override
    public int getStreamBitrate() throws IllegalStateException {
        return garlavoPlayer.getStreamBitrate();
    }

    /*****private method*****/
    private GarlavoPlayer createGarlavoPlayer(Context mContext) {
        try {
            // Builds the app's native library directory, with a trailing slash.
            final StringBuffer sb = getStringBuffer();
            // Builds the app's native library directory path with a trailing slash and hands it to
            // initLibrary.
            sb.append(mContext.getApplicationInfo().nativeLibraryDir);
            sb.append("/");
            if (GarlavoPlayer.initLibrary(sb.toString(), -1)) {
                final GarlavoPlayer garlavoPlayer = new GarlavoPlayer();
                // The notify listener is registered before the player is returned, so
                // notifications flow through PlayerNotifyIFC from creation on.
                garlavoPlayer.setOnNotifyListener(new PlayerNotifyIFC());
                return garlavoPlayer;
            }
        } catch (Exception e) {
        }

        // Reached when initLibrary returns false or any exception was thrown; the constructor
        // turns this into MediaException.
        return null;
    }

    private void stayAwake(boolean awake) {
        mStayAwake = awake;
        updateSurfaceScreenOn();
    }

    private void updateSurfaceScreenOn() {
        if (mSurfaceHolder != null) {
            // Keep-screen-on is true only while both flags are true; with no holder the flags are
            // just stored and applied on the next setDisplay.
            mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
        }
    }

    /**
     * Calls start, seeks, then calls start again, and fires onSeekComplete for every position,
     * including 0.
     */
    private void innerRestart(int startPosition, boolean fromAPI) {
        stayAwake(true);
        mCurrentState = 3;
        garlavoPlayer.start();
        garlavoPlayer.seekTo(startPosition);
        garlavoPlayer.start();
        if (mMediaEventsListener != null) {
            mMediaEventsListener.onSeekComplete();
        }
    }

    private void innerRelease() {
        // Same lock as OnNotify, so once this block exits no further message can be posted to the
        // handler.
        synchronized (this) {
            mReleased = true;
        }
        stayAwake(false);
        // Detaches the notify listener before finalize, so the player no longer calls back into
        // this adapter during teardown.
        mCurrentState = 0;
        garlavoPlayer.abortSetDataSource();
        garlavoPlayer.aboutPrepare();
        garlavoPlayer.setOnNotifyListener(null);
        garlavoPlayer.finalize();
    }

    private void notifyCompletelyPrepared() {
        if (mMediaEventsListener != null) {
            mMediaEventsListener.onCompletelyPrepared(this);
        }
        if (isLog()) {
            mMediaEventsLogger.i(TAG, "onCompletelyPrepared");
        }
    }

    private boolean isLog() {
        return mMediaEventsLogger != null && mMediaEventsLogger.isLog();
    }

    /**
     * Returns the same buffer each time with its length reset to 0, so a caller must finish
     * reading its contents before the next call.
     */
    private StringBuffer getStringBuffer() {
        if (mStringBuffer == null) {
            mStringBuffer = new StringBuffer();
        } else {
            mStringBuffer.setLength(0);
        }
        return mStringBuffer;
    }

    private class GarlavoMPAHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Drops messages that were queued before release but delivered after it.
            if (mReleased) {
                return;
            }
            switch (msg.what) {
                case 2:
                    // Prepared notification: moves the adapter to state 2 and calls onPrepared.
                    mCurrentState = 2;
                    if (mMediaEventsListener != null) {
                        mMediaEventsListener.onPrepared(GarlavoMediaPlayerAdapter.this);
                    }
                    if (isLog()) {
                        mMediaEventsLogger.i(TAG, "Prepared.");
                    }
                    break;
                case 0:
                    if (isLog()) {
                        mMediaEventsLogger.i(TAG, "Playing.");
                    }
                    break;
                case 8: {
                    // Read once so the state change, the callback argument and the restart below
                    // all agree.
                    final boolean isLooping = isLooping();
                    if (!isLooping) {
                        // Without looping the adapter moves to state 5; with looping the state is
                        // left for innerRestart to set to 3.
                        mCurrentState = 5;
                    }
                    if (mMediaEventsListener != null) {
                        mMediaEventsListener.onCompletion(isLooping);
                    }
                    if (isLog()) {
                        mMediaEventsLogger.i(TAG, "Completion.");
                    }

                    if (isLooping) {
                        innerRestart(0, false);
                    }
                    break;
                }
                case 1: {
                    final IGarlavoPlayer.downloadInfo downloadInfo = garlavoPlayer.getDownloadInfo();
                    // Integer percentage of downloaded pieces, for example 3 of 12 gives 25; a
                    // total of 0 yields 0 instead of dividing by zero.
                    final int percent =
                            downloadInfo.totalnumber != 0 ? downloadInfo.downloadID * 100
                                    / downloadInfo.totalnumber : 0;
                    if (mMediaEventsListener != null) {
                        mMediaEventsListener.onBufferingUpdate(percent);
                    }
                    if (isLog()) {
                        mMediaEventsLogger.i(TAG, "Buffering.");
                    }
                    break;
                }
                case 10:
                    if (mMediaEventsListener != null) {
                        mMediaEventsListener.onVideoSizeChanged(msg.arg1, msg.arg2);
                    }
                    if (isLog()) {
                        final StringBuffer sb = getStringBuffer();
                        sb.append("Surface fixedSize: ");
                        sb.append(msg.arg1);
                        sb.append(" ");
                        sb.append(msg.arg2);
                        mMediaEventsLogger.i(TAG, sb.toString());
                    }
                    // The listener is told of the new size before the holder's fixed size is
                    // changed to match.
                    if (mSurfaceHolder != null) {
                        mSurfaceHolder.setFixedSize(msg.arg1, msg.arg2);
                    }
                    break;
                case 9:
                    // Moves to state 9 and reports onError(1, 0) to the listener.
                    mCurrentState = 9;
                    if (mMediaEventsListener != null) {
                        mMediaEventsListener.onError(1, 0);
                    }
                    if (isLog()) {
                        mMediaEventsLogger.i(TAG, "Error.");
                    }
                    break;
                case 7:
                    // Notification codes 7, 6, 5 and 4 are forwarded as onInfo codes 9, 7, 8 and 6
                    // respectively.
                    if (mMediaEventsListener != null) {
                        mMediaEventsListener.onInfo(9, 0);
                    }
                    if (isLog()) {
                        mMediaEventsLogger.i(TAG, "Display audio.");
                    }
                    break;
                case 6:
                    if (mMediaEventsListener != null) {
                        mMediaEventsListener.onInfo(7, 0);
                    }
                    if (isLog()) {
                        mMediaEventsLogger.i(TAG, "Display video.");
                    }
                    break;
                case 5:
                    if (mMediaEventsListener != null) {
                        mMediaEventsListener.onInfo(8, 0);
                    }
                    if (isLog()) {
                        mMediaEventsLogger.i(TAG, "Display no audio.");
                    }
                    break;
                case 4:
                    if (mMediaEventsListener != null) {
                        mMediaEventsListener.onInfo(6, 0);
                    }
                    if (isLog()) {
                        mMediaEventsLogger.i(TAG, "Display no video.");
                    }
                    break;
                case 3:
                    // Moves to state 6 and reports onError(2, 0), which is the path the log labels
                    // as a failed prepare.
                    mCurrentState = 6;
                    if (mMediaEventsListener != null) {
                        mMediaEventsListener.onError(2, 0);
                    }
                    if (isLog()) {
                        mMediaEventsLogger.i(TAG, "Prepared Failed.");
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * 播放器状态事件监听器
     */
    private class PlayerNotifyIFC implements IGarlavoPlayer.playerNotifyIF {

        @Override
        public void OnNotify(int notifycode, int param1, int param2) {
            // Checking mReleased under the adapter's lock keeps this from posting after
            // innerRelease has set the flag.
            synchronized (GarlavoMediaPlayerAdapter.this) {
                if (!mReleased) {
                    garlavoMPAHandler.sendMessage(garlavoMPAHandler.obtainMessage(notifycode, param1, param2));
                }
            }
        }
    }
}

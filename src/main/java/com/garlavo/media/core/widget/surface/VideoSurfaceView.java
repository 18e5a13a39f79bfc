/*
 * A SurfaceView that drives a pluggable media player adapter through a small state machine,
 * keeping where playback is (mCurrentState) apart from where the caller wants it (mTargetState).
 * Opening a video releases any previous adapter. Once the surface exists, it creates a new adapter
 * from the media provider and sets its data source on a worker thread. That thread posts success
 * or failure to a Handler, which calls prepareAsync or reports an error. Adapter callbacks update
 * both states and forward events to an optional controller, while surface callbacks either detach
 * and reattach a reusable adapter or release it and reopen the stored media later. onMeasure fits
 * the view to the video's aspect ratio.
 */
package com.garlavo.media.core.widget.surface;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.garlavo.media.core.adapter.IMediaPlayerAdapter;
import com.garlavo.media.core.bean.MediaInformation;
import com.garlavo.media.core.exception.MediaException;
import com.garlavo.media.core.logger.ILogger;
import com.garlavo.media.core.provider.IMediaProvider;
import com.garlavo.media.core.util.MediaUtil;
import com.garlavo.media.core.widget.controller.IVideoController;

public class VideoSurfaceView extends SurfaceView implements
        SurfaceHolder.Callback,
        IMediaPlayerAdapter.IMediaEventsListener {

    private static final String TAG = "AbstractVideoSurfaceView";

    /**
     * Only PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED count as playable in
     * isInPlaybackState; IDLE, PREPARING and ERROR block adapter calls.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;
    private static final int STATE_ERROR = 6;

    /**
     * Passed to SurfaceHolder.setType each time a new holder is adopted in resetSurfaceHolder.
     */
    public final int surfaceType;
    private SurfaceHolder mSurfaceHolder;

    private IMediaPlayerAdapter mMediaPlayerAdapter;
    private boolean mLooping;
    private boolean mScreenOnWhilePlaying;
    private ILogger mLogger;

    private boolean mSurfaceCreated;

    /**
     * mTargetState records the caller's last request and survives surface loss, so surfaceCreated
     * and onCompletelyPrepared can decide whether to play or hold.
     */
    private int mTargetState;
    private int mCurrentState;
    /**
     * Milliseconds handed to start() in onPrepared; innerRelease resets it to 0, and so does a
     * seek applied immediately.
     */
    private int mSeekWhenPrepared;

    private int mVideoHeight;
    private int mVideoWidth;

    private MediaInformation mMediaInformation;

    private IMediaProvider mMediaProvider;
    private IVideoController mVideoController;

    /**
     * Written by the UI thread and cleared by the worker when it finishes, so both sides recheck
     * it inside a lock on the view.
     */
    private SetDataSourceThread mSetDataSourceThread;
    private final VideoHandler videoHandler;

    /**
     * Reused for building log messages; getStringBuffer clears it before each use.
     */
    private StringBuffer mStringBuffer;

    public VideoSurfaceView(Context context, int surfaceType) {
        super(context);
        this.surfaceType = surfaceType;
        videoHandler = new VideoHandler();
        mLooping = false;
        mScreenOnWhilePlaying = false;
        mSurfaceCreated = false;
        mTargetState = STATE_IDLE;
        mCurrentState = STATE_IDLE;
        mSeekWhenPrepared = 0;
        mVideoHeight = 0;
        mVideoWidth = 0;
        // mSurfaceHolder is still null here, so this always adopts the view's holder and registers
        // this view for surface callbacks.
        resetSurfaceHolder(getHolder());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (isLog()) {
            mLogger.i(TAG, "Surface Created.");
        }
        mSurfaceCreated = true;
        // The holder passed in may differ from the stored one; resetSurfaceHolder moves the
        // callback registration only when it does.
        resetSurfaceHolder(holder);
        // A reusable adapter outlived the previous surface, so it only gets the new display, and
        // it resumes only if the caller wanted playback and preparation had already finished.
        if (mMediaPlayerAdapter != null && mMediaPlayerAdapter.isReusableAfterDestroyed()) {
            mMediaPlayerAdapter.setDisplay(mSurfaceHolder);
            if (mTargetState == STATE_PLAYING && mCurrentState != STATE_PREPARING) {
                mCurrentState = STATE_PLAYING;
                mMediaPlayerAdapter.setDisplay(mSurfaceHolder);
                mMediaPlayerAdapter.resume();
            }
        } else if (mMediaInformation != null) {
            // A non-reusable adapter was released in surfaceDestroyed with the media kept, so
            // playback is rebuilt from the stored media information.
            innerOpenVideo(mMediaInformation);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder,
                               int format, int width, int height) {
        if (isLog()) {
            StringBuffer buffer = getStringBuffer();
            buffer.append("Surface Changed: ").append(width).append(" * ").append(height).append('.');
            mLogger.i(TAG, buffer.toString());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (isLog()) {
            mLogger.i(TAG, "Surface Destroyed.");
        }
        mSurfaceCreated = false;
        mSurfaceHolder = null;
        if (mMediaPlayerAdapter != null) {
            if (mMediaPlayerAdapter.isReusableAfterDestroyed()) {
                // Pausing moves only mCurrentState to PAUSED, leaving mTargetState at PLAYING so
                // surfaceCreated can resume.
                if (mCurrentState == STATE_PLAYING) {
                    mCurrentState = STATE_PAUSED;
                    mMediaPlayerAdapter.pause();
                }
                mMediaPlayerAdapter.setDisplay(null);
            } else {
                // Passes false so mMediaInformation stays set for surfaceCreated to reopen.
                innerRelease(false);
            }
        }
    }

    @Override
    public void onPrepared(IMediaPlayerAdapter mp) {
        // Skips a callback that arrives after the adapter was released; otherwise starts from the
        // pending seek position.
        if (mMediaPlayerAdapter != null) {
            onVideoSizeChanged(mp.getVideoWidth(), mp.getVideoHeight());
            mp.start(mSeekWhenPrepared);
        }
    }

    @Override
    public void onCompletelyPrepared(IMediaPlayerAdapter mp) {
        // When the surface is gone or the caller paused during preparation, the adapter is paused
        // and held in PREPARED so a later resume() can start it.
        if (mSurfaceCreated && mTargetState == STATE_PLAYING) {
            mCurrentState = STATE_PLAYING;
        } else {
            mCurrentState = STATE_PREPARED;
            mp.pause();
        }
        if (mVideoController != null) {
            mVideoController.onPrepared();
        }
    }

    @Override
    public void onBufferingUpdate(int percent) {
        if (mVideoController != null) {
            mVideoController.onBufferingUpdate(percent);
        }
    }

    @Override
    public void onSeekComplete() {
        if (mVideoController != null) {
            mVideoController.onSeekComplete();
        }
    }

    @Override
    public void onCompletion(boolean jumpToRepeatIfApply) {
        // Both states move to COMPLETED so resume() can restart a reusable adapter from 0 or
        // reopen the media.
        mCurrentState = STATE_PLAYBACK_COMPLETED;
        mTargetState = STATE_PLAYBACK_COMPLETED;
        if (mVideoController != null) {
            mVideoController.onCompletion(jumpToRepeatIfApply);
        }
    }

    @Override
    public boolean onError(int what, int extra) {
        // Releases the adapter but keeps the media, so resume() can reopen it. Returns true only
        // when a controller reports it handled the error.
        innerRelease(false);
        mCurrentState = STATE_ERROR;
        mTargetState = STATE_ERROR;
        return mVideoController != null && mVideoController.onError(what, extra);
    }

    @Override
    public boolean onInfo(int what, int extra) {
        return false;
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        // Layout is requested only on a real size change, since onMeasure reads these fields.
        if (mVideoWidth != width || mVideoHeight != height) {
            mVideoWidth = width;
            mVideoHeight = height;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the spec size for AT_MOST or EXACTLY, and the video size
        // otherwise.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // Cross-multiplying compares aspect ratios without division. For a 1920x1080 video in
            // 1000x1000, 1,920,000 > 1,080,000 picks the second branch, and height becomes
            // 1080*1000/1920 = 562 after integer truncation.
            if (mVideoWidth * height < mVideoHeight * width) {
                width = mVideoWidth * height / mVideoHeight;
            } else if (mVideoWidth * height > mVideoHeight * width) {
                height = mVideoHeight * width / mVideoWidth;
            }
        }
        setMeasuredDimension(width, height);
    }

    public void openVideo(String videoPath) {
        openVideo(new MediaInformation(videoPath));
    }

    public void openVideo(String videoPath, int dataSourceType) {
        openVideo(new MediaInformation(videoPath, dataSourceType));
    }

    public void openVideo(MediaInformation mediaInformation) {
        // Setting the target to PLAYING makes preparation continue into playback. Without a
        // surface, innerOpenVideo only stores the media, and surfaceCreated opens it later.
        mTargetState = STATE_PLAYING;
        innerOpenVideo(mediaInformation);
    }

    public void resume() {
        mTargetState = STATE_PLAYING;
        if (mSurfaceCreated) {
            switch (mCurrentState) {
                // IDLE and ERROR fall through to reopening the stored media.
                case STATE_IDLE:
                    break;
                case STATE_PREPARING:
                    return;
                case STATE_PREPARED:
                case STATE_PAUSED:
                    if (mMediaPlayerAdapter != null) {
                        mCurrentState = STATE_PLAYING;
                        mMediaPlayerAdapter.resume();
                        if (mVideoController != null) {
                            mVideoController.onResume();
                        }
                        return;
                    }
                    break;
                case STATE_PLAYING:
                    return;
                // A completed adapter is restarted from 0 only if it reports being reusable after
                // completion; otherwise the media is reopened.
                case STATE_PLAYBACK_COMPLETED:
                    if (mMediaPlayerAdapter != null && mMediaPlayerAdapter.isReusableAfterCompleted()) {
                        mCurrentState = STATE_PLAYING;
                        mMediaPlayerAdapter.restart(0);
                        if (mVideoController != null) {
                            mVideoController.onResume();
                        }
                        return;
                    }
                    break;
                case STATE_ERROR:
                    break;
            }
            // Reached when no adapter could be resumed. Because of the mSurfaceCreated guard
            // above, nothing happens without a surface, but mTargetState is already PLAYING for
            // surfaceCreated.
            if (mMediaInformation != null) {
                innerOpenVideo(mMediaInformation);
            }
        }
    }

    public void pause() {
        // The target is set even when nothing is playable yet, so onCompletelyPrepared will hold
        // the video paused.
        mTargetState = STATE_PAUSED;
        if (isInPlaybackState()) {
            mCurrentState = STATE_PAUSED;
            mMediaPlayerAdapter.pause();
            if (mVideoController != null) {
                mVideoController.onPause();
            }
        }
    }

    public void seekTo(int msec) {
        // When playable, the seek runs now and the pending value is cleared. Otherwise it is
        // stored for onPrepared, and innerOpenVideo resets it to 0 through innerRelease.
        if (isInPlaybackState()) {
            mMediaPlayerAdapter.seekTo(msec);
            if (mVideoController != null) {
                mVideoController.onSeekTo(msec);
            }
            msec = 0;
        }
        mSeekWhenPrepared = msec;
    }

    public void release() {
        mTargetState = STATE_IDLE;
        // Passes true so the media is forgotten and surfaceCreated will not reopen it.
        innerRelease(true);
    }

    public MediaInformation getMediaInformation() {
        return mMediaInformation;
    }

    public int getDataSourceType() {
        return mMediaPlayerAdapter != null ? mMediaPlayerAdapter.getDataSourceType() : 0;
    }

    public boolean isInPlaybackState() {
        return isInPlaybackState(false);
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayerAdapter.isPlaying();
    }

    public int getCurrentPosition() {
        // The surface state is ignored so position and duration stay readable while the surface is
        // destroyed.
        return isInPlaybackState(true) ? mMediaPlayerAdapter.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isInPlaybackState(true) ? mMediaPlayerAdapter.getDuration() : 0;
    }

    public void setMediaProvider(IMediaProvider mediaProvider) {
        this.mMediaProvider = mediaProvider;
    }

    public void setController(IVideoController videoController) {
        mVideoController = videoController;
    }

    /**
     * Each setter stores its value so innerOpenVideo can apply it to adapters created later, and
     * it also pushes the value to any current adapter.
     */
    public void setLogger(ILogger logger) {
        this.mLogger = logger;
        if (mMediaPlayerAdapter != null) {
            mMediaPlayerAdapter.setLogger(logger);
        }
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
        if (mMediaPlayerAdapter != null) {
            mMediaPlayerAdapter.setLooping(looping);
        }
    }

    public void setScreenOnWhilePlaying(boolean screenOnWhilePlaying) {
        mScreenOnWhilePlaying = screenOnWhilePlaying;
        if (mMediaPlayerAdapter != null) {
            mMediaPlayerAdapter.setScreenOnWhilePlaying(screenOnWhilePlaying);
        }
    }

    public void setVideoEnabled(boolean enabled) {
        // INVISIBLE is used rather than GONE, so the view keeps its layout space.
        int visibility = enabled ? VISIBLE : INVISIBLE;
        if (getVisibility() != visibility) {
            setVisibility(visibility);
        }
    }

    /**
     * Throws IllegalStateException when no provider is set. innerOpenVideo catches only
     * MediaException, so that exception reaches the caller of openVideo or resume.
     */
    protected IMediaPlayerAdapter createMediaPlayerAdapter() throws MediaException {
        if (mMediaProvider != null) {
            return mMediaProvider.createMediaPlayerAdapter(getContext());
        }
        throw new IllegalStateException("The media player adapter provider has not been set.");
    }

    private void resetSurfaceHolder(SurfaceHolder surfaceHolder) {
        // Removing the callback from the old holder stops it from calling this view alongside the
        // new one.
        if (mSurfaceHolder != surfaceHolder) {
            if (mSurfaceHolder != null) {
                mSurfaceHolder.removeCallback(this);
            }
            mSurfaceHolder = surfaceHolder;
            surfaceHolder.setFormat(PixelFormat.RGB_565);
            surfaceHolder.setType(surfaceType);
            surfaceHolder.addCallback(this);
        }
    }

    /**
     * Passing true lets callers query the adapter while the surface is absent.
     */
    private boolean isInPlaybackState(boolean ignoreSurfaceState) {
        return (ignoreSurfaceState || mSurfaceCreated)
                && mMediaPlayerAdapter != null
                && mCurrentState != STATE_ERROR
                && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING;
    }

    private void innerOpenVideo(MediaInformation mediaInformation) {
        // The old adapter is released and the media cleared before storing the new media. A null
        // argument still stops current playback before the exception is thrown.
        innerRelease(true);
        mMediaInformation = mediaInformation;
        if (mediaInformation == null) {
            throw new NullPointerException("Media information should not be null.");
        }
        // Without a surface only the media is recorded, and surfaceCreated completes the open.
        if (mSurfaceCreated) {
            mCurrentState = STATE_PREPARING;
            if (isLog()) {
                mLogger.i(TAG, "Open Video: " + mediaInformation);
            }
            MediaUtil.pauseAudio(getContext());
            if (mVideoController != null) {
                mVideoController.onOpenVideo();
            }
            try {
                mMediaPlayerAdapter = createMediaPlayerAdapter();
            } catch (MediaException e) {
                mCurrentState = STATE_ERROR;
                mTargetState = STATE_ERROR;
                if (isLog()) {
                    mLogger.e(TAG, "Unable to connect: " + mediaInformation);
                }
                onError(1, -1);
                requestLayout();
                invalidate();
                return;
            }

            // The stored listener, looping and screen-on settings are applied before the data
            // source is set.
            mMediaPlayerAdapter.setLogger(mLogger);
            mMediaPlayerAdapter.setMediaEventsListener(this);
            mMediaPlayerAdapter.setLooping(mLooping);
            mMediaPlayerAdapter.setScreenOnWhilePlaying(mScreenOnWhilePlaying);
            mMediaPlayerAdapter.setDisplay(mSurfaceHolder);

            mMediaPlayerAdapter.setDataSourceType(mediaInformation.dataSourceType);
            // setDataSource runs off the UI thread, and its result comes back through
            // videoHandler.
            mSetDataSourceThread = new SetDataSourceThread(mMediaPlayerAdapter, mediaInformation);
            mSetDataSourceThread.start();

            requestLayout();
            invalidate();
        }
    }

    private void innerRelease(boolean clearMedia) {
        if (mMediaPlayerAdapter != null) {
            // The controller hears onRelease only when an adapter actually existed.
            if (mVideoController != null) {
                mVideoController.onRelease();
            }
            mMediaPlayerAdapter.release();
            mMediaPlayerAdapter = null;
        }
        mCurrentState = STATE_IDLE;
        mSeekWhenPrepared = 0;
        if (clearMedia) {
            mMediaInformation = null;
        }
        // The worker thread may null this field at the same moment, so it is rechecked under the
        // same lock the worker uses.
        if (mSetDataSourceThread != null) {
            synchronized (VideoSurfaceView.this) {
                if (mSetDataSourceThread != null) {
                    mSetDataSourceThread.release();
                    mSetDataSourceThread = null;
                }
            }
        }
        // Drops results already posted by the released thread, so a stale success cannot call
        // prepareAsync on a newer adapter.
        videoHandler.removeMessages(VideoHandler.MSG_SDS_SUCCESS);
        videoHandler.removeMessages(VideoHandler.MSG_SDS_ERROR);
    }

    private boolean isLog() {
        return mLogger != null && mLogger.isLog();
    }

    private StringBuffer getStringBuffer() {
        if (mStringBuffer == null) {
            mStringBuffer = new StringBuffer();
        } else {
            mStringBuffer.setLength(0);
        }
        return mStringBuffer;
    }

    /**
     * Runs one setDataSource call for one adapter and reports the outcome once, unless it was
     * released first.
     */
    private class SetDataSourceThread extends Thread {

        private final IMediaPlayerAdapter mediaPlayerAdapter;
        private final MediaInformation mediaInformation;
        private boolean mReleased;

        public SetDataSourceThread(IMediaPlayerAdapter mediaPlayerAdapter,
                                   MediaInformation mediaInformation) {
            this.mediaPlayerAdapter = mediaPlayerAdapter;
            this.mediaInformation = mediaInformation;
            this.mReleased = false;
        }

        /**
         * mReleased is set under this thread's monitor, the same lock run() holds while sending.
         * Once release() returns, this thread can post no further message.
         */
        public void release() {
            synchronized (this) {
                mReleased = true;
            }
            if (!isInterrupted()) {
                interrupt();
            }
        }

        @Override
        public void run() {
            int message;
            try {
                mediaPlayerAdapter.setDataSource(mediaInformation.dataSource);
                message = VideoHandler.MSG_SDS_SUCCESS;
            } catch (MediaException e) {
                message = VideoHandler.MSG_SDS_ERROR;
            }
            synchronized (this) {
                if (!mReleased) {
                    // A message sent just before release() is discarded by the removeMessages
                    // calls that follow in innerRelease.
                    videoHandler.sendEmptyMessage(message);
                }
            }
            // The field is cleared only if it still points at this thread, so a newer thread
            // started by a later open is kept.
            if (mSetDataSourceThread == this) {
                synchronized (VideoSurfaceView.this) {
                    if (mSetDataSourceThread == this) {
                        mSetDataSourceThread = null;
                    }
                }
            }
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructed the view, where the state fields are also changed.
     */
    private class VideoHandler extends Handler {

        public static final int MSG_SDS_SUCCESS = 1;
        public static final int MSG_SDS_ERROR = 2;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SDS_SUCCESS:
                    // Calls prepareAsync on the current adapter, which reports back through
                    // onPrepared and onCompletelyPrepared.
                    mMediaPlayerAdapter.prepareAsync();
                    break;
                case MSG_SDS_ERROR:
                    mCurrentState = STATE_ERROR;
                    mTargetState = STATE_ERROR;
                    MediaInformation mediaInformation = mMediaInformation;

                    if (isLog()) {
                        mLogger.e(TAG, "Unable to connect: " + mediaInformation);
                    }
                    // Data source failure is reported as error 2. onError releases the adapter but
                    // keeps the media information for a later resume().
                    onError(2, -1);

                    break;
            }
        }
    }
}

/*
 * Wraps a single Android MediaPlayer behind IMediaPlayerAdapter and keeps its own state code in
 * mCurrentState beside the player's internal state. One inner listener takes all of the player's
 * callbacks, updates that state, forwards each event to the registered IMediaEventsListener and
 * logs it when the logger is enabled. Callers go through setDataSource, prepare or prepareAsync,
 * start, then pause, resume, seekTo or stop, and finish with release, after which the instance is
 * not reused. For m3u8 sources start hands off to a worker thread that waits for the position to
 * move before reporting onCompletelyPrepared, and mReleased is the flag shared with that thread.
 */
package com.garlavo.media.core.adapter.impl;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.garlavo.media.core.adapter.IMediaPlayerAdapter;
import com.garlavo.media.core.bean.MediaStatus;
import com.garlavo.media.core.exception.MediaException;
import com.garlavo.media.core.logger.ILogger;
import com.garlavo.media.core.util.MediaUtil;

public class DefaultMediaPlayerAdapter implements
        IMediaPlayerAdapter {

    private final static String TAG = "DefaultVideoPlayerAdapter";

    /**
     * Created once in the constructor and released in innerRelease; no method replaces it, so a
     * released adapter cannot play again.
     */
    private final MediaPlayer mediaPlayer;
    /**
     * Set only in notifyCompletelyPrepared from the duration, and it overrides any type given to
     * setDataSourceType.
     */
    private boolean mIsLive = false;
    /**
     * Recomputed on every setDataSource; it picks the start path and makes
     * isReusableAfterCompleted and isLooping report false.
     */
    private boolean mIsM3u8 = false;
    /**
     * Written under the adapter's lock in innerRelease and read by the m3u8 worker thread, which
     * checks it before starting, polling and posting its message.
     */
    private boolean mReleased = false;

    public final static boolean IS_SUPPORT_M3U8 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    public final static int SURFACE_TYPE = 3;
    private int mCurrentState = STATE_IDLE;
    private IMediaEventsListener mMediaEventsListener;
    private String mCurrentVideoUrl;
    private int mDataSourceType = DATA_SOURCE_TYPE_UNKNOWN;
    /**
     * Scratch buffer that getStringBuffer clears and hands out again, so each log line must be
     * built and used before the next call.
     */
    private StringBuffer mStringBuffer;
    private ILogger mMediaEventsLogger;

    /**
     * Registers one MediaPlayerListener for all seven player callbacks, so every event flows
     * through that inner class.
     */
    public DefaultMediaPlayerAdapter() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        MediaPlayerListener listener = new MediaPlayerListener();
        setListeners(listener);
    }

    @Override
    public void setMediaEventsListener(IMediaEventsListener eventsListener) {
        this.mMediaEventsListener = eventsListener;
    }

    @Override
    public void setLogger(ILogger logger) {
        this.mMediaEventsLogger = logger;
    }

    @Override
    public void setLooping(boolean looping) {
        mediaPlayer.setLooping(looping);
    }

    @Override
    public void setDataSource(String dataSource) throws MediaException {
        // Decided before the player is touched, so the flag changes even when setDataSource then
        // fails.
        mIsM3u8 = MediaUtil.isM3u8DataSource(dataSource);
        try {
            // The URL is stored before MediaPlayer.setDataSource runs, so getDataSource returns it
            // even if this call throws; any exception comes back wrapped in MediaException.
            mediaPlayer.setDataSource(mCurrentVideoUrl = dataSource);
        } catch (Exception e) {
            throw new MediaException(e);
        }
    }

    @Override
    public void setDataSourceType(int type) {
        this.mDataSourceType = type;
    }

    @Override
    public void prepare() throws MediaException {
        try {
            // The state moves to PREPARING before the blocking prepare; if prepare throws, it
            // stays PREPARING.
            mCurrentState = STATE_PREPARING;
            mediaPlayer.prepare();
        } catch (Exception e) {
            throw new MediaException(e);
        }
    }

    @Override
    public void prepareAsync() {
        mCurrentState = STATE_PREPARING;
        mediaPlayer.prepareAsync();
    }

    @Override
    public void start(int millsec) {
        mCurrentState = STATE_PLAYING;
        // A zero offset skips the seek; any other value seeks before playback begins, e.g.
        // start(5000) seeks to 5 s and then starts.
        if (millsec != 0) {
            mediaPlayer.seekTo(millsec);
        }
        // m3u8 playback starts on a worker thread that reports complete preparation only after the
        // position moves; other sources report it at once after start.
        if (mIsM3u8) {
            new StartM3u8Thread().start();
        } else {
            mediaPlayer.start();
            notifyCompletelyPrepared();
        }
    }

    @Override
    public void restart(int millsec) {
        start(millsec);
    }

    @Override
    public void resume() {
        mCurrentState = STATE_PLAYING;
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mCurrentState = STATE_PAUSED;
        mediaPlayer.pause();
    }

    @Override
    public void stop() {
        mCurrentState = STATE_STOP;
        mediaPlayer.stop();
    }

    @Override
    public void release() {
        // With logging on, release is timed in wall-clock ms and logged; the release steps are the
        // same either way.
        if (isLog()) {
            long start = System.currentTimeMillis();
            innerRelease();
            StringBuffer buffer = getStringBuffer();
            buffer.append("release: ").append(System.currentTimeMillis() - start).append(" ms.");
            mMediaEventsLogger.i(TAG, buffer.toString());
        } else {
            innerRelease();
        }
    }

    @Override
    public void seekTo(int millsec) {
        mediaPlayer.seekTo(millsec);
    }

    @Override
    public boolean isPlaying() {
        // Both must agree, so a player still running after this adapter has set PAUSED or STOP
        // reports false.
        return mediaPlayer.isPlaying() && mCurrentState == STATE_PLAYING;
    }

    @Override
    public boolean isLooping() {
        // For an m3u8 source this is false even after setLooping(true), which makes onCompletion
        // mark the playback as completed.
        return mediaPlayer.isLooping() && isReusableAfterCompleted();
    }

    @Override
    public String getDataSource() {
        return mCurrentVideoUrl;
    }

    @Override
    public int getDataSourceType() {
        // Once complete preparation has seen a duration of zero or less, this returns LIVE
        // whatever type the caller set.
        return mIsLive ? DATA_SOURCE_TYPE_LIVE : mDataSourceType;
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentState() {
        return mCurrentState;
    }

    @Override
    public MediaStatus getMediaStatus() {
        return null;
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public boolean isReusableAfterDestroyed() {
        return false;
    }

    @Override
    public boolean isReusableAfterCompleted() {
        return !mIsM3u8;
    }

    @Override
    public void setScreenOnWhilePlaying(boolean onScreen) {
        mediaPlayer.setScreenOnWhilePlaying(onScreen);
    }

    @Override
    public int getVideoWidth() {
        return mediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mediaPlayer.getVideoHeight();
    }

    @Override
    public boolean isSupportMbr() {
        return false;
    }

    @Override
    public boolean isMbrStream() throws IllegalStateException {
        // Always throws, consistent with isSupportMbr returning false; callers are expected to
        // check that first.
        throw new IllegalStateException("This method is not supported.");
    }

    @Override
    public int getStreamBitrate() throws IllegalStateException {
        throw new IllegalStateException("This method is not supported.");
    }

    /**
     * Passing null detaches every callback; innerRelease relies on this.
     */
    private void setListeners(MediaPlayerListener listener) {
        mediaPlayer.setOnBufferingUpdateListener(listener);
        mediaPlayer.setOnCompletionListener(listener);
        mediaPlayer.setOnErrorListener(listener);
        mediaPlayer.setOnInfoListener(listener);
        mediaPlayer.setOnPreparedListener(listener);
        mediaPlayer.setOnSeekCompleteListener(listener);
        mediaPlayer.setOnVideoSizeChangedListener(listener);
    }

    private void innerRelease() {
        // Holding the same lock as the worker thread's check-and-send means that once this flag is
        // set, the thread posts no new message.
        synchronized (this) {
            mReleased = true;
        }
        mCurrentState = STATE_IDLE;
        // Callbacks are detached before reset and release so the events listener hears nothing
        // more from this player.
        setListeners(null);
        mediaPlayer.reset();
        mediaPlayer.release();
    }

    private void notifyCompletelyPrepared() {
        // Live is inferred from the duration at this point; for example, a stream that reports 0
        // ms is treated as live.
        mIsLive = getDuration() <= 0;
        if (mMediaEventsListener != null) {
            mMediaEventsListener.onCompletelyPrepared(DefaultMediaPlayerAdapter.this);
        }
        if (isLog()) {
            mMediaEventsLogger.i(TAG, "onCompletelyPrepared");
        }
    }

    private boolean isLog() {
        return mMediaEventsLogger != null && mMediaEventsLogger.isLog();
    }

    private StringBuffer getStringBuffer() {
        // Built lazily on first log use and then emptied with setLength(0) on each later call
        // instead of being reallocated.
        if (mStringBuffer == null) {
            mStringBuffer = new StringBuffer();
        } else {
            mStringBuffer.setLength(0);
        }
        return mStringBuffer;
    }

    private class MediaPlayerListener implements MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
            MediaPlayer.OnVideoSizeChangedListener {

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            if (mMediaEventsListener != null) {
                mMediaEventsListener.onVideoSizeChanged(width, height);
            }
            if (isLog()) {
                StringBuffer buffer = getStringBuffer();
                buffer.append("onVideoSizeChanged: ").append(width).append(" * ").append(height).append(".");
                mMediaEventsLogger.i(TAG, buffer.toString());
            }
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (mMediaEventsListener != null) {
                mMediaEventsListener.onSeekComplete();
            }
            if (isLog()) {
                StringBuffer buffer = getStringBuffer();
                buffer.append("onSeekComplete: ").append(mp.getCurrentPosition()).append(" ms.");
                mMediaEventsLogger.i(TAG, buffer.toString());
            }
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Reached after prepareAsync finishes and moves the state from PREPARING to PREPARED
            // before the events listener is told.
            mCurrentState = STATE_PREPARED;
            if (mMediaEventsListener != null) {
                mMediaEventsListener.onPrepared(DefaultMediaPlayerAdapter.this);
            }
            if (isLog()) {
                mMediaEventsLogger.i(TAG, "onPrepared");
            }
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            boolean result = false;
            // Framework codes are translated first; for example, 801 reaches the listener as
            // MEDIA_INFO_NOT_SEEKABLE (4), and any code not listed becomes MEDIA_INFO_UNKNOWN (1).
            int mappingWhat = redirectInfo(what);
            if (mMediaEventsListener != null) {
                result = mMediaEventsListener.onInfo(mappingWhat, extra);
            }
            if (isLog()) {
                StringBuffer buffer = getStringBuffer();
                buffer.append("onInfo: (").append(mappingWhat)
                        .append(", ").append(extra).append(").");
                mMediaEventsLogger.i(TAG, buffer.toString());
            }
            return result;
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Unlike onInfo, the error codes are passed through raw, and the return value comes
            // from the events listener, or false when none is set.
            mCurrentState = STATE_ERROR;
            boolean result = false;
            if (mMediaEventsListener != null) {
                result = mMediaEventsListener.onError(what, extra);
            }
            if (isLog()) {
                StringBuffer buffer = getStringBuffer();
                buffer.append("onError: (").append(what).append(", ").append(extra).append(").");
                mMediaEventsLogger.i(TAG, buffer.toString());
            }
            return result;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Looping is read through isLooping, so an m3u8 source is always reported as not
            // looping, and only then does the state become PLAYBACK_COMPLETED.
            boolean looping = isLooping();
            if (!looping) {
                mCurrentState = STATE_PLAYBACK_COMPLETED;
            }
            if (mMediaEventsListener != null) {
                mMediaEventsListener.onCompletion(looping);
            }
            if (isLog()) {
                mMediaEventsLogger.i(TAG, "onCompletion");
            }
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (mMediaEventsListener != null) {
                mMediaEventsListener.onBufferingUpdate(percent);
            }
        }

        // Maps MediaPlayer info codes to this adapter's MEDIA_INFO_* values
        private int redirectInfo(int what) {
            switch (what) {
                case 700:
                    return MEDIA_INFO_VIDEO_TRACK_LAGGING;
                case 801:
                    return MEDIA_INFO_NOT_SEEKABLE;
                case 800:
                    return MEDIA_INFO_BAD_INTERLEAVING;
                case 802:
                    return MEDIA_INFO_METADATA_UPDATE;
            }
            return MEDIA_INFO_UNKNOWN;
        }
    }

    // Starts an m3u8 stream and polls until playback advances, then reports it as completely prepared
    private class StartM3u8Thread extends Thread {

        /**
         * The no-argument Handler binds to the Looper of the thread that builds this object, which
         * is the thread calling start, so notifyCompletelyPrepared runs there and not on the
         * worker thread.
         */
        private Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Rechecked on delivery because release may have run after the message was posted.
                if (!mReleased) {
                    notifyCompletelyPrepared();
                }
            }
        };

        public StartM3u8Thread() {
        }

        @Override
        public void run() {
            // If release came first, start is skipped and the loop below exits on its first pass;
            // if start throws, the thread ends without reporting.
            if (!mReleased) {
                try {
                    mediaPlayer.start();
                } catch (Exception e) {
                    return;
                }
            }
            int currentPosition;
            for (; ; ) {
                if (mReleased) {
                    break;
                }
                try {
                    // Polls every 200 ms, and an interrupt only shortens one wait.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                try {
                    // If the player is no longer usable, the exception ends polling without any
                    // report.
                    currentPosition = mediaPlayer.getCurrentPosition();
                } catch (Exception e) {
                    break;
                }
                // The first positive position means playback has really begun; for example, a
                // reading of 0 at 200 ms and 350 at 400 ms triggers one report after the second
                // poll.
                if (currentPosition > 0) {
                    synchronized (DefaultMediaPlayerAdapter.this) {
                        if (!mReleased) {
                            handler.sendEmptyMessage(1);
                        }
                    }
                    break;
                }
            }
        }
    }
}

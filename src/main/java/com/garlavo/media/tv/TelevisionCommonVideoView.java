/*
 * Wraps NLVideoView as a television player that implements TelevisionMediaControl. The
 * constructors read the fast-forward/rewind step from layout attributes, build a
 * TelevisionSeekStateManager around this view and register an inner MediaEventListener. That
 * listener passes prepared, completion and error events to optional callbacks and records the
 * latest seek range. Relative seeks go through the seek state manager, and absolute ones through
 * seek. MediaSessionManager gets metadata and a paused state in openMedia, a stopped state in
 * releaseMedia, and is released when the view leaves the window.
 */
package com.garlavo.media.tv;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.KeyEvent;

import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.media.controller.BaseVideoController;
import com.garlavo.media.controller.impl.CommonMediaTimeFormat;
import com.garlavo.media.core.MediaEventListener;
import com.garlavo.media.core.MediaRequest;
import com.garlavo.media.core.NLVideoView;
import com.garlavo.media.core.model.AudioTrack;
import com.garlavo.media.core.model.QualityLevel;
import com.garlavo.media.core.model.TextTrack;
import com.garlavo.media.tv.callback.OnCompletionListener;
import com.garlavo.media.tv.callback.OnErrorListener;
import com.garlavo.media.tv.callback.OnPreparedListener;
import com.garlavo.media.tv.callback.TelevisionMediaControl;
import com.garlavo.media.tv.manager.MediaSessionManager;
import com.garlavo.media.tv.manager.TelevisionSeekStateManager;

import java.util.List;

public class TelevisionCommonVideoView extends NLVideoView implements TelevisionMediaControl {

    /**
     * Step of 10,000 ms, used when a non-null attribute set lacks the attribute.
     */
    private static final int DEFAULT_FAST_FORWARD_REWIND_OFFSET = 10 * 1000;

    private TelevisionSeekStateManager mTelevisionSeekStateManager;

    private BaseVideoController.MediaTimeFormat mMediaTimeFormat;

    /**
     * Milliseconds moved by forward and rewind; it stays 0 when the view is built with a null
     * AttributeSet, because initialize then skips the attribute read.
     */
    private int mFastForwardRewindOffset;

    /**
     * Start and end from the latest onSeekRangeChanged event; null until that event arrives and
     * again after releaseMedia.
     */
    private Pair<Long, Long> mSeekRange = null;

    private OnPreparedListener mOnPreparedListener;

    private OnErrorListener mOnErrorListener;

    private OnCompletionListener mOnCompletionListener;

    private OnDispatchKeyEventListener mOnDispatchKeyEventListener;

    public TelevisionCommonVideoView(@NonNull final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public TelevisionCommonVideoView(@NonNull final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    /**
     * Runs after the field initializers, so mMediaEventListener already exists when it is
     * registered. The TypedArray is recycled right after its single read, as the framework
     * requires.
     */
    private void initialize(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.M_CommonVideoController, 0, 0);
            mFastForwardRewindOffset = typedArray.getInt(1, DEFAULT_FAST_FORWARD_REWIND_OFFSET);
            typedArray.recycle();
        }
        mTelevisionSeekStateManager = new TelevisionSeekStateManager(this);
        addMediaEventListener(mMediaEventListener);
    }

    /**
     * Publishes title and subtitle to the media session, plus a paused state at position 0 and
     * speed 1.0 that offers only play/pause, before opening the request. The session therefore
     * describes the item while it loads.
     */
    public void openMedia(final MediaRequest request, @Nullable final String title, @Nullable final String subtitle) {
        final MediaMetadataCompat mediaMetadataCompat = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
                .build();
        MediaSessionManager.getInstance().setMetadata(mediaMetadataCompat);
        MediaSessionManager.getInstance().setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PAUSED, 0, 1.0f)
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE).build());
        openMedia(request);
    }

    @Override
    public void rewind() {
        // Negates the configured step, so with a 10,000 ms offset this moves back 10 s.
        mTelevisionSeekStateManager.seekOffset(-mFastForwardRewindOffset);
    }

    @Override
    public void forward() {
        mTelevisionSeekStateManager.seekOffset(mFastForwardRewindOffset);
    }

    @Override
    public void seekToLive() {
        if (isLive()) {
            // A position far beyond the stream's end moves playback to the live edge.
            seekTo(9223372036854775L);
        }
    }

    /**
     * Takes any signed offset and routes it through the same manager that forward and rewind use.
     */
    public void seekOffset(final long offset) {
        mTelevisionSeekStateManager.seekOffset(offset);
    }

    @Override
    public BaseVideoController.SeekState getSeekState() {
        return mTelevisionSeekStateManager.getSeekState();
    }

    @Override
    public boolean hasClosedCaption() {
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering first stops player events from reaching this view after detach; the
        // session is released before the framework's own detach runs.
        removeMediaEventListener(mMediaEventListener);
        MediaSessionManager.getInstance().release();
        super.onDetachedFromWindow();
    }

    @Override
    public void releaseMedia() {
        // The base release runs first. Then seek state and seek range are cleared so the next
        // media does not report old values, and the session is marked stopped.
        super.releaseMedia();
        mTelevisionSeekStateManager.releaseSeekState();
        mSeekRange = null;
        MediaSessionManager.getInstance().updatePlaybackState(PlaybackStateCompat.STATE_STOPPED);
    }

    @NonNull
    public BaseVideoController.MediaTimeFormat getTimeFormat() {
        // Created on the first call and reused afterwards; it needs the view's Context.
        if (mMediaTimeFormat == null) {
            mMediaTimeFormat = new CommonMediaTimeFormat(getContext());
        }
        return mMediaTimeFormat;
    }

    @Nullable
    public Pair<Long, Long> getSeekRange() {
        return mSeekRange;
    }

    public void seekTo(long position) {
        seek(position);
    }

    public void setOnPreparedListener(final OnPreparedListener onPreparedListener) {
        mOnPreparedListener = onPreparedListener;
    }

    public void setOnErrorListener(final OnErrorListener onErrorListener) {
        mOnErrorListener = onErrorListener;
    }

    public void setOnCompletionListener(final OnCompletionListener onCompletionListener) {
        mOnCompletionListener = onCompletionListener;
    }

    @Override
    public int getFastForwardRewindOffset() {
        return mFastForwardRewindOffset;
    }

    /**
     * Calls each of the three optional callbacks only when it has been set. Every other event is
     * ignored except onSeekRangeChanged.
     */
    public MediaEventListener mMediaEventListener = new MediaEventListener() {

        @Override
        public void onOpen(MediaRequest request) {

        }

        @Override
        public void onPrepared() {
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared();
            }
        }

        @Override
        public void onResume() {

        }

        @Override
        public void onPause() {

        }

        @Override
        public void onCompletion() {
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion();
            }
        }

        @Override
        public void onError(String error) {
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(error);
            }
        }

        @Override
        public void onReleaseMedia() {

        }

        @Override
        public void onSeek(long newPosition) {

        }

        @Override
        public void onSeekCompleted() {

        }

        @Override
        public void onQualityLevelsLoaded(List<QualityLevel> levels) {

        }

        @Override
        public void onQualityChanged(QualityLevel newLevel, boolean isAuto) {

        }

        @Override
        public void onAudioTracksLoaded(List<AudioTrack> groups) {

        }

        @Override
        public void onAudioTrackChanged(AudioTrack audioTrack) {

        }

        @Override
        public void onTextTracksLoaded(List<TextTrack> tracks) {

        }

        @Override
        public void onTextTrackChanged(TextTrack newTrack) {

        }

        @Override
        public void onBuffering() {

        }

        @Override
        public void onBufferingCompleted(long bufferingTime) {

        }

        @Override
        public void onVideoSizeChanged(int width, int height) {

        }

        @Override
        public void onSeekRangeChanged(long start, long end) {
            // A fresh pair is stored on every change; for example, start 0 and end 3,600,000
            // become (0, 3600000).
            mSeekRange = Pair.create(start, end);
        }

        @Override
        public void onAdvancedEvent(int eventId, final Bundle bundle) {

        }
    };

    public void setDispatchKeyEventListener(OnDispatchKeyEventListener l) {
        this.mOnDispatchKeyEventListener = l;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // A listener that returns true consumes the key and super is skipped. If the listener
        // returns false, or none is set, the event goes through normal dispatch.
        return (mOnDispatchKeyEventListener != null && mOnDispatchKeyEventListener.dispatchKeyEvent(keyEvent)) ||
                super.dispatchKeyEvent(keyEvent);
    }

    public interface OnDispatchKeyEventListener {
        boolean dispatchKeyEvent(KeyEvent keyEvent);
    }
}

/*
 * Connects leanback's MediaControllerAdapter to a TelevisionMediaControl player. Play, seek,
 * fast-forward and rewind reach the player only after it has reported prepared, which sets
 * mInitialized. Player events arrive through the MediaEventListener returned by
 * getMediaEventListener, and position ticks through getOnPositionUpdateListener; this class never
 * registers either one itself. Events become leanback callback notifications (buffering, play
 * state, position, duration, completion, error) and MediaSessionManager playback states. Position
 * and duration come from the player's seek state, not from the session controller.
 */
package com.garlavo.media.tv.adapter;

import android.os.Bundle;
import android.support.v17.leanback.media.MediaControllerAdapter;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.garlavo.media.controller.BaseVideoController;
import com.garlavo.media.core.MediaEventListener;
import com.garlavo.media.core.MediaRequest;
import com.garlavo.media.core.OnPositionUpdateSupport;
import com.garlavo.media.core.model.AudioTrack;
import com.garlavo.media.core.model.QualityLevel;
import com.garlavo.media.core.model.TextTrack;
import com.garlavo.media.tv.callback.TelevisionMediaControl;
import com.garlavo.media.tv.manager.MediaSessionManager;

import java.util.List;

public class TelevisionMediaControllerAdapter extends MediaControllerAdapter {

    private TelevisionMediaControl mTelevisionMediaControl;

    /**
     * Set only in onPrepared and never cleared here, so it holds back play, seekTo, fastForward
     * and rewind until the first prepared event.
     */
    private boolean mInitialized = false;

    /**
     * Ignores the reported position and only refreshes the play state; see onPositionUpdate.
     */
    private OnPositionUpdateSupport.OnPositionUpdateListener mOnPositionUpdateListener = new OnPositionUpdateSupport.OnPositionUpdateListener() {
        @Override
        public void onPositionUpdate(long currentPosition) {
            TelevisionMediaControllerAdapter.this.onPositionUpdate(currentPosition);
        }
    };

    public TelevisionMediaControllerAdapter(MediaControllerCompat controller,
                                            TelevisionMediaControl televisionMediaControl) {
        super(controller);
        mTelevisionMediaControl = televisionMediaControl;
    }

    @Override
    public void play() {
        // Does nothing when already playing, so repeated presses send no extra notifications;
        // after starting, both play state and position are pushed to the callback.
        if (mInitialized && !mTelevisionMediaControl.isPlaying()) {
            mTelevisionMediaControl.play();
            getCallback().onPlayStateChanged(this);
            getCallback().onCurrentPositionChanged(this);
        }
    }

    @Override
    public void pause() {
        // Unlike play, it has no mInitialized check; it only acts while the player reports
        // playing.
        if (isPlaying()) {
            mTelevisionMediaControl.pause();
            getCallback().onPlayStateChanged(this);
        }
    }

    @Override
    public void seekTo(long positionInMs) {
        if (mInitialized) {
            mTelevisionMediaControl.seek(positionInMs);
        }
    }

    @Override
    public void fastForward() {
        if (mInitialized) {
            // On a live stream, fast-forward jumps to the live edge instead of stepping ahead by
            // the configured offset.
            if (mTelevisionMediaControl.isLive()) {
                mTelevisionMediaControl.seekToLive();

            } else {
                mTelevisionMediaControl.forward();
            }
        }
    }

    @Override
    public void rewind() {
        if (mInitialized) {
            mTelevisionMediaControl.rewind();
        }
    }

    @Override
    public boolean isPlaying() {
        return mTelevisionMediaControl.isPlaying();
    }

    @Override
    public long getCurrentPosition() {
        final BaseVideoController.SeekState seekState = mTelevisionMediaControl.getSeekState();
        // Example: with seek available, duration 60,000 and percent 0.25 give 15,000. When seeking
        // is unavailable but the stream is live, the duration is reported. Otherwise the result is
        // 0.
        return seekState.available ? Math.round(seekState.duration * seekState.percent) : seekState.live ? seekState.duration : 0;
    }

    @Override
    public long getBufferedPosition() {
        return super.getBufferedPosition();
    }

    @Override
    public long getDuration() {
        final BaseVideoController.SeekState seekState = mTelevisionMediaControl.getSeekState();
        return seekState.duration;
    }

    public BaseVideoController.SeekState getSeekState() {
        return mTelevisionMediaControl.getSeekState();
    }

    public boolean isLive() {
        return mTelevisionMediaControl.isLive();
    }

    public boolean hasClosedCaption() {
        return mTelevisionMediaControl.hasClosedCaption();
    }

    public TelevisionMediaControl getTelevisionMediaControl() {
        return mTelevisionMediaControl;
    }

    public MediaEventListener getMediaEventListener() {
        return mMediaEventListener;
    }

    private MediaEventListener mMediaEventListener = new MediaEventListener() {

        @Override
        public void onOpen(MediaRequest request) {
            // The buffering indicator stays on from open until prepared.
            notifyBufferingStartEnd(true);
        }

        @Override
        public void onPrepared() {
            notifyBufferingStartEnd(false);
            // Order matters: buffering goes off first, then the adapter is marked ready and the
            // session activated, and only then is the position refreshed.
            TelevisionMediaControllerAdapter.this.onPrepared();
            getCallback().onCurrentPositionChanged(TelevisionMediaControllerAdapter.this);
        }

        @Override
        public void onResume() {

        }

        @Override
        public void onPause() {
            MediaSessionManager.getInstance().updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
        }

        @Override
        public void onCompletion() {
            // The session is set to stopped here and again inside the private onCompletion.
            MediaSessionManager.getInstance().updatePlaybackState(PlaybackStateCompat.STATE_STOPPED);
            TelevisionMediaControllerAdapter.this.onCompletion();
        }

        @Override
        public void onError(String error) {
            TelevisionMediaControllerAdapter.this.onError(error);
        }

        @Override
        public void onReleaseMedia() {
            MediaSessionManager.getInstance().updatePlaybackState(PlaybackStateCompat.STATE_STOPPED);
        }

        @Override
        public void onSeek(long newPosition) {
            // Each seek shows buffering until onSeekCompleted clears it, with the position
            // refreshed at both points.
            notifyBufferingStartEnd(true);
            getCallback().onCurrentPositionChanged(TelevisionMediaControllerAdapter.this);
        }

        @Override
        public void onSeekCompleted() {
            notifyBufferingStartEnd(false);
            getCallback().onCurrentPositionChanged(TelevisionMediaControllerAdapter.this);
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
            // Position and duration are both read from seek state, so a new seek range can change
            // both.
            getCallback().onCurrentPositionChanged(TelevisionMediaControllerAdapter.this);
            getCallback().onDurationChanged(TelevisionMediaControllerAdapter.this);
        }

        @Override
        public void onAdvancedEvent(int eventId, final Bundle bundle) {

        }
    };

    private void onCompletion() {
        getCallback().onPlayStateChanged(TelevisionMediaControllerAdapter.this);
        getCallback().onPlayCompleted(TelevisionMediaControllerAdapter.this);
        MediaSessionManager.getInstance().updatePlaybackState(PlaybackStateCompat.STATE_STOPPED);
    }

    private void onError(CharSequence error) {
        // Clears any buffering indicator before reporting, and always passes error code -1 with
        // the message text.
        notifyBufferingStartEnd(false);
        getCallback().onPlayStateChanged(TelevisionMediaControllerAdapter.this);
        MediaSessionManager.getInstance().updatePlaybackState(PlaybackStateCompat.STATE_ERROR);
        getCallback().onError(TelevisionMediaControllerAdapter.this, -1, error.toString());
    }

    private void onPositionUpdate(long currentPosition) {
        // The position argument is unused; this only refreshes the play state once the adapter is
        // ready and playing.
        if (mInitialized && isPlaying()) {
            getCallback().onPlayStateChanged(TelevisionMediaControllerAdapter.this);
        }
    }

    private void onPrepared() {
        // The flag is set before the notifications, so a play or seekTo issued from those
        // callbacks is no longer ignored.
        mInitialized = true;
        getCallback().onPreparedStateChanged(TelevisionMediaControllerAdapter.this);
        getCallback().onPlayStateChanged(TelevisionMediaControllerAdapter.this);
        MediaSessionManager.getInstance().getMediaSession().setActive(true);
    }

    public void notifyBufferingStartEnd(final boolean start) {
        getCallback().onBufferingStateChanged(TelevisionMediaControllerAdapter.this, start);
    }

    public OnPositionUpdateSupport.OnPositionUpdateListener getOnPositionUpdateListener() {
        return mOnPositionUpdateListener;
    }
}

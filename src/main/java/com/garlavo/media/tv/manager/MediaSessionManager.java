/*
 * Holds one process-wide media session that advertises play, pause, play/pause and stop, and asks
 * to receive media button and transport control events. init creates the instance once, and
 * getInstance returns null until init has run. Callers push playback state and metadata into the
 * session. They read the current state back through the session's own controller, which
 * isInPlaybackState turns into a yes/no answer. release ends the session and clears its callback.
 */
package com.garlavo.media.tv.manager;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

public class MediaSessionManager {
    /**
     * Bitmask attached to every state built by updatePlaybackState; states passed to
     * setPlaybackState carry only the actions their caller put in them.
     */
    private static final long AVAILABLE_MEDIA_ACTIONS =
            PlaybackStateCompat.ACTION_PLAY_PAUSE
                    | PlaybackStateCompat.ACTION_PLAY
                    | PlaybackStateCompat.ACTION_PAUSE
                    | PlaybackStateCompat.ACTION_STOP;
    private MediaSessionCompat mMediaSessionCompat;

    private static MediaSessionManager sInstance;

    /**
     * Only the first call builds the session; later calls keep the existing instance and ignore
     * their context.
     */
    public static void init(Context context) {
        if (sInstance == null) {
            sInstance = new MediaSessionManager(context);
        }
    }

    public static MediaSessionManager getInstance() {
        return sInstance;
    }

    private MediaSessionManager(Context context) {
        mMediaSessionCompat = new MediaSessionCompat(context, "TelevisionCommonVideoView");
        // These flags ask the system to deliver hardware media buttons and transport controls to
        // this session's callback.
        mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    }

    public MediaSessionCompat getMediaSession() {
        return mMediaSessionCompat;
    }

    public void updatePlaybackState(int mediaState) {
        updatePlaybackState(mediaState, 0);
    }

    /**
     * A new state is built only when the session is not ready, has no state yet, or holds a
     * different state code. A repeat of the same code with a new position is therefore dropped:
     * PLAYING at 0 followed by PLAYING at 5000 still reports 0.
     */
    public void updatePlaybackState(int mediaState, long position) {
        if (!mMediaSessionCompat.getController().isSessionReady() ||
                mMediaSessionCompat.getController().getPlaybackState() == null ||
                mMediaSessionCompat.getController().getPlaybackState().getState() != mediaState) {
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                    .setActions(AVAILABLE_MEDIA_ACTIONS)
                    .setState(mediaState, position, 1.0f);
            mMediaSessionCompat.setPlaybackState(stateBuilder.build());
        }
    }

    public void setMetadata(MediaMetadataCompat metadata) {
        mMediaSessionCompat.setMetadata(metadata);
    }

    public void release() {
        mMediaSessionCompat.release();
        mMediaSessionCompat.setCallback(null);
    }

    /**
     * Publishes the given state as is, without the state-code check or the fixed action mask.
     */
    public void setPlaybackState(PlaybackStateCompat state) {
        mMediaSessionCompat.setPlaybackState(state);
    }

    public MediaControllerCompat getController() {
        return mMediaSessionCompat.getController();
    }

    public void setCallback(MediaSessionCompat.Callback callback) {
        mMediaSessionCompat.setCallback(callback, null);
    }

    /**
     * True only for playing, paused, buffering, fast-forwarding or rewinding. A null state and
     * every other code, such as stopped, none or error, give false.
     */
    public boolean isInPlaybackState() {
        boolean isInPlaybackState = false;
        PlaybackStateCompat playbackState = mMediaSessionCompat.getController().getPlaybackState();
        if (playbackState != null) {
            int state = playbackState.getState();
            if (state == PlaybackStateCompat.STATE_PLAYING
                    || state == PlaybackStateCompat.STATE_PAUSED
                    || state == PlaybackStateCompat.STATE_BUFFERING
                    || state == PlaybackStateCompat.STATE_FAST_FORWARDING
                    || state == PlaybackStateCompat.STATE_REWINDING) {
                isInPlaybackState = true;
            }
        }
        return isInPlaybackState;
    }
}

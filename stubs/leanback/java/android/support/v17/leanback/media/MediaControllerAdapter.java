/* Stand-in for the support library's leanback API (v28), not the library: only the members this app calls. */
package android.support.v17.leanback.media;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

/** A PlayerAdapter over a media session: commands go to its transport controls, state comes from it. */
public class MediaControllerAdapter extends PlayerAdapter {
    private final MediaControllerCompat mController;

    /**
     * Registers no MediaControllerCompat.Callback in this stub, so the glue's Callback never hears
     * of session changes; leanback's adapter forwards the session's playback-state and metadata
     * changes to it.
     */
    public MediaControllerAdapter(MediaControllerCompat controller) {
        mController = controller;
    }

    @Override
    public void play() {
        mController.getTransportControls().play();
    }

    @Override
    public void pause() {
        mController.getTransportControls().pause();
    }

    @Override
    public void seekTo(long positionInMs) {
        mController.getTransportControls().seekTo(positionInMs);
    }

    @Override
    public void fastForward() {
        mController.getTransportControls().fastForward();
    }

    @Override
    public void rewind() {
        mController.getTransportControls().rewind();
    }

    @Override
    public boolean isPlaying() {
        PlaybackStateCompat state = mController.getPlaybackState();
        return state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
    }

    @Override
    public long getCurrentPosition() {
        PlaybackStateCompat state = mController.getPlaybackState();
        return state == null ? 0 : state.getPosition();
    }

    @Override
    public long getBufferedPosition() {
        PlaybackStateCompat state = mController.getPlaybackState();
        return state == null ? 0 : state.getBufferedPosition();
    }

    @Override
    public long getDuration() {
        MediaMetadataCompat metadata = mController.getMetadata();
        return metadata == null ? 0 : metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
    }
}

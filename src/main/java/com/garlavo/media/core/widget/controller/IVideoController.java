package com.garlavo.media.core.widget.controller;

/**
 * Playback callbacks the surface sends to the controller.
 */
public interface IVideoController {
    /**
     * The video is prepared already, which is the same as {@link android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer)}
     */
    void onPrepared();

    /***
     * The video is opened , which is the action after a real media file is opened but before prepared .
     */
    void onOpenVideo();

    /**
     * The video is paused , which is the action after pausing from playing state.
     */
    void onPause();

    /**
     * The playback is finished, which is the same as {@link android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)}
     */
    void onCompletion(boolean validByPlayPosition);

    /**
     * Some errors happen, which the error what & errorExtra are the same as {@link android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer, int, int)}
     * And if return true, please don't call onRelease .
     */
    boolean onError(int what, int errorExtra);

    /**
     * The video will be released in the following.
     */
    void onRelease();

    /**
     * The playback has continued.
     */
    void onResume();

    /**
     * The playback is at the specific position with the progress in millsec.
     *
     * @param msec : The playback position in millsec.
     */
    void onSeekTo(int msec);

    /***
     * The playback is at the specific position with the progress in millsec finish.
     */
    void onSeekComplete();

    /**
     * Buffering the specific percent value.
     *
     * @param percent : The percent value of the buffering.
     */
    void onBufferingUpdate(int percent);
}

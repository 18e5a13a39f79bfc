/*
 * Callbacks a playback controls view fires for each on-screen button press, plus seekOffset for a
 * requested seek amount.
 */
package com.garlavo.media.tv.callback;

public interface ControllerViewClickListener {
    void onPictureInPictureClick();

    void onPlayPauseClick();

    void onRewindClick();

    void seekOffset(long seek);

    void onFastForwardClick();

    void onSubTitleClick();

    void onMultiAudioClick();

    void onClosedCaptionClick();

    void onQualityClick();


}

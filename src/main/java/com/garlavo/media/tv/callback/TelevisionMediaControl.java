/*
 * Extends MediaControl with rewind, forward and seek-to-live controls, plus queries for caption
 * support, seek state and the rewind/forward offset.
 */
package com.garlavo.media.tv.callback;

import com.garlavo.media.controller.BaseVideoController;
import com.garlavo.media.core.MediaControl;

public interface TelevisionMediaControl extends MediaControl {

    void rewind();

    void forward();

    /**
     * 是否支持CC功能
     */
    boolean hasClosedCaption();

    BaseVideoController.SeekState getSeekState();

    int getFastForwardRewindOffset();

    void seekToLive();

}

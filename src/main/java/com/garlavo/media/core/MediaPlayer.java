package com.garlavo.media.core;

import android.view.SurfaceHolder;

import com.garlavo.media.neuplayer.NeuSubtitleView;

/**
 * Package-private player contract that adds rendering targets to MediaControl.
 */
interface MediaPlayer extends MediaControl {
    /**
     * Set the link to the renderer.
     * @param surfaceHolder the surfaceHolder of the view for rendering video.
     */
    void setSurfaceHolder(SurfaceHolder surfaceHolder);

    /**
     * Set the link to the renderer.
     * @param view the view for rendering text(subtitles) .
     */
    void setTextTrackOutput(NeuSubtitleView view);
}

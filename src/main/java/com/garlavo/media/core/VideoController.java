package com.garlavo.media.core;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Controller layer of a {@link BasicVideoView}, bound to a video and told about media events.
 */
public interface VideoController extends MediaEventListener, BasicVideoView.VideoLayer {

    /**
     * Source-only IntDef, so lint checks which values are passed in but nothing is checked at run
     * time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({UI_MODE_EMBED, UI_MODE_FULL})
    @interface VideoControllerMode { }
    int UI_MODE_EMBED = 0;
    int UI_MODE_FULL = 1;

    void setUIMode(@VideoControllerMode int mode);

    @VideoControllerMode int getUIMode();

    /**
     * Binds the controller to the view that owns it; unbindVideo releases that binding.
     */
    void bindVideo(BasicVideoView videoView);
    void unbindVideo();

    /**
     * Resets this controller.
     */
    void reset();

}

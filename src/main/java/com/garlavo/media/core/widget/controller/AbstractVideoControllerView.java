/*
 * Base view for playback controllers, receiving IVideoController callbacks and told which
 * VideoView holds it.
 */
package com.garlavo.media.core.widget.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.garlavo.media.core.widget.VideoView;

public abstract class AbstractVideoControllerView extends RelativeLayout implements IVideoController {

    public AbstractVideoControllerView(Context context) {
        super(context);
    }

    public AbstractVideoControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractVideoControllerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * VideoView passes itself when the controller is set, and null when it is replaced or the view
     * detaches.
     */
    public abstract void onBindVideoView(VideoView videoView);
}

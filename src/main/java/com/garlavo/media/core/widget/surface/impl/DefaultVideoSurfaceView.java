/*
 * Gives VideoSurfaceView a DefaultMediaPlayerAdapter, built with no arguments, through the
 * createMediaPlayerAdapter override, and fixes the integer the base constructor receives.
 */
package com.garlavo.media.core.widget.surface.impl;

import android.content.Context;

import com.garlavo.media.core.adapter.IMediaPlayerAdapter;
import com.garlavo.media.core.adapter.impl.DefaultMediaPlayerAdapter;
import com.garlavo.media.core.exception.MediaException;
import com.garlavo.media.core.widget.surface.VideoSurfaceView;

public class DefaultVideoSurfaceView extends VideoSurfaceView {

    public DefaultVideoSurfaceView(Context context) {
        // Passes 3 to the VideoSurfaceView constructor, where GarlavoVideoSurfaceView passes 0.
        super(context, 3);
    }

    @Override
    protected IMediaPlayerAdapter createMediaPlayerAdapter() throws MediaException {
        // A new adapter is built on every call and nothing is cached here; unlike
        // GarlavoVideoSurfaceView, no Context is handed to the adapter.
        return new DefaultMediaPlayerAdapter();
    }
}

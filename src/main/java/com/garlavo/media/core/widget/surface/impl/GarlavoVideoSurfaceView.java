/*
 * Subclass of VideoSurfaceView that fixes the integer the base constructor receives at 0 and
 * overrides the adapter factory.
 */
package com.garlavo.media.core.widget.surface.impl;

import android.content.Context;

import com.garlavo.media.core.adapter.IMediaPlayerAdapter;
import com.garlavo.media.core.adapter.impl.GarlavoMediaPlayerAdapter;
import com.garlavo.media.core.exception.MediaException;
import com.garlavo.media.core.widget.surface.VideoSurfaceView;

/**
 * Surface view whose player is a GarlavoMediaPlayerAdapter, built with this view's context.
 */
public class GarlavoVideoSurfaceView extends VideoSurfaceView {

    public GarlavoVideoSurfaceView(Context context) {
        super(context, 0);
    }

    @Override
    protected IMediaPlayerAdapter createMediaPlayerAdapter() throws MediaException {
        // getContext() is read when this method runs, so the adapter gets whatever Context the
        // view holds at that moment; each call builds a separate adapter.
        return new GarlavoMediaPlayerAdapter(getContext());
    }
}

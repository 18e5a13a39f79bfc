package com.garlavo.media.core.provider;

import android.content.Context;

import com.garlavo.media.core.adapter.IMediaPlayerAdapter;
import com.garlavo.media.core.bean.MediaInformation;
import com.garlavo.media.core.exception.MediaException;

/**
 * Chooses the surface type and player adapter for a media source; initialize must run before the
 * other two methods.
 */
public interface IMediaProvider {
    /**
     * This method will be called before creating the media player adapter.
     * So you could set the parameter like is the url an m3u8 file in this
     * method.
     *
     * @param mediaInformation : The media information contains the real
     *                         data source and the data source type.
     */
    void initialize(MediaInformation mediaInformation);

    /**
     * Return the type for SurfaceView. It should be
     * <pre>
     * VideoSurfaceView#SURFACE_VIEW
     * VideoSurfaceView#TEXTURE_VIEW
     * VideoSurfaceView#SURFACE_NONE
     * <pre/>
     *
     * @return The type for SurfaceView. It should be
     * <pre>
     * VideoSurfaceView#SURFACE_VIEW,
     * VideoSurfaceView#TEXTURE_VIEW,
     * VideoSurfaceView#SURFACE_NONE
     * <pre/>
     */
    int getSurfaceType();

    /**
     * Create the media player adapter for the specified media information.
     *
     * @param context : The context to match the media player adapter.
     */
    IMediaPlayerAdapter createMediaPlayerAdapter(Context context) throws MediaException;

}

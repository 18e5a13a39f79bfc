package com.garlavo.media.core.provider.impl;

import android.content.Context;

import com.garlavo.media.core.adapter.IMediaPlayerAdapter;
import com.garlavo.media.core.adapter.impl.DefaultMediaPlayerAdapter;
import com.garlavo.media.core.adapter.impl.GarlavoMediaPlayerAdapter;
import com.garlavo.media.core.bean.MediaInformation;
import com.garlavo.media.core.exception.MediaException;
import com.garlavo.media.core.provider.IMediaProvider;
import com.garlavo.media.core.util.MediaUtil;

/**
 * Picks the Garlavo adapter unless the source can be played by the default adapter.
 */
public class GarlavoMediaProvider implements IMediaProvider {
    /**
     * The choice is kept per thread, so initialize and the later calls must run on the same
     * thread.
     */
    private final ThreadLocal<Boolean> threadLocal = new ThreadLocal<>();

    public GarlavoMediaProvider() {

    }

    @Override
    public void initialize(MediaInformation mediaInformation) {
        // False only when the source is m3u8 and the default adapter lacks m3u8 support. Otherwise
        // true, so the Garlavo player is used. A null mediaInformation throws here.
        threadLocal.set(!DefaultMediaPlayerAdapter.IS_SUPPORT_M3U8 && MediaUtil.isM3u8DataSource(mediaInformation.dataSource));
    }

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
    @Override
    public int getSurfaceType() {
        // Type 0 goes with the Garlavo adapter and type 3 with the default adapter.
        return useGarlavoPlayer() ? 0 : 3;
    }

    @Override
    public IMediaPlayerAdapter createMediaPlayerAdapter(Context context) throws MediaException {
        return useGarlavoPlayer() ? new GarlavoMediaPlayerAdapter(context) : new DefaultMediaPlayerAdapter();
    }

    private boolean useGarlavoPlayer() {
        Boolean b = threadLocal.get();
        // Before any initialize on this thread, the Garlavo player is chosen.
        return b != null ? b : true;
    }
}

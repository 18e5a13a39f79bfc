/*
 * Ignores the media information and returns a new DefaultMediaPlayerAdapter on each call, with
 * surface type 3.
 */
package com.garlavo.media.core.provider.impl;

import android.content.Context;

import com.garlavo.media.core.adapter.IMediaPlayerAdapter;
import com.garlavo.media.core.adapter.impl.DefaultMediaPlayerAdapter;
import com.garlavo.media.core.bean.MediaInformation;
import com.garlavo.media.core.exception.MediaException;
import com.garlavo.media.core.provider.IMediaProvider;

public class DefaultMediaProvider implements IMediaProvider {

    public DefaultMediaProvider() {
    }

    /**
     * Nothing is read, so a null argument is accepted.
     */
    @Override
    public void initialize(MediaInformation mediaInformation) {

    }

    @Override
    public int getSurfaceType() {
        // GarlavoMediaProvider returns the same value when it picks the default adapter.
        return 3;
    }

    @Override
    public IMediaPlayerAdapter createMediaPlayerAdapter(Context context) throws MediaException {
        return new DefaultMediaPlayerAdapter();
    }
}

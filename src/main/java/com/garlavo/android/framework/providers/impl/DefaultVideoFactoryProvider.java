/*
 * Default video factory that always targets VideoPlayerActivity and puts only the URL in the
 * Bundle, under the key Extras.key gives for K.VIDEO.URL.
 */
package com.garlavo.android.framework.providers.impl;

import android.os.Bundle;

import com.garlavo.android.common.extra.Extras;
import com.garlavo.android.framework.K;
import com.garlavo.android.framework.activity.components.VideoPlayerActivity;
import com.garlavo.android.framework.config.ConfigManager;
import com.garlavo.android.framework.providers.IVideoFactoryProvider;

public class DefaultVideoFactoryProvider implements IVideoFactoryProvider {
	@Override
	public VideoPlayer createVideoPlayer(String videoUrl, String videoData, ConfigManager config) {
		Bundle params = new Bundle();
		params.putString(Extras.key(K.VIDEO.URL), videoUrl);
		return new VideoPlayer(VideoPlayerActivity.class, params);
	}
}

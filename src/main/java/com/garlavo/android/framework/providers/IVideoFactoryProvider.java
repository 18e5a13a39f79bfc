/*
 * Factory contract that describes video playback as an activity class plus a Bundle of launch
 * parameters, built from a URL, extra data and config.
 */
package com.garlavo.android.framework.providers;

import android.os.Bundle;

import com.garlavo.android.framework.config.ConfigManager;

public interface IVideoFactoryProvider {
	public VideoPlayer createVideoPlayer(String videoUrl, String videoData, ConfigManager config);

	/**
	 * Immutable pairing of the player activity class with its parameters.
	 */
	final class VideoPlayer {

		public final Class<?> activityClass;
		public final Bundle playerParams;

		public VideoPlayer(final Class<?> activityClass, final Bundle params) {
			super();
			this.activityClass = activityClass;
			this.playerParams = params;
		}

	}

}

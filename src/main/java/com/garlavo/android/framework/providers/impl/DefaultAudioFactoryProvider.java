/*
 * Default audio player built on Android MediaPlayer. The constructor sets the data source and
 * listeners, start prepares asynchronously, and the prepared listener marks the player ready and
 * starts playback; only after that do pause and resume act. Errors and completion each send a
 * status and release the MediaPlayer. Because CATCH_BUFFERING is false, buffering statuses are
 * never sent.
 */
package com.garlavo.android.framework.providers.impl;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;

import com.garlavo.android.framework.providers.IAudioFactoryProvider;

public class DefaultAudioFactoryProvider implements IAudioFactoryProvider {

	@Override
	public AudioPlayer createAudioPlayer(String audioUrl, AudioPlayer.IStatusSender statusSender) {
		return new DefaultAudioPlayer(audioUrl, statusSender);
	}

	public static class DefaultAudioPlayer extends AudioPlayer {

		private static final boolean CATCH_BUFFERING = false;

		private BufferingHelper mBufferingHelper;

		private MediaPlayer mMediaPlayer;

		private boolean mPaused;

		private boolean mPrepared;

		public DefaultAudioPlayer(String audioUrl, AudioPlayer.IStatusSender statusSender) {
			super(statusSender);
			// Any failure while creating the player or setting its source sends STATUS_ERROR with
			// ERROR_CREATE and releases it, leaving mMediaPlayer null.
			try {
				mPaused = false;
				mPrepared = false;
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setDataSource(audioUrl);
				initListeners();
			} catch (Throwable e) {
				sendStatus(STATUS_ERROR, ERROR_CREATE);
				release();
			}
		}

		@Override
		public void start() {
			// Returns at once; playback begins in onPrepared.
			mMediaPlayer.prepareAsync();
		}

		@Override
		public void resume() {
			// Until preparation completes, resume and pause do nothing.
			if (mPrepared) {
				mPaused = false;
				mMediaPlayer.start();
			}
		}

		@Override
		public void pause() {
			if (mPrepared) {
				mPaused = true;
				mMediaPlayer.pause();
			}
		}

		@Override
		public void release() {
			// A second call finds mMediaPlayer null and only resets the prepared flag.
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
			}
			mMediaPlayer = null;
			mPrepared = false;
		}

		@Override
		public boolean playing() {
			return mMediaPlayer.isPlaying();
		}

		private void initListeners() {
			if (CATCH_BUFFERING) {
				mBufferingHelper = new BufferingHelper();
			}

			mMediaPlayer.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					sendStatus(STATUS_ERROR, ERROR_UNKNOWN);
					release();
					// Returning true marks the error handled, so MediaPlayer does not also call
					// the completion listener.
					return true;
				}
			});

			mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					sendStatus(STATUS_COMPLETED);
					release();
				}
			});

			// With CATCH_BUFFERING false, mBufferingHelper stays null, so no buffering listener is
			// set.
			mMediaPlayer.setOnBufferingUpdateListener(mBufferingHelper);

			mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					sendStatus(STATUS_PREPARED);
					mPaused = false;
					mPrepared = true;
					if (CATCH_BUFFERING && mBufferingHelper != null) {
						mBufferingHelper.prepared();
					}
					mMediaPlayer.start();
				}
			});
		}

		private class BufferingHelper implements OnBufferingUpdateListener {

			private boolean mInitialized;

			private boolean mBuffered;

			private int mLastPercent;

			private int mLastPosition;

			public void prepared() {
				mLastPercent = 0;
				// Starting at -1 means the first update never sees an unchanged position.
				mLastPosition = -1;
				mBuffered = true;
				mInitialized = true;
			}

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (mMediaPlayer != null && mInitialized && mPrepared) {
					int position = mMediaPlayer.getCurrentPosition();
					boolean loaded = percent == 100;
					// Infers stalls from playback position. While marked buffered and playing
					// below 100 percent, an unchanged position means buffering has started. Once
					// buffering, the player counts as buffered again when the position moves
					// forward or the load reaches 100 percent, or, while paused, when the percent
					// rises.
					if (mBuffered) {
						if (!mPaused && !loaded && mLastPosition == position) {
							toggleBuffered();
						}
					} else {
						if (mPaused) {
							if (percent > mLastPercent) {
								toggleBuffered();
							}
						} else {
							if (loaded || mLastPosition < position) {
								toggleBuffered();
							}
						}
					}
					mLastPercent = percent;
					mLastPosition = position;
				}
			}

			private void toggleBuffered() {
				if (mBuffered) {
					mBuffered = false;
					sendStatus(STATUS_BUFFERING);
				} else {
					mBuffered = true;
					sendStatus(STATUS_BUFFERED);
				}
			}
		}
	}
}

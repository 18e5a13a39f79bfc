/*
 * Factory contract for audio players that report their progress through an IStatusSender callback;
 * AudioPlayer keeps the sender and forwards each STATUS_ code with optional integer extras.
 */
package com.garlavo.android.framework.providers;

public interface IAudioFactoryProvider {

	public AudioPlayer createAudioPlayer(String audioUrl, AudioPlayer.IStatusSender statusSender);

	public abstract static class AudioPlayer {

		public static final int STATUS_NONE = 0;

		public static final int STATUS_PREPARED = 1;

		public static final int STATUS_BUFFERING = 2;

		public static final int STATUS_BUFFERED = 3;

		public static final int STATUS_ERROR = 4;

		public static final int STATUS_COMPLETED = 5;

		/**
		 * ERROR_ codes are sent as the first extra alongside STATUS_ERROR, not as statuses of
		 * their own.
		 */
		public static final int ERROR_NONE = 0;

		public static final int ERROR_URL = 1;

		public static final int ERROR_CREATE = 2;

		public static final int ERROR_START = 3;

		public static final int ERROR_UNKNOWN = 4;

		private IStatusSender mStatusSender;

		public AudioPlayer(IStatusSender statusSender) {
			mStatusSender = statusSender;
		}

		protected final void sendStatus(int status, int... extras) {
			mStatusSender.sendStatus(status, extras);
		}

		public abstract void start();

		public abstract void pause();

		public abstract void resume();

		public abstract void release();

		public abstract boolean playing();

		public interface IStatusSender {

			public void sendStatus(int status, int... extras);

		}
	}
}

/*
 * Raw key codes kept as plain ints; the channel next and previous codes reuse the channel up and
 * down values, 166 and 167.
 */
package com.garlavo.android.kylintv;

public class VersionConst {
	public static final int KeyEvent_KEYCODE_CHANNEL_UP = 166;

	public static final int KeyEvent_KEYCODE_CHANNEL_DOWN = 167;

	public static final int ChannelsHolder_KEYCODE_CHANNEL_NEXT = 166;

	public static final int ChannelsHolder_KEYCODE_CHANNEL_PREV = 167;

	public static final int KeyEvent_KEYCODE_ESCAPE = 111;
	/** KEYCODE_MEDIA_PLAY */
	public static final int KeyEvent_KEYCODE_MEDIA_PLAY = 126;

	/** KEYCODE_MEDIA_PAUSE */
	public static final int KeyEvent_KEYCODE_MEDIA_PAUSE = 127;
}

/*
 * Mutable holder for playback statistics: bitrate, dropped frames, downloaded size.
 */
package com.garlavo.media.core.bean;

public class MediaStatus {

    public int streamBitrate;
    public int droppedFrame;
    public long downloadDataSize;

}

/*
 * Boolean queries reporting which optional player features, like multi-audio, captions or
 * picture-in-picture, are available.
 */
package com.garlavo.media.tv.callback;

public interface SupportFeatureCallBack {
    boolean supportMultiAudio();

    boolean supportCC();

    boolean supportPictureInPicture();

    boolean supportSubtitle();

    boolean supportQuality();

    boolean supportMinScreen();
}

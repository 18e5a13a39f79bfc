/*
 * Callback receiving a playback error as a CharSequence message.
 */
package com.garlavo.media.tv.callback;

public interface OnErrorListener {

    void onError(CharSequence message);

}

/*
 * Callback invoked with no arguments when playback completes.
 */
package com.garlavo.media.tv.callback;

public interface OnCompletionListener {

    public void onCompletion();

}

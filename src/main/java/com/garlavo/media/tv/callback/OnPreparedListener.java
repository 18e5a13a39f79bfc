/*
 * Callback invoked with no arguments once the media is prepared.
 */
package com.garlavo.media.tv.callback;

public interface OnPreparedListener {

    public void onPrepared();

}

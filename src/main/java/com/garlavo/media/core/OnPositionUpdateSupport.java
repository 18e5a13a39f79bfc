/*
 * Lets an object report playback position to listeners at an interval. Listeners are added with or
 * without an interval, the default being 500, and the add methods may reject a null listener or an
 * invalid argument.
 */
package com.garlavo.media.core;

public interface OnPositionUpdateSupport {

    interface OnPositionUpdateListener {
        void onPositionUpdate(long position);
    }

    int DEFAULT_UPDATE_POSITION_INTERVAL = 500;

    void addOnPositionUpdateListener(OnPositionUpdateListener listener) throws NullPointerException, IllegalArgumentException;
    void addOnPositionUpdateListener(OnPositionUpdateListener listener, long interval) throws NullPointerException, IllegalArgumentException;
    void removeOnPositionUpdateListener(OnPositionUpdateListener listener);

}

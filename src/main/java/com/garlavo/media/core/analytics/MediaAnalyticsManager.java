/*
 * A process-wide singleton that forwards tracker creation, disposal and global events to the
 * MediaAnalytics set on it, and does nothing while none is set. It also keeps the trackers it
 * created in a list.
 */
package com.garlavo.media.core.analytics;

import android.os.Bundle;

import com.garlavo.media.core.MediaControl;

import java.util.ArrayList;
import java.util.List;

public class MediaAnalyticsManager {
    private final List<MediaTracker> mTrackers = new ArrayList<>(2);
    private MediaAnalytics mFactory;

    public static MediaAnalyticsManager get() {
        return SingletonHolder.holder;
    }

    public void setMediaAnalytics(MediaAnalytics analytics) {
        this.mFactory = analytics;
    }

    /**
     * Returns null while no factory is set, so callers must check the result. Whatever the factory
     * returns, null included, is added to the list.
     */
    public MediaTracker createTracker(MediaControl control) {
        MediaTracker tracker = null;
        if (mFactory != null) {
            tracker = mFactory.createTracker(control);
            mTrackers.add(tracker);
        }
        return tracker;
    }

    public void destroyTracker(MediaTracker tracker) {
        if (tracker != null) {
            if (mFactory != null) {
                mFactory.destroyTracker(tracker);
            }
            // The tracker leaves the list even when no factory is set, so clearing the factory
            // does not strand trackers created earlier.
            mTrackers.remove(tracker);
        }
    }

    public void trackGlobalMediaEvent(int targetEvent, Bundle extra) {
        if (mFactory != null) {
            mFactory.trackGlobalMediaEvent(targetEvent, extra);
        }
    }

    /**
     * JVM class-initialization rules create the instance lazily and thread-safely on the first
     * call to get().
     */
    private static class SingletonHolder {
        private final static MediaAnalyticsManager holder = new MediaAnalyticsManager();
    }
}

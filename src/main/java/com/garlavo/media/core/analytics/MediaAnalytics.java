/*
 * Defines the factory that creates and disposes per-control trackers and reports events not tied
 * to one control.
 */
package com.garlavo.media.core.analytics;

import android.os.Bundle;

import com.garlavo.media.core.MediaControl;

public interface MediaAnalytics {
    MediaTracker createTracker(MediaControl control);

    void destroyTracker(MediaTracker tracker);

    void trackGlobalMediaEvent(int targetEvent, Bundle extra);
}

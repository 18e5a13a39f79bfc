/*
 * The callbacks a MediaAnalytics factory returns for one MediaControl. They receive session start
 * and end, preparation, errors and warnings, completion, buffering, seeks, pause and resume, and
 * quality, audio or text track changes.
 */
package com.garlavo.media.core.analytics;

import android.os.Bundle;

import com.garlavo.media.core.MediaRequest;
import com.garlavo.media.core.model.AudioTrack;
import com.garlavo.media.core.model.QualityLevel;
import com.garlavo.media.core.model.TextTrack;

public interface MediaTracker {
    /**
     * A generic hook that takes an int event code and a Bundle of extras.
     */
    void trackMediaEvent(int targetEvent, Bundle extra);

    void trackSessionStart(MediaRequest request);

    void trackSessionEnd();

    void trackPrepared(long duration);

    void trackError(String msg);

    void trackWarning(String msg);

    void trackCompletion();

    void trackBufferStart();

    void trackBufferComplete(long duration);

    void trackSeek(long to);

    void trackSeekCompleted();

    void trackResume();

    void trackPause();

    void trackBitrateChanged(QualityLevel level, boolean auto);

    void trackAudioTrackChanged(AudioTrack track);

    void trackTextTrackChanged(TextTrack track);

}

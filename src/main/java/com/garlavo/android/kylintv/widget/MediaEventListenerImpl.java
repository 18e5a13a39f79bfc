/*
 * Implements the MediaEventListener callbacks with empty bodies, so every media event it receives
 * is accepted and ignored. It holds no state, so the calls do not affect one another and may come
 * in any order. A subclass can override only the events it needs and inherit no-ops for the rest.
 */
package com.garlavo.android.kylintv.widget;

import android.os.Bundle;

import com.garlavo.media.core.MediaEventListener;
import com.garlavo.media.core.MediaRequest;
import com.garlavo.media.core.model.AudioTrack;
import com.garlavo.media.core.model.QualityLevel;
import com.garlavo.media.core.model.TextTrack;

import java.util.List;

public class MediaEventListenerImpl implements MediaEventListener
{

    @Override
    public void onOpen(MediaRequest mediaRequest)
    {

    }

    @Override
    public void onPrepared()
    {

    }

    @Override
    public void onResume()
    {

    }

    @Override
    public void onPause()
    {

    }

    @Override
    public void onCompletion()
    {

    }

    /**
     * The message is discarded; nothing is logged or rethrown from here.
     */
    @Override
    public void onError(String errorMessage)
    {

    }

    @Override
    public void onReleaseMedia()
    {

    }

    @Override
    public void onSeek(long seekPosition)
    {

    }

    @Override
    public void onSeekCompleted()
    {

    }

    @Override
    public void onQualityLevelsLoaded(List<QualityLevel> qualityLevels)
    {

    }

    @Override
    public void onQualityChanged(QualityLevel qualityLevel, boolean adaptive)
    {

    }

    @Override
    public void onAudioTracksLoaded(List<AudioTrack> audioTracks)
    {

    }

    @Override
    public void onAudioTrackChanged(AudioTrack audioTrack)
    {

    }

    @Override
    public void onTextTracksLoaded(List<TextTrack> textTracks)
    {

    }

    @Override
    public void onTextTrackChanged(TextTrack textTrack)
    {

    }

    @Override
    public void onBuffering()
    {

    }

    @Override
    public void onBufferingCompleted(long bufferTime)
    {

    }

    @Override
    public void onVideoSizeChanged(int width, int height)
    {

    }

    @Override
    public void onSeekRangeChanged(long begin, long end)
    {

    }

    @Override
    public void onAdvancedEvent(int event, Bundle extras)
    {

    }
}

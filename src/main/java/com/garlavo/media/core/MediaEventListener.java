/*
 * Declares the callbacks for media events: opening, preparing, resuming, pausing, completion,
 * errors, release, seeking, buffering, quality and track lists and changes, video size, seek
 * range, and numbered advanced events that carry an Android Bundle. Three ready implementations
 * sit inside the interface. One forwards each callback to a single delegate that may be null. One
 * fans each callback out to every listener in a list. One does nothing, so a subclass overrides
 * only the callbacks it needs. The two wrappers can be nested, for example a list wrapper holding
 * single wrappers, since each is itself a MediaEventListener.
 */
package com.garlavo.media.core;

import android.os.Bundle;

import com.garlavo.media.core.model.AudioTrack;
import com.garlavo.media.core.model.QualityLevel;
import com.garlavo.media.core.model.TextTrack;

import java.util.ArrayList;
import java.util.List;

public interface MediaEventListener {
    void onOpen(MediaRequest mediaRequest);

    void onPrepared();

    void onResume();

    void onPause();

    void onCompletion();

    void onError(String errorMessage);

    void onReleaseMedia();

    void onSeek(long pos);

    void onSeekCompleted();

    /**
     * Both wrappers hand this list on as the same reference without copying it, so every listener
     * sees the one list object the caller passed in.
     */
    void onQualityLevelsLoaded(List<QualityLevel> bitrates);

    /**
     * Both parameters reach the wrapped listeners unchanged; neither wrapper inspects or filters
     * isUser.
     */
    void onQualityChanged(QualityLevel level, boolean isUser);

    void onAudioTracksLoaded(List<AudioTrack> audioTracks);

    void onAudioTrackChanged(AudioTrack selectedTrack);

    void onTextTracksLoaded(List<TextTrack> textTracks);

    void onTextTrackChanged(TextTrack selectedTrack);

    void onBuffering();

    void onBufferingCompleted(long bufferingTime);

    void onVideoSizeChanged(int width, int height);

    void onSeekRangeChanged(long from, long to);

    /**
     * The ADV_EVENT_ constants below give values for eventCode; neither wrapper checks eventCode
     * or data, so any value, a null Bundle included, reaches the listeners as sent.
     */
    void onAdvancedEvent(int eventCode, Bundle data);

    /**
     * Advanced event codes start at 10086 and each later code is one higher, so SURFACECREATED is
     * 10087 and MEDIAAD_END is 10092; inserting a new constant in the middle of this chain shifts
     * every code after it and changes the numbers listeners compare against.
     */
    int ADV_EVENT_RENDEREDFIRSTFRAME = 10086;
    int ADV_EVENT_SURFACECREATED = ADV_EVENT_RENDEREDFIRSTFRAME + 1;
    int ADV_EVENT_SURFACEDESTROYED = ADV_EVENT_SURFACECREATED + 1;
    int ADV_EVENT_ADSTITCHING_START = ADV_EVENT_SURFACEDESTROYED + 1;
    int ADV_EVENT_ADSTITCHING_END = ADV_EVENT_ADSTITCHING_START + 1;
    int ADV_EVENT_MEDIAAD_START = ADV_EVENT_ADSTITCHING_END + 1;
    int ADV_EVENT_MEDIAAD_END = ADV_EVENT_MEDIAAD_START + 1;

    /**
     * Null-tolerant forwarder: every callback checks the delegate and drops the event without any
     * signal when it is null, so callers can hold one of these without checking whether a real
     * listener was supplied.
     */
    class WrappedMediaEventListener implements MediaEventListener {
        /**
         * Set only in the constructor and never reassigned, so a wrapper built with null stays a
         * no-op for its whole life.
         */
        private MediaEventListener mMediaEventListener;

        public WrappedMediaEventListener(MediaEventListener listener) {
            mMediaEventListener = listener;
        }

        @Override
        public void onOpen(MediaRequest mediaRequest) {
            // The null check runs on each call rather than once, and the same pattern repeats in
            // every method below.
            if (mMediaEventListener != null) {
                mMediaEventListener.onOpen(mediaRequest);
            }
        }

        @Override
        public void onPrepared() {
            if (mMediaEventListener != null) {
                mMediaEventListener.onPrepared();
            }
        }

        @Override
        public void onResume() {
            if (mMediaEventListener != null) {
                mMediaEventListener.onResume();
            }
        }

        @Override
        public void onPause() {
            if (mMediaEventListener != null) {
                mMediaEventListener.onPause();
            }
        }

        @Override
        public void onCompletion() {
            if (mMediaEventListener != null) {
                mMediaEventListener.onCompletion();
            }
        }

        @Override
        public void onError(String errorMessage) {
            // errorMessage is passed on as given, null included; only the delegate is checked.
            if (mMediaEventListener != null) {
                mMediaEventListener.onError(errorMessage);
            }
        }

        @Override
        public void onReleaseMedia() {
            if (mMediaEventListener != null) {
                mMediaEventListener.onReleaseMedia();
            }
        }

        @Override
        public void onSeek(long pos) {
            if (mMediaEventListener != null) {
                mMediaEventListener.onSeek(pos);
            }
        }

        @Override
        public void onSeekCompleted() {
            if (mMediaEventListener != null) {
                mMediaEventListener.onSeekCompleted();
            }
        }

        @Override
        public void onQualityLevelsLoaded(List<QualityLevel> bitrates) {
            if (mMediaEventListener != null) {
                mMediaEventListener.onQualityLevelsLoaded(bitrates);
            }
        }

        @Override
        public void onQualityChanged(QualityLevel level, boolean isUser) {
            if (mMediaEventListener != null) {
                mMediaEventListener.onQualityChanged(level, isUser);
            }
        }

        @Override
        public void onAudioTracksLoaded(List<AudioTrack> audioTracks) {
            if (mMediaEventListener != null) {
                mMediaEventListener.onAudioTracksLoaded(audioTracks);
            }
        }

        @Override
        public void onAudioTrackChanged(AudioTrack selectedTrack) {
            if (mMediaEventListener != null) {
                mMediaEventListener.onAudioTrackChanged(selectedTrack);
            }
        }

        @Override
        public void onTextTracksLoaded(List<TextTrack> textTracks) {
            if (mMediaEventListener != null) {
                mMediaEventListener.onTextTracksLoaded(textTracks);
            }
        }

        @Override
        public void onTextTrackChanged(TextTrack selectedTrack) {
            if (mMediaEventListener != null) {
                mMediaEventListener.onTextTrackChanged(selectedTrack);
            }
        }

        @Override
        public void onBuffering() {
            if (mMediaEventListener != null) {
                mMediaEventListener.onBuffering();
            }
        }

        @Override
        public void onBufferingCompleted(long bufferingTime) {
            if (mMediaEventListener != null) {
                mMediaEventListener.onBufferingCompleted(bufferingTime);
            }
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {
            if (mMediaEventListener != null) {
                mMediaEventListener.onVideoSizeChanged(width, height);
            }
        }

        @Override
        public void onSeekRangeChanged(long from, long to) {
            if (mMediaEventListener != null) {
                mMediaEventListener.onSeekRangeChanged(from, to);
            }
        }

        @Override
        public void onAdvancedEvent(int eventCode, Bundle data) {
            if (mMediaEventListener != null) {
                // This is the last forwarder; adding a method to MediaEventListener needs a
                // matching null-checked forwarder in this class, or the class no longer compiles.
                mMediaEventListener.onAdvancedEvent(eventCode, data);
            }
        }
    }

    /**
     * Fan-out listener: each callback is delivered to every registered listener in the order they
     * were added, one after another on the calling thread.
     */
    class WrappedListMediaEventListener implements MediaEventListener {
        /**
         * Never null and never holds a null entry, because the constructor creates it and add
         * rejects null.
         */
        private ArrayList<MediaEventListener> mWrapperListeners;

        public WrappedListMediaEventListener() {
            mWrapperListeners = new ArrayList<MediaEventListener>();
        }

        /**
         * Skips null and any listener already present by equals, so adding the same listener twice
         * still gives one notification per event. Example: add(a), add(b), add(a) leaves [a, b].
         */
        public void add(MediaEventListener mediaEventListener) {
            if (mediaEventListener != null && !mWrapperListeners.contains(mediaEventListener)) {
                mWrapperListeners.add(mediaEventListener);
            }
        }

        /**
         * Removes the first entry equal to the argument; null, or a listener not in the list,
         * leaves the list unchanged.
         */
        public void remove(MediaEventListener mediaEventListener) {
            if (mediaEventListener != null) {
                mWrapperListeners.remove(mediaEventListener);
            }
        }

        @Override
        public void onOpen(MediaRequest mediaRequest) {
            // Listeners are visited through the list's iterator, so a callback that calls add or
            // remove on this wrapper makes the loop throw ConcurrentModificationException. An
            // exception from one listener also means the listeners after it are not called for
            // that event.
            for (MediaEventListener listener : mWrapperListeners) {
                listener.onOpen(mediaRequest);
            }
        }

        @Override
        public void onPrepared() {
            for (MediaEventListener listener : mWrapperListeners) {
                listener.onPrepared();
            }
        }

        @Override
        public void onResume() {
            for (MediaEventListener listener : mWrapperListeners) {
                listener.onResume();
            }
        }

        @Override
        public void onPause() {
            for (MediaEventListener listener : mWrapperListeners) {
                listener.onPause();
            }
        }

        @Override
        public void onCompletion() {
            for (MediaEventListener listener : mWrapperListeners) {
                listener.onCompletion();
            }
        }

        @Override
        public void onError(String errorMessage) {
            // With no listeners registered the loop runs zero times and the event is dropped
            // without any signal to the caller.
            for (MediaEventListener listener : mWrapperListeners) {
                listener.onError(errorMessage);
            }
        }

        @Override
        public void onReleaseMedia() {
            for (MediaEventListener listener : mWrapperListeners) {
                listener.onReleaseMedia();
            }
        }

        @Override
        public void onSeek(long pos) {
            for (MediaEventListener listener : mWrapperListeners) {
                listener.onSeek(pos);
            }
        }

        @Override
        public void onSeekCompleted() {
            for (MediaEventListener listener : mWrapperListeners) {
                listener.onSeekCompleted();
            }
        }

        @Override
        public void onQualityLevelsLoaded(List<QualityLevel> bitrates) {
            for (MediaEventListener listener : mWrapperListeners) {
                listener.onQualityLevelsLoaded(bitrates);
            }
        }

        @Override
        public void onQualityChanged(QualityLevel level, boolean isUser) {
            for (MediaEventListener listener : mWrapperListeners) {
                listener.onQualityChanged(level, isUser);
            }
        }

        @Override
        public void onAudioTracksLoaded(List<AudioTrack> audioTracks) {
            for (MediaEventListener listener : mWrapperListeners) {
                listener.onAudioTracksLoaded(audioTracks);
            }
        }

        @Override
        public void onAudioTrackChanged(AudioTrack selectedTrack) {
            for (MediaEventListener listener : mWrapperListeners) {
                listener.onAudioTrackChanged(selectedTrack);
            }
        }

        @Override
        public void onTextTracksLoaded(List<TextTrack> textTracks) {
            for (MediaEventListener listener : mWrapperListeners) {
                listener.onTextTracksLoaded(textTracks);
            }
        }

        @Override
        public void onTextTrackChanged(TextTrack selectedTrack) {
            for (MediaEventListener listener : mWrapperListeners) {
                listener.onTextTrackChanged(selectedTrack);
            }
        }

        @Override
        public void onBuffering() {
            for (MediaEventListener listener : mWrapperListeners) {
                listener.onBuffering();
            }
        }

        @Override
        public void onBufferingCompleted(long bufferingTime) {
            for (MediaEventListener listener : mWrapperListeners) {
                listener.onBufferingCompleted(bufferingTime);
            }
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {
            for (MediaEventListener listener : mWrapperListeners) {
                listener.onVideoSizeChanged(width, height);
            }
        }

        @Override
        public void onSeekRangeChanged(long from, long to) {
            for (MediaEventListener listener : mWrapperListeners) {
                listener.onSeekRangeChanged(from, to);
            }
        }

        @Override
        public void onAdvancedEvent(int eventCode, Bundle data) {
            for (MediaEventListener listener : mWrapperListeners) {
                // As with the single wrapper, a new MediaEventListener method needs a matching
                // loop in this class.
                listener.onAdvancedEvent(eventCode, data);
            }
        }
    }

    /**
     * Base class with an empty body for every callback: extend it and override only the events of
     * interest; any event not overridden is ignored.
     */
    class SimpleMediaEventListener implements MediaEventListener {
        @Override
        public void onOpen(MediaRequest mediaRequest) {
        }

        @Override
        public void onPrepared() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onCompletion() {
        }

        @Override
        public void onError(String errorMessage) {
        }

        @Override
        public void onReleaseMedia() {
        }

        @Override
        public void onSeek(long pos) {
        }

        @Override
        public void onSeekCompleted() {
        }

        @Override
        public void onQualityLevelsLoaded(List<QualityLevel> bitrates) {
        }

        @Override
        public void onQualityChanged(QualityLevel level, boolean isUser) {
        }

        @Override
        public void onAudioTracksLoaded(List<AudioTrack> audioTracks) {
        }

        @Override
        public void onAudioTrackChanged(AudioTrack selectedTrack) {
        }

        @Override
        public void onTextTracksLoaded(List<TextTrack> textTracks) {
        }

        @Override
        public void onTextTrackChanged(TextTrack textTrack) {
        }

        @Override
        public void onBuffering() {
        }

        @Override
        public void onBufferingCompleted(long bufferingTime) {
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {
        }

        @Override
        public void onSeekRangeChanged(long from, long to) {
        }

        @Override
        public void onAdvancedEvent(int eventCode, Bundle data) {
        }
    }
}

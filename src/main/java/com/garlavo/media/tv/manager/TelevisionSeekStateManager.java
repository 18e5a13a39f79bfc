/*
 * Builds a SeekState snapshot from the video view's seek range and current position for a
 * controller to draw, and moves playback by a relative offset inside that range. seekOffset checks
 * that the view is playing and the range has a positive length. calculateSeekPosition then clamps
 * the target into the range and calls seekTo on the view. getSeekState refreshes one shared
 * SeekState object before returning it, and releaseSeekState replaces it with an empty one.
 */
package com.garlavo.media.tv.manager;

import android.util.Pair;

import com.garlavo.media.controller.BaseVideoController;
import com.garlavo.media.controller.BaseVideoController.MediaTimeFormat;
import com.garlavo.media.controller.BaseVideoController.SeekState;
import com.garlavo.media.tv.TelevisionCommonVideoView;
import com.garlavo.media.tv.utils.TelevisionLogUtils;

public class TelevisionSeekStateManager {

    /**
     * Single mutable snapshot handed out by reference; its dragging, percent and completed fields
     * are read during each refresh but never set to true here.
     */
    private SeekState mSeekState;
    private MediaTimeFormat mMediaTimeFormat;
    private TelevisionCommonVideoView mTelevisionCommonVideoView;

    public TelevisionSeekStateManager(TelevisionCommonVideoView televisionCommonVideoView) {
        mTelevisionCommonVideoView = televisionCommonVideoView;
        // The time format is fetched once at construction and reused for every refresh.
        mMediaTimeFormat = mTelevisionCommonVideoView.getTimeFormat();
        createEmptySeekState();
    }

    /**
     * The offset is ignored without any signal when the view is not playing or the range is empty.
     */
    public void seekOffset(long offset) {
        if (mTelevisionCommonVideoView.isInPlaybackState()) {
            if (seekEnable()) {
                calculateSeekPosition(offset);
            }
        }
    }

    public SeekState getSeekState() {
        updateSeekStateFormat();
        return mSeekState;
    }

    public void releaseSeekState() {
        createEmptySeekState();
    }

    /**
     * Also runs from the constructor, so mSeekState is never null.
     */
    public void createEmptySeekState() {
        mSeekState = new BaseVideoController.SeekState();
    }

    public void calculateSeekPosition(long offset) {
        Pair<Long, Long> range = mTelevisionCommonVideoView.getSeekRange();

        SeekState state = mSeekState;
        state.beginTime = range != null ? range.first : 0;
        state.endTime = range != null ? range.second : 0;
        state.duration = state.endTime - state.beginTime;
        // The current position is measured from the start of the range.
        long off = mTelevisionCommonVideoView.getCurrentPosition() - range.first;

        // Clamps the target offset into 0..duration. With range 1000..61000 and position 11000,
        // off is 10000. An offset of +20000 gives 30000, so percent is 0.5 and the seek target is
        // 31000. An offset of -15000 clamps to 0 and lands on beginTime.
        off = Math.min(Math.max(off + offset, 0), state.duration);
        float percent = (float) off / state.duration;
        long position = (long) (state.beginTime + state.duration * percent);

        // A target equal to either bound is dropped, so a seek clamped to the edge of the range
        // never reaches the view.
        if (position == state.beginTime || position == state.endTime) {
            return;
        }

        TelevisionLogUtils.logV("position:" + position);
        mTelevisionCommonVideoView.seekTo(position);
    }

    private void notifySeekStateChanged() {

    }

    /**
     * Refreshes every field of the shared SeekState from the view: duration text, playback
     * position and offset, and what the bar shows, which comes from the drag percent when
     * dragging.
     */
    private void updateSeekStateFormat() {

        long position = mTelevisionCommonVideoView.getCurrentPosition();
        SeekState state = mSeekState;
        state.durationString = mMediaTimeFormat.formatNone();
        state.positionString = state.durationString;
        state.mediaPositionString = state.durationString;

        Pair<Long, Long> range = mTelevisionCommonVideoView.getSeekRange();
        boolean isLive = mTelevisionCommonVideoView.isLive();
        state.beginTime = range != null ? range.first : 0;
        state.endTime = range != null ? range.second : 0;
        state.duration = state.endTime - state.beginTime;
        // Here seeking only needs a positive duration, while seekEnable also needs a positive end
        // time.
        boolean seekEnabled = state.duration > 0;

        if (seekEnabled) {
            state.available = true;
            state.durationString = mMediaTimeFormat.formatDuration(state.duration, isLive);
            long mediaPosition, mediaOffset;
            float mediaPercent;
            // A completed item pins to the end with a full bar: the offset is 0 for live and the
            // full duration otherwise.
            if (state.completed) {
                mediaPosition = state.endTime;
                mediaOffset = isLive ? 0 : state.duration;
                mediaPercent = 1f;
            } else {
                mediaPosition = position;
                // For live, the offset counts back from the end and is negative. With range
                // 0..60000 and position 45000, the offset is -15000 and the percent is 1 - 0.25 =
                // 0.75.
                if (isLive) {
                    mediaOffset = mediaPosition - state.endTime;
                    mediaPercent = 1f + (float) mediaOffset / state.duration;
                } else {
                    // For non-live, the offset counts forward from the start of the range.
                    mediaOffset = mediaPosition - state.beginTime;
                    mediaPercent = (float) mediaOffset / state.duration;
                }
            }
            CharSequence mediaPositionString = mMediaTimeFormat.formatPosition(mediaOffset, isLive);

            state.mediaPosition = mediaPosition;
            position = mediaPosition;
            state.mediaOffset = mediaOffset;
            long offset = mediaOffset;
            state.mediaPositionString = mediaPositionString;
            CharSequence positionString = mediaPositionString;

            // While dragging, the shown position comes from the user's percent, while the media
            // fields still track playback. With duration 60000 and percent 0.25, absOffset is
            // 15000, a live offset is -45000, and position is beginTime + 15000.
            if (state.dragging) {
                float percent = state.percent;
                long absOffset = (long) (state.duration * percent);
                offset = isLive ? absOffset - state.duration : absOffset;
                position = state.beginTime + absOffset;
                positionString = mMediaTimeFormat.formatPosition(offset, isLive);
            } else {
                // When not dragging, the bar percent follows playback.
                state.percent = mediaPercent;
            }
            state.position = position;
            state.offset = offset;
            state.positionString = positionString;
            notifySeekStateChanged();
        } else {
            // With no usable range, the position is measured from beginTime (0 when the range is
            // null), the bar is shown full and the position labels show the empty format.
            long mediaPosition = position;
            long offset = mediaPosition - state.beginTime;

            state.available = false;
            state.mediaPosition = mediaPosition;
            state.position = mediaPosition;
            state.mediaOffset = offset;
            state.offset = offset;
            state.mediaPercent = 1f;
            state.percent = 1f;
            state.durationString = mMediaTimeFormat.formatDuration(state.duration, isLive);
            state.mediaPositionString = mMediaTimeFormat.formatNone();
            state.positionString = state.mediaPositionString;

            notifySeekStateChanged();
        }
    }

    /**
     * Needs a non-null range with a positive length and a positive end time.
     */
    private boolean seekEnable() {
        Pair<Long, Long> range = mTelevisionCommonVideoView.getSeekRange();
        if (range != null) {
            long duration = range.second - range.first;
            boolean seekEnabled = duration > 0 && range.second > 0;
            return seekEnabled;
        }
        return false;
    }

}

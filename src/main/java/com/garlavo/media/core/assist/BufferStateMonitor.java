/*
 * Infers buffering stalls from polled playback positions. While playing, a position that stops
 * advancing is reported as buffering after a delay. A change of position, pause or release ends
 * it. Subclasses get each transition through onBufferStateChanged, with a duration in uptime
 * milliseconds. Detection happens only while the caller keeps calling updatePosition after resume.
 */
package com.garlavo.media.core.assist;

import android.os.SystemClock;

public abstract class BufferStateMonitor {
    /**
     * This is how long, in milliseconds, an unchanged position must last in normal playback before
     * buffering is reported.
     */
    public static final long DEFAULT_TIMEOUT = 1500;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_PAUSED = 2;
    /**
     * This shorter threshold applies right after resume when the position equals the last one
     * recorded. For example, after pausing at position 5000 and resuming at t=1000, a poll at
     * t=1100 still at 5000 reports buffering with duration 100.
     */
    private static final long RESUME_TIMEOUT = 100;
    /**
     * This marks unset times and the unknown position after release. A negative duration passed to
     * setBuffering means the duration should be computed.
     */
    private static final long INVALID_TIME = Long.MIN_VALUE;
    private final long mTimeout;
    private int mState;
    private long mFirstResumeTime;
    private long mStartBufferingTime;
    private long mCurrentPosition;
    private boolean mBuffering;

    public BufferStateMonitor() {
        this(DEFAULT_TIMEOUT);
    }

    public BufferStateMonitor(long timeout) {
        this.mTimeout = timeout;
        // Sets the idle initial state; no callback fires because mBuffering starts false.
        release();
    }

    public void resume() {
        // A repeated resume while playing keeps the earlier resume time.
        if (mState != STATE_PLAYING) {
            mState = STATE_PLAYING;
            mFirstResumeTime = time();
        }
    }

    public void pause() {
        mState = STATE_PAUSED;
        setBuffering(false);
    }

    public void release() {
        mState = STATE_IDLE;
        mCurrentPosition = INVALID_TIME;
        setBuffering(false);
    }

    public boolean isBuffering() {
        return mBuffering;
    }

    private void setBuffering(boolean buffering) {
        setBuffering(buffering, INVALID_TIME);
    }

    private void setBuffering(boolean buffering, long duration) {
        // Any call clears the resume marker, so the short timeout applies only until the first
        // position change or transition.
        mFirstResumeTime = INVALID_TIME;
        if (buffering != mBuffering) {
            mBuffering = buffering;
            if (duration < 0) {
                // The elapsed time is measured from when buffering began, as set by the timeout or
                // resume path.
                duration = time() - mStartBufferingTime;
            }
            onBufferStateChanged(buffering, duration);
        }

        if (!buffering) {
            // This restarts the normal timeout, so the next unchanged poll starts a fresh count.
            mStartBufferingTime = INVALID_TIME;
        }
    }

    private static final long time() {
        return SystemClock.uptimeMillis();
    }

    public abstract void onBufferStateChanged(boolean buffering, long duration);

    public void updatePosition(long current) {
        if (mState == STATE_PLAYING) {
            if (mCurrentPosition != current) {
                mCurrentPosition = current;
                setBuffering(false);
            } else if (!mBuffering) {
                long now = time();
                long firstResumeTime = mFirstResumeTime;
                if (firstResumeTime != INVALID_TIME) {
                    long duration = (now - firstResumeTime);
                    if (duration >= RESUME_TIMEOUT) {
                        setBuffering(true, duration);
                        // This runs after the call because setBuffering(true) does not touch the
                        // start time. Backdating it to the resume time makes the end duration
                        // include the wait before detection.
                        mStartBufferingTime = firstResumeTime;
                    }
                } else {
                    long startTime = mStartBufferingTime;
                    if (startTime == INVALID_TIME) {
                        // The first unchanged poll only starts the clock. With the default
                        // timeout, unchanged polls at t=0 and t=1500 report buffering with
                        // duration 1500.
                        mStartBufferingTime = now;
                    } else {
                        long duration = (now - startTime);
                        if (duration >= mTimeout) {
                            setBuffering(true, duration);
                        }
                    }
                }
            }
        }
    }
}

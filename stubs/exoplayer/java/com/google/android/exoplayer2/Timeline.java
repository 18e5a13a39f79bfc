/*
 * Stand-in for ExoPlayer 2.7's API (com.google.android.exoplayer2), not the library: only the
 * members this project calls.
 */
package com.google.android.exoplayer2;

/** The windows of the media; this stand-in's sources each have one. */
public abstract class Timeline {

    public abstract int getWindowCount();

    public final boolean isEmpty() {
        return getWindowCount() == 0;
    }

    /**
     * Abstract here; in ExoPlayer this form is final and calls a longer abstract overload.
     */
    public abstract Window getWindow(int windowIndex, Window window);

    /** A window of the media that can be played and seeked in. */
    public static final class Window {

        public boolean isDynamic;
        public long defaultPositionUs;
        public long durationUs;
        /** Where the window starts in the period: it moves with a live window. */
        public long positionInFirstPeriodUs;

        public long getDefaultPositionMs() {
            return usToMs(defaultPositionUs);
        }

        public long getDurationMs() {
            return usToMs(durationUs);
        }

        public long getPositionInFirstPeriodMs() {
            return usToMs(positionInFirstPeriodUs);
        }

        private static long usToMs(long us) {
            return us == C.TIME_UNSET ? C.TIME_UNSET : us / 1000;
        }
    }
}

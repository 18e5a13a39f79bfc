/*
 * Defines the hooks a video ad layer gets from the player (open, prepared, release), the calls to
 * open, close, pause and resume ad slots, and one listener registration. MediaAdSlot describes an
 * ad break by its type, a bit set that says whether the main video pauses and hides, and a media
 * position used to order slots.
 */
package com.garlavo.media.core;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.io.Serializable;

/**
 *
 * Advertisement Component Interface.
 *
 */
public interface MediaAdvertisement extends BasicVideoView.VideoLayer {

    void onMediaOpen(final MediaRequest request);

    void onMediaPrepared(final boolean isLive, final long duration);

    void onMediaRelease();

    void registerCallback(final MediaAdvertisementListener listener);

    void unregisterCallback();

    void openAdvertisement(final MediaAdSlot adSlot);

    void closeAdvertisement(final MediaAdSlot adSlot);

    void pauseAdvertisement();

    void resumeAdvertisement();

    class MediaAdSlot implements Comparable<MediaAdSlot>, Serializable {
        /**
         * Slot types; only PRE_ROLL and POST_ROLL get a fixed position in the constructor.
         */
        public static int PRE_ROLL = 0;
        public static int MID_ROLL = 1;
        public static int POST_ROLL = 2;
        public static int MID_ROLL_OVERLAY = 3;

        /**
         * Bit flags combined with |: PAUSE is 1 and HIDE is 16, so the default for non-overlay
         * slots is 17.
         */
        public static int VIDEOSTRATEGY_NONE = 0;
        public static int VIDEOSTRATEGY_PAUSE = 1;
        public static int VIDEOSTRATEGY_HIDE = 1 << 4;

        public final int type;

        final int videoStrategy;

        /**
         * Stays -1 unless the caller sets it; pre-roll and post-roll overwrite it with
         * Long.MIN_VALUE and Long.MAX_VALUE so they sort first and last.
         */
        public long mediaPosition = -1;

        /**
         * Transient, so extras are dropped when the slot is serialized.
         */
        transient Bundle extras;

        public MediaAdSlot(final int type) {
            this(type, createVideoStrategy(type));
        }

        public MediaAdSlot(final int type, final int videoStrategy) {
            this.type = type;
            this.videoStrategy = videoStrategy;
            if (this.type == PRE_ROLL) {
                mediaPosition = Long.MIN_VALUE;
            } else if (this.type == POST_ROLL) {
                mediaPosition = Long.MAX_VALUE;
            }
        }

        public void setExtras(final Bundle extras) {
            this.extras = extras;
        }

        public boolean shouldPauseVideo() {
            return (videoStrategy & VIDEOSTRATEGY_PAUSE) == VIDEOSTRATEGY_PAUSE;
        }

        public boolean shouldHideVideo() {
            return (videoStrategy & VIDEOSTRATEGY_HIDE) == VIDEOSTRATEGY_HIDE;
        }

        /**
         * Overlay slots leave the video alone; every other type both pauses and hides it.
         */
        private static int createVideoStrategy(final int type) {
            return type == MID_ROLL_OVERLAY ? VIDEOSTRATEGY_NONE : VIDEOSTRATEGY_PAUSE | VIDEOSTRATEGY_HIDE;
        }

        /**
         * Orders slots by media position; equal positions compare as equal.
         */
        @Override
        public int compareTo(@NonNull MediaAdSlot o) {
            return Long.compare(this.mediaPosition, o.mediaPosition);
        }
    }

    interface MediaAdvertisementListener {
        void onAdvertisementOpen(final MediaAdSlot slot);

        void onAdvertisementClosed(final MediaAdSlot slot);
    }

}

/*
 * Sizes the subtitle view to the picture of a VideoSurfaceView by reading the VideoMeasure that
 * view computes.
 */
package com.garlavo.media.core;

import android.content.Context;

import com.garlavo.media.neuplayer.NeuSubtitleView;

/**
 * The subtitles of a VideoSurfaceView, kept inside the picture rather than over the bars beside
 * it: it takes the size the picture takes, up to its own space.
 */
public class VideoTextTrackDrawer extends NeuSubtitleView {

    /**
     * The same object the surface view updates, so each new layout sees the latest measured size.
     */
    private VideoSurfaceView.VideoMeasure mVideoMeasure;

    public VideoTextTrackDrawer(Context context) {
        super(context);
    }

    public void setVideoMeasure(VideoSurfaceView.VideoMeasure measure) {
        mVideoMeasure = measure;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        VideoSurfaceView.VideoMeasure measure = mVideoMeasure;
        // Without a measure, or before the picture has a positive size, the parent's specs are
        // used unchanged.
        if (measure != null && measure.width > 0 && measure.height > 0) {
            // Capped by the space offered, because with fill the picture can be larger than that
            // space.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(measure.width, MeasureSpec.getSize(widthMeasureSpec)), MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(measure.height, MeasureSpec.getSize(heightMeasureSpec)), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

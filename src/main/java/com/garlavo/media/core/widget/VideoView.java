package com.garlavo.media.core.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garlavo.media.core.bean.MediaInformation;
import com.garlavo.media.core.logger.ILogger;
import com.garlavo.media.core.provider.IMediaProvider;
import com.garlavo.media.core.widget.controller.AbstractVideoControllerView;
import com.garlavo.media.core.widget.surface.VideoSurfaceView;

/**
 * Container holding one video surface and an optional controller. Settings are cached here, so a
 * recreated surface gets them again.
 */
public class VideoView extends RelativeLayout {

    /**
     * The background color for video view.
     */
    public static final int VIDEO_BACKGROUND_COLOR = Color.BLACK;

    private VideoSurfaceView mVideoSurfaceView;

    private IMediaProvider mMediaProvider;

    private ILogger mLogger;

    private boolean mLooping = false;

    private boolean mVideoEnabled = true;

    private boolean mScreenOnWhilePlaying = false;

    private AbstractVideoControllerView mVideoControllerView;

    /**
     * Shared by all VideoView instances; it only affects views constructed after it is changed.
     */
    private static int sDefaultSurfaceType = 3;

    public VideoView(Context context) {
        super(context);
        setBackgroundColor(VIDEO_BACKGROUND_COLOR);
        mVideoSurfaceView = createVideoSurfaceView(sDefaultSurfaceType);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(VIDEO_BACKGROUND_COLOR);
        mVideoSurfaceView = createVideoSurfaceView(sDefaultSurfaceType);
    }

    public static void setDefaultSurfaceType(int surfaceType) {
        sDefaultSurfaceType = surfaceType;
    }

    /**
     * Children may only be added through super.addView inside this class, so the surface and
     * controller order stays controlled.
     */
    @Override
    public void addView(View child) {
        throw new IllegalStateException("Don't add child to VideoView.");
    }

    @Override
    public void addView(View child, int index) {
        throw new IllegalStateException("Don't add child to VideoView.");
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        throw new IllegalStateException("Don't add child to VideoView.");
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        throw new IllegalStateException("Don't add child to VideoView.");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unbinds and removes the controller so it holds no reference to a detached view.
        setController(null);
    }

    public void openVideo(String dataSource) {
        openVideo(new MediaInformation(dataSource));
    }

    public void openVideo(String dataSource, int dataSourceType) {
        openVideo(new MediaInformation(dataSource, dataSourceType));
    }

    /**
     * The provider must be set first. Initializing it may change the surface type, which forces
     * the surface to be recreated before opening.
     */
    public void openVideo(MediaInformation mediaInformation) throws IllegalStateException, IllegalArgumentException {
        if (mMediaProvider == null) {
            throw new IllegalStateException("The media player adapter provider has not been set.");
        }
        mMediaProvider.initialize(mediaInformation);
        int surfaceType = mMediaProvider.getSurfaceType();
        if (mVideoSurfaceView != null) {
            // On a type change the old surface is released and detached from the logger and
            // controller before it is removed.
            if (mVideoSurfaceView.surfaceType != surfaceType) {
                mVideoSurfaceView.release();
                mVideoSurfaceView.setLogger(null);
                mVideoSurfaceView.setController(null);
                removeView(mVideoSurfaceView);
                mVideoSurfaceView = createVideoSurfaceView(surfaceType);
            }
        } else {
            mVideoSurfaceView = createVideoSurfaceView(surfaceType);
        }
        mVideoSurfaceView.openVideo(mediaInformation);
    }

    /**
     * Resume the player
     */
    public void resume() {
        if (mVideoSurfaceView != null) {
            mVideoSurfaceView.resume();
        }
    }

    /**
     * Pause the player
     */
    public void pause() {
        if (mVideoSurfaceView != null) {
            mVideoSurfaceView.pause();
        }
    }

    /**
     * Seek to the specific position in millsec on the data source.
     *
     * @param msec The position needed to seek in millsec.
     */
    public void seekTo(int msec) {
        if (mVideoSurfaceView != null) {
            mVideoSurfaceView.seekTo(msec);
        }
    }

    public void release() {
        if (mVideoSurfaceView != null) {
            mVideoSurfaceView.release();
        }
    }

    public MediaInformation getMediaInformation() {
        return mVideoSurfaceView != null ? mVideoSurfaceView.getMediaInformation() : null;
    }

    /**
     * Return the data source type for current media.
     *
     * @return The data source type: 0 for unknown, 1 for normal, 2 for live.
     */
    public int getDataSourceType() {
        // Returns 0 (unknown) when there is no surface.
        return mVideoSurfaceView != null ? mVideoSurfaceView.getDataSourceType() : 0;
    }

    /**
     * Whether the player under valid state or not.
     *
     * @return True means the player will play some contents in the moment.
     * False means the player will not play any contents in the moment.
     */
    public boolean isInPlaybackState() {
        return mVideoSurfaceView != null && mVideoSurfaceView.isInPlaybackState();
    }

    /**
     * Whether the player is playing or not.
     *
     * @return True means the player is playing contents .
     * False means the player is not playing contents .
     */
    public boolean isPlaying() {
        return mVideoSurfaceView != null && mVideoSurfaceView.isPlaying();
    }

    /**
     * Return the playing position in millsec.
     *
     * @return The playing position in millsec.
     */
    public int getCurrentPosition() {
        return mVideoSurfaceView != null ? mVideoSurfaceView.getCurrentPosition() : 0;
    }

    /**
     * Return the duration of the data source in millsec.
     *
     * @return The duration of the data source in millsec.
     */
    public int getDuration() {
        return mVideoSurfaceView != null ? mVideoSurfaceView.getDuration() : 0;
    }

    /**
     * Set the media player adapter provider.
     *
     * @param mediaProvider : The media Provider should provide a valid and avaliable media player provider.
     */
    public void setMediaProvider(IMediaProvider mediaProvider) {
        mMediaProvider = mediaProvider;
        if (mVideoSurfaceView != null) {
            mVideoSurfaceView.setMediaProvider(mediaProvider);
        }
    }

    public void setController(AbstractVideoControllerView controllerView) {
        // Layout params of a replaced controller are reused, so a new controller keeps the old
        // one's placement.
        LayoutParams layoutParams = null;
        if (mVideoControllerView != null) {
            layoutParams = (LayoutParams) mVideoControllerView.getLayoutParams();
            // The old controller is unbound before removal so it stops driving this view.
            mVideoControllerView.onBindVideoView(null);
            removeView(mVideoControllerView);
        }
        mVideoControllerView = controllerView;
        if (controllerView != null) {
            if (layoutParams == null) {
                layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            }
            controllerView.setLayoutParams(layoutParams);
            controllerView.onBindVideoView(VideoView.this);
            // Index -1 appends the controller after the surface, drawing it on top.
            super.addView(controllerView, -1, layoutParams);
        }
        if (mVideoSurfaceView != null) {
            // Null also clears the surface's controller.
            mVideoSurfaceView.setController(controllerView);
        }
    }

    /**
     * Set the logger for this view.
     *
     * @param logger : The logger you would like to set for this view.
     */
    public void setLogger(ILogger logger) {
        mLogger = logger;
        if (mVideoSurfaceView != null) {
            mVideoSurfaceView.setLogger(logger);
        }
    }

    /**
     * Indicate the player will loop the media or not after playback completion.
     *
     * @param looping : True means it will loop the media after playback completion.
     */
    public void setLooping(boolean looping) {
        mLooping = looping;
        if (mVideoSurfaceView != null) {
            mVideoSurfaceView.setLooping(looping);
        }
    }

    /**
     * Set the screen on while the player is playing some thing.
     *
     * @param on : True means it will set the screen on while the player is playing some thing.
     */
    public void setScreenOnWhilePlaying(boolean on) {
        mScreenOnWhilePlaying = on;
        if (mVideoSurfaceView != null) {
            mVideoSurfaceView.setScreenOnWhilePlaying(on);
        }
    }

    /**
     * Set the video needing to display or not.
     *
     * @param enable : True means the vdeo must be displayed.
     */
    public void setVideoEnabled(boolean enable) {
        mVideoEnabled = enable;
        if (mVideoSurfaceView != null) {
            mVideoSurfaceView.setVideoEnabled(enable);
        }
    }


    /**
     * New surfaces copy every cached setting, so state set before a type switch survives it.
     */
    private VideoSurfaceView createVideoSurfaceView(int surfaceType) {
        VideoSurfaceView videoSurfaceView = new VideoSurfaceView(getContext(), surfaceType);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoSurfaceView.setLayoutParams(layoutParams);
        videoSurfaceView.setController(mVideoControllerView);
        videoSurfaceView.setMediaProvider(mMediaProvider);
        videoSurfaceView.setLogger(mLogger);
        videoSurfaceView.setLooping(mLooping);
        videoSurfaceView.setScreenOnWhilePlaying(mScreenOnWhilePlaying);
        videoSurfaceView.setVideoEnabled(mVideoEnabled);
        // Index 0 keeps the surface beneath the controller.
        super.addView(videoSurfaceView, 0, layoutParams);
        return videoSurfaceView;
    }

}

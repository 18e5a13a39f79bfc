/*
 * Plays video on a SurfaceView by handing every playback call to a MediaPlayerManager made for
 * this view, while the view sizes itself to the video. Video size reports arrive through the
 * listener wrapper installed in setMediaEventListener and are stored in a VideoMeasure. Each
 * report lays out again both this view and the subtitle drawer, which reads the same VideoMeasure
 * object to size itself. A listener must be set for the picture to follow the video's size; until
 * then the view takes all the space it is offered.
 */
package com.garlavo.media.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.SurfaceView;
import android.view.View;

import com.garlavo.media.core.model.AudioTrack;
import com.garlavo.media.core.model.QualityLevel;
import com.garlavo.media.core.model.TextTrack;
import com.garlavo.media.core.model.VideoScreenBundle;

import java.util.List;

/**
 * The default video screen of NLVideoView: a SurfaceView that plays through its own
 * MediaPlayerManager and takes the video's aspect ratio, fitted into or filling its space, with the
 * subtitles drawn by a VideoTextTrackDrawer over the picture.
 */
public class VideoSurfaceView extends SurfaceView implements VideoScreen {

    /**
     * The video's size and aspect ratio mode, and the size the picture takes on screen once
     * measured; the whole space while the video's size is unknown.
     */
    public static class VideoMeasure {
        /**
         * Set from the player's video size reports; zero until the first report, which makes
         * measure keep the whole space.
         */
        int videoWidth;
        int videoHeight;
        /**
         * One of VideoScreen's ASPECTRATIO_* values; any value other than
         * ASPECTRATIO_SCALE_ASPECT_FIT is measured like fill.
         */
        int aspectRatioMode = ASPECTRATIO_SCALE_ASPECT_FIT;
        /**
         * Results of the last measure call, read by onMeasure and by VideoTextTrackDrawer.
         */
        int width;
        int height;

        /**
         * Fit keeps the whole picture inside the space, fill covers the space and lets the
         * picture overflow it. Example: a 1600x900 video in 1000x1000 fits in 1000x562 and fills
         * 1777x1000.
         */
        void measure(int availableWidth, int availableHeight) {
            width = availableWidth;
            height = availableHeight;
            if (videoWidth > 0 && videoHeight > 0) {
                // Compares the two ratios by cross-multiplying instead of dividing, in long so the
                // products cannot overflow int; true when the video is wider in ratio than the
                // space.
                boolean wider = (long) videoWidth * availableHeight > (long) availableWidth * videoHeight;
                // Fit on a wider video, or fill on a narrower one, keeps the full width and
                // derives the height; the other two cases keep the full height. Example: a
                // 720x1280 video in 1000x1000 is not wider, so fit keeps height 1000 and gives
                // width 1000*720/1280 = 562.
                if (wider == (aspectRatioMode == ASPECTRATIO_SCALE_ASPECT_FIT)) {
                    // Integer division truncates, so the derived side can be up to one pixel short
                    // of the exact ratio.
                    height = (int) ((long) availableWidth * videoHeight / videoWidth);
                } else {
                    width = (int) ((long) availableHeight * videoWidth / videoHeight);
                }
            }
        }
    }

    private final MediaPlayerManager mPlayer;
    private final VideoMeasure mVideoMeasure = new VideoMeasure();
    private VideoTextTrackDrawer mTextTrackDrawer;

    public VideoSurfaceView(Context context) {
        super(context);
        // This view alone owns the player, which draws onto this view's surface holder from
        // construction on.
        mPlayer = MediaPlayerManager.newVideoInstance(context);
        mPlayer.setSurfaceHolder(getHolder());
    }

    public VideoMeasure getVideoMeasure() {
        return mVideoMeasure;
    }

    /**
     * The drawer follows the picture's size only after it has also been given getVideoMeasure()
     * through its setVideoMeasure.
     */
    public void setTextTrackOutput(VideoTextTrackDrawer drawer) {
        // Kept so remeasure can lay out the drawer again; the player writes its cues into the same
        // drawer.
        mTextTrackDrawer = drawer;
        mPlayer.setTextTrackOutput(drawer);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes of the specs are used, not their modes, so with fill the measured size
        // can be larger than the space the parent offered.
        mVideoMeasure.measure(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(mVideoMeasure.width, mVideoMeasure.height);
    }

    /** The picture and the subtitles over it are measured again. */
    private void remeasure() {
        // Needed after any change of video size or aspect mode, since onMeasure is the only place
        // the picture's size is computed.
        requestLayout();
        if (mTextTrackDrawer != null) {
            mTextTrackDrawer.requestLayout();
        }
    }

    // VideoScreen

    @Override
    public String getScreenId() {
        return NLVideoView.VIDEO_SCREEN_ID_DEFAULT;
    }

    @Override
    public boolean checkSupportedFeature(int feature) {
        // True only when every bit of feature is supported; a feature of 0 is always true.
        return (getSupportedFeatures() & feature) == feature;
    }

    @Override
    public int getSupportedFeatures() {
        // Advertisement is the only feature this screen reports.
        return FEATURE_ADVERTISEMENT;
    }

    @Override
    public int getAspectRatioMode() {
        return mVideoMeasure.aspectRatioMode;
    }

    @Override
    public void setAspectRatioMode(int aspectRatioMode) {
        // Lays out again only on a real change, so setting the same mode again causes no layout
        // pass.
        if (mVideoMeasure.aspectRatioMode != aspectRatioMode) {
            mVideoMeasure.aspectRatioMode = aspectRatioMode;
            remeasure();
        }
    }

    @Override
    public void action(PlayerAction action) {
        // Entering or leaving fullscreen changes the space offered, so the picture is measured
        // again; all other actions are ignored.
        if (action.what == ACTION_FULLSCREEN) {
            remeasure();
        }
    }

    @Override
    public void onAttach(@NonNull VideoScreenHandler videoView, VideoScreenBundle bundle) {
        // The first screen of a video view gets no bundle; a later one goes on from the position
        // of the screen before it.
        if (bundle != null && bundle.mediaPosition > 0) {
            // A position of 0 or less causes no seek.
            seek(bundle.mediaPosition);
        }
    }

    @Override
    public VideoScreenBundle onDetach() {
        VideoScreenBundle bundle = new VideoScreenBundle();
        // Lets the next screen of the video view resume where this one stopped.
        bundle.mediaPosition = getCurrentPosition();
        return bundle;
    }

    @Override
    public void hide() {
        // INVISIBLE rather than GONE, so the view keeps its place and size in the layout.
        setVisibility(View.INVISIBLE);
    }

    @Override
    public void show() {
        setVisibility(View.VISIBLE);
    }

    // MediaControl

    @Override
    public void setMediaEventListener(MediaEventListener listener) {
        // The wrapper records the video size before passing the event on; a null listener removes
        // it, and after that size changes no longer reach the view.
        mPlayer.setMediaEventListener(listener == null ? null : new MediaEventListener.WrappedMediaEventListener(listener) {
            @Override
            public void onVideoSizeChanged(int width, int height) {
                // Stored before remeasure so that the layout pass it starts sees the new size.
                mVideoMeasure.videoWidth = width;
                mVideoMeasure.videoHeight = height;
                remeasure();
                super.onVideoSizeChanged(width, height);
            }
        });
    }

    @Override
    public void setMetadataUpdateListener(MetadataUpdateListener listener) {
        mPlayer.setMetadataUpdateListener(listener);
    }

    @Override
    public void setConfigurator(MediaConfigurator configurator) {
        mPlayer.setConfigurator(configurator);
    }

    @Override
    public MediaConfigurator getConfigurator() {
        return mPlayer.getConfigurator();
    }

    @Override
    public void openMedia(MediaRequest request) throws NullPointerException {
        // Every MediaControl call from here down is handed to the player unchanged.
        mPlayer.openMedia(request);
    }

    @Override
    public void releaseMedia() {
        mPlayer.releaseMedia();
    }

    @Override
    public void release() {
        mPlayer.release();
    }

    @Override
    public MediaRequest getMediaRequest() {
        return mPlayer.getMediaRequest();
    }

    @Override
    public void seek(long seekTo) {
        mPlayer.seek(seekTo);
    }

    @Override
    public void play() {
        mPlayer.play();
    }

    @Override
    public void pause() {
        mPlayer.pause();
    }

    @Override
    public void mute(boolean toggle) {
        mPlayer.mute(toggle);
    }

    @Override
    public void setPlaybackSpeed(double speed) {
        mPlayer.setPlaybackSpeed(speed);
    }

    @Override
    public double getPlaybackSpeed() {
        return mPlayer.getPlaybackSpeed();
    }

    @Override
    public boolean isInPlaybackState() {
        return mPlayer.isInPlaybackState();
    }

    @Override
    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    @Override
    public boolean isMute() {
        return mPlayer.isMute();
    }

    @Override
    public boolean isCompleted() {
        return mPlayer.isCompleted();
    }

    @Override
    public boolean isLive() {
        return mPlayer.isLive();
    }

    @Override
    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mPlayer.getDuration();
    }

    @Override
    public MediaInfo getMediaInfo() {
        return mPlayer.getMediaInfo();
    }

    @Override
    public boolean isMBR() {
        return mPlayer.isMBR();
    }

    @Override
    public QualityLevel getCurrentQuality() {
        return mPlayer.getCurrentQuality();
    }

    @Override
    public List<QualityLevel> getQualityLevels() {
        return mPlayer.getQualityLevels();
    }

    @Override
    public void setQuality(QualityLevel level) {
        mPlayer.setQuality(level);
    }

    @Override
    public boolean isMultiAudioTrack() {
        return mPlayer.isMultiAudioTrack();
    }

    @Override
    public boolean isMultiTextTrack() {
        return mPlayer.isMultiTextTrack();
    }

    @Override
    public AudioTrack getCurrentAudioTrack() {
        return mPlayer.getCurrentAudioTrack();
    }

    @Override
    public List<AudioTrack> getAudioTracks() {
        return mPlayer.getAudioTracks();
    }

    @Override
    public void setAudioTrack(AudioTrack audioTrack) {
        mPlayer.setAudioTrack(audioTrack);
    }

    @Override
    public TextTrack getCurrentTextTrack() {
        return mPlayer.getCurrentTextTrack();
    }

    @Override
    public List<TextTrack> getTextTracks() {
        return mPlayer.getTextTracks();
    }

    @Override
    public void setTextTrack(TextTrack textTrack) {
        mPlayer.setTextTrack(textTrack);
    }
}

/*
 * Builds a video view with its own layers stacked at construction: a gesture layout at the bottom,
 * a secure surface above it and a subtitle drawer on top. XML attributes set full-screen behaviour
 * and the gesture mask. Child views added or removed later are routed by type, either registering
 * a video screen, the single controller or the single advertisement, or clearing it. The gesture
 * mask is kept locally and reapplied to the gesture layout whenever a CommonVideoController is
 * attached. A full-screen request from XML is held until the view reaches a window.
 */
package com.garlavo.media.core;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.media.controller.impl.CommonGestureLayout;
import com.garlavo.media.controller.impl.CommonVideoController;

public class NLVideoView extends BasicVideoView {
    public static final String VIDEO_SCREEN_ID_CHROME_CAST = "nlplayer.videoscreen.chromecast";
    public static final String VIDEO_SCREEN_ID_DEFAULT = "nlplayer.videoscreen.default";

    /**
     * Pending full-screen request; consumed on the first attach to a window and cancelled by any
     * explicit setFullScreen call.
     */
    private boolean mInitializeFullScreen = false;
    /**
     * Bit mask of enabled gestures, kept here so it can be pushed to the gesture layout again when
     * a controller is attached.
     */
    private int mGestureFlag = 0;
    private CommonGestureLayout mGestureLayout;

    public NLVideoView(@NonNull Context context) {
        super(context);
        initialize(context, null);
    }

    public NLVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public NLVideoView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    public NLVideoView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context, attrs);
    }

    /**
     * Attributes are read first, while mGestureLayout is still null, so setSupportedGestures only
     * records the mask. The gesture layout then goes in at index 0 before the surface is inserted
     * at index 1, keeping gestures beneath the video.
     */
    private void initialize(Context context, AttributeSet attrs) {
        initStyleable(context, attrs);

        mGestureLayout = setupGestureLayout(context);
        setVideoDisplay(setupSurfaceView(context));
    }

    private void initStyleable(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // With no attributes, none of the full-screen setters run and the field defaults stay
            // in effect.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.M_CommonVideoView, 0, 0);
            mInitializeFullScreen = a.getBoolean(R.styleable.M_CommonVideoView_m_fullScreen, mInitializeFullScreen);
            setFullScreenOnLandscape(a.getBoolean(R.styleable.M_CommonVideoView_m_fullScreenOnLandscape, false));
            setFullScreenSystemUiSupported(a.getBoolean(R.styleable.M_CommonVideoView_m_fullScreenSystemUiSupported, true));
            // The attribute defaults to 2, giving SENSOR_LANDSCAPE. Values outside 0 to 4 match no
            // case and leave the orientation unchanged.
            switch (a.getInt(R.styleable.M_CommonVideoView_m_fullScreenOrientation, 2)) {
                case 0:
                    setFullScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
                case 1:
                    setFullScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    break;
                case 2:
                    setFullScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
                case 3:
                    setFullScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case 4:
                    setFullScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
            }
            setSupportedGestures(a.getInt(R.styleable.M_CommonVideoView_m_gestures, 0));
            // TypedArray must be returned to the system once all reads are done.
            a.recycle();
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mInitializeFullScreen) {
            // Cleared first so that a later detach and reattach does not enter full screen again.
            mInitializeFullScreen = false;
            setFullScreen(true);
        }
    }

    @Override
    public void setFullScreen(boolean fullScreen) {
        // An explicit call made before attachment cancels the XML request, so the caller's choice
        // wins.
        mInitializeFullScreen = false;
        super.setFullScreen(fullScreen);
    }

    /**
     * Takes effect only if called before onAttachedToWindow; after that, the flag is read no more.
     */
    public void setInitializeFullScreen(boolean fullScreen) {
        mInitializeFullScreen = fullScreen;
    }

    private VideoSurfaceView setupSurfaceView(Context ctx) {
        VideoSurfaceView surfaceView = createSurfaceView(ctx);
        FrameLayout.LayoutParams lp = generateLayoutParams();
        surfaceView.setLayoutParams(lp);
        // index 1 puts the surface above the gesture layout; the subtitle drawer added next goes on top.
        addView(surfaceView, 1, lp);

        // create subtitle view for the default surface view
        VideoTextTrackDrawer drawer = createSubtitleDrawer(ctx, surfaceView.getVideoMeasure());
        // The drawer gets the surface's VideoMeasure and is then set as its text-track output.
        surfaceView.setTextTrackOutput(drawer);

        return surfaceView;
    }

    @NonNull
    protected VideoSurfaceView createSurfaceView(Context ctx) {
        VideoSurfaceView surfaceView = new VideoSurfaceView(ctx);
        // SurfaceView.setSecure exists from API 17. Secure surfaces are kept out of screenshots
        // and non-secure displays, and older devices skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            surfaceView.setSecure(true);
        }
        return surfaceView;
    }

    /**
     * Returns true only when the default screen is a SurfaceView and the API level is 17 or
     * higher; otherwise nothing is changed.
     */
    public boolean setSurfaceViewSecure(boolean secure) {
        boolean exist = false;
        VideoScreen videoView = getVideoView(VIDEO_SCREEN_ID_DEFAULT);
        if (videoView != null && videoView instanceof SurfaceView) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                ((SurfaceView)videoView).setSecure(secure);
                exist = true;
            }
        }
        return exist;
    }

    private VideoTextTrackDrawer createSubtitleDrawer(Context context, VideoSurfaceView.VideoMeasure measure) {
        VideoTextTrackDrawer drawer = new VideoTextTrackDrawer(context);
        drawer.setVideoMeasure(measure);
        FrameLayout.LayoutParams lp = generateLayoutParams();
        drawer.setLayoutParams(lp);
        // Added without an index, so it lands after the surface and draws above it.
        addView(drawer, lp);
        return drawer;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof VideoScreen) {
            addVideoView((VideoScreen) child);
        } else if (child instanceof VideoController) {
            if (mVideoController != null) {
                throw new IllegalStateException("Controller is already set.");
            } else {
                setVideoController((VideoController) child);
            }
        } else if (child instanceof MediaAdvertisement) {
            MediaAdvertisement ad = getMediaAdvertisement();
            if (ad != null) {
                throw new IllegalStateException("Advertisement is already set.");
            } else {
                setMediaAdvertisement((MediaAdvertisement) child);
            }
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (child instanceof VideoScreen) {
            removeVideoView((VideoScreen) child);
        } else if (child instanceof VideoController) {
            setVideoController(null);
        } else if (child instanceof MediaAdvertisement) {
            setMediaAdvertisement(null);
        }
    }

    /**
     * Fresh parameters on each call: the child fills the view and is centred.
     */
    private static FrameLayout.LayoutParams generateLayoutParams() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
    }

    @Override
    public void setVideoController(VideoController controller) {
        // Once the new controller is set, attachControllerToGestureLayout rebinds it so gestures
        // reach the new controller.
        super.setVideoController(controller);
        attachControllerToGestureLayout();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after XML children have been added, giving a controller declared in layout a chance
        // to be bound to the gesture layout.
        attachControllerToGestureLayout();
    }

    private CommonGestureLayout setupGestureLayout(Context context) {
        CommonGestureLayout layout = new CommonGestureLayout(context);
        FrameLayout.LayoutParams lp = generateLayoutParams();
        layout.setLayoutParams(lp);
        addView(layout, 0, lp);
        return layout;
    }

    private void attachControllerToGestureLayout() {
        // Only a CommonVideoController is handed to the gesture layout. Any other controller, or
        // null, leaves the layout as it was.
        if (mGestureLayout != null && mVideoController instanceof CommonVideoController) {
            mGestureLayout.setVideoController((CommonVideoController) mVideoController);
            mGestureLayout.setSupportedGestures(mGestureFlag);

        }
    }

    /**
     * Replaces the whole mask, which is also pushed to the gesture layout when it exists.
     */
    public void setSupportedGestures(int flags) {
        mGestureFlag = flags;
        if (mGestureLayout != null) {
            mGestureLayout.setSupportedGestures(mGestureFlag);
        }
    }

    public void addSupportedGestures(int flags) {
        // Example: a mask of 0b011 with flags 0b100 becomes 0b111. The layout is sent only the
        // added bits.
        mGestureFlag = mGestureFlag | flags;
        if (mGestureLayout != null) {
            mGestureLayout.addSupportedGestures(flags);
        }
    }

    public void removeSupportedGestures(int flags) {
        // Example: a mask of 0b111 with flags 0b001 becomes 0b110. Bits not set in the mask are
        // ignored.
        mGestureFlag = mGestureFlag & (~ flags);
        if (mGestureLayout != null) {
            mGestureLayout.removeSupportedGestures(flags);
        }
    }

}

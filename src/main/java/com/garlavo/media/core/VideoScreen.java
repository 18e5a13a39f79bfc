package com.garlavo.media.core;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.garlavo.media.core.model.VideoScreenBundle;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface VideoScreen extends MediaControl, BasicVideoView.VideoLayer {

    // Feature for current display screen support.
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({FEATURE_ADVERTISEMENT})
    @interface VideoFeature {}
    /**
     * Single bit meaning the screen can show advertisements; getSupportedFeatures returns a mask
     * of these bits.
     */
    int FEATURE_ADVERTISEMENT = 1;

    String getScreenId();

    boolean checkSupportedFeature(@VideoFeature int feature);
    int getSupportedFeatures();

    int ASPECTRATIO_SCALE_ASPECT_FIT = 0;
    int ASPECTRATIO_SCALE_ASPECT_FILL = 1;
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ASPECTRATIO_SCALE_ASPECT_FIT, ASPECTRATIO_SCALE_ASPECT_FILL})
    @interface AspectRatioMode {
    }

    /**
     * Action code for a full-screen request sent through action(PlayerAction).
     */
    int ACTION_FULLSCREEN = 10086;

    @AspectRatioMode
    int getAspectRatioMode();
    void setAspectRatioMode(@AspectRatioMode int aspectRatioMode);

    /**
     * Action message: what is fixed at construction, and any argument not given keeps its default
     * of 0, false or null.
     */
    class PlayerAction {
        final int what;
        int arg1;
        boolean arg2;
        Object obj;

        public PlayerAction(int what) {
            this.what = what;
        }

        /**
         * These constructors are package-private, so code outside this package can only set what.
         */
        PlayerAction(int what, int arg1) {
            this(what);
            this.arg1 = arg1;
        }

        PlayerAction(int what, boolean arg2) {
            this(what);
            this.arg2 = arg2;
        }

        PlayerAction(int what, int arg1, boolean arg2) {
            this(what);
            this.arg1 = arg1;
            this.arg2 = arg2;
        }
    }

    /**
     * Lets a controller run an action on this screen.
     *
     * What identifies the action, arg1 and arg2 are its arguments and obj carries any payload.
     *
     * @param action the action to run
     */
    void action(PlayerAction action);

    /**
     * Attaches this screen to its video view.
     *
     * @param videoView Parent of this screen.
     * @param bundle state to restore into this screen.
     */
    void onAttach(@NonNull VideoScreenHandler videoView, @NonNull VideoScreenBundle bundle);

    /**
     * Detaches this screen.
     * @return the state of this screen
     */
    VideoScreenBundle onDetach();

    interface VideoScreenHandler {
    }

}

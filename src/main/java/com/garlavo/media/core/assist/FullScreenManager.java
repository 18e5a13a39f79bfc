/*
 * Expands a target view to fill an ancestor, or the top of its view tree, and later puts
 * everything back. Entering full screen saves and changes the window flags or system UI
 * visibility, the requested orientation, and the layout of the target and each ancestor on the way
 * up. It also hides the siblings along that path and notifies views that implement
 * FullScreenObserver. All of this is kept in one FullscreenToken, and whether that token exists is
 * the full-screen state; exiting replays the token and drops it. System UI visibility changes
 * reported for the target drive a shown/hidden state, a delayed re-hide and overridable hook
 * methods.
 */
package com.garlavo.media.core.assist;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;

import com.garlavo.media.core.compat.SystemUiCompat;

import java.util.LinkedList;

public class FullScreenManager {
    /**
     * Saved layout of one view, taken before full screen changed it. Size and margin fields keep
     * their defaults when the view already had the full-screen value, so writing them back at exit
     * changes nothing.
     */
    private static class LayoutToken {

        public final View view;

        /**
         * Null unless the view fitted system windows before entering; then true, so restoring
         * turns it back on.
         */
        public Boolean fitSystemWindow;

        public int width = ViewGroup.LayoutParams.MATCH_PARENT;
        public int height = ViewGroup.LayoutParams.MATCH_PARENT;

        public int topMargin;

        public int leftMargin;

        public int rightMargin;

        public int bottomMargin;

        /**
         * Set together with the other three paddings, so either all four are null or none is.
         */
        public Integer topPadding;

        public Integer leftPadding;

        public Integer rightPadding;

        public Integer bottomPadding;

        public LayoutToken(View view) {
            this.view = view;
        }

    }

    /**
     * Views implementing this are found among the children of each parent on the target's path to
     * the root; they get true on entering and false on exiting.
     */
    public interface FullScreenObserver {

        /**
         * Called when the current full screen state is changed.
         *
         * @param fullScreen indicates the current full screen state.
         */
        void onFullScreenChanged(boolean fullScreen);

    }

    /**
     * Everything enterFullScreen changed, held until exitFullScreen undoes it; a non-null instance
     * in mFullscreenToken is what isFullScreen reports.
     */
    private static final class FullscreenToken {

        /**
         * Requested orientation before entering; stays null when no full-screen orientation was
         * applied, which skips restoring it.
         */
        private Integer screenOrientationToken;

        /**
         * System UI flags of the target before entering; stays null when system UI was not
         * supported, so exit clears the window full-screen flag instead.
         */
        private Integer systemUiToken;

        /**
         * Siblings that were VISIBLE and are now GONE.
         */
        private final LinkedList<View> visibleTokens = new LinkedList<>();

        /**
         * Siblings that were INVISIBLE and are now GONE; siblings already GONE are not recorded
         * and stay GONE after exit.
         */
        private final LinkedList<View> invisibleTokens = new LinkedList<>();

        private final LinkedList<LayoutToken> layoutTokens = new LinkedList<>();

        private final LinkedList<FullScreenObserver> fullScreenObserverTokens = new LinkedList<>();

        private void clear() {
            screenOrientationToken = null;
            layoutTokens.clear();
            visibleTokens.clear();
            invisibleTokens.clear();
            fullScreenObserverTokens.clear();
        }

    }

    /**
     * Window in milliseconds after the system UI was shown: a system-reported hide inside it
     * schedules another hide call, due when the window ends.
     */
    private static final long MIN_HIDE_SYSTEM_UI_INTERVAL = 1000;

    private static final int MESSAGE_HIDE_SYSTEM_UI = 1;

    private final View mTarget;

    private final View mRoot;

    /**
     * Null whenever the target is not in full screen.
     */
    private FullscreenToken mFullscreenToken;

    /**
     * Last known shown state of the system UI, changed only by onSystemUiVisibilityChange; starts
     * false.
     */
    private boolean mFullScreenSystemUiShown;

    /**
     * True only while system UI handling is supported and full screen is active; see
     * setFullScreenSystemUiEnabled.
     */
    private boolean mFullScreenSystemUiEnabled;

    private boolean mFullScreenSystemUiSupported = SystemUiCompat.isSystemUiSupported();

    private int mFullScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * Animation clock time of the last hidden-to-shown change, used to measure the
     * MIN_HIDE_SYSTEM_UI_INTERVAL window.
     */
    private long mFullScreenSystemUiShownTimeMillis;

    /**
     * Created lazily on the first delayed hide, on the looper of the thread delivering that
     * visibility change.
     */
    private Handler mFullScreenSystemUiHandler;

    /**
     * Value from setCurrentOrientation, read only when vertical full screen is supported.
     */
    private int mCurrentOrientation;

    private boolean mSupportVerticalFullscreen;

    /**
     * Root may be null; then the walk up from the target stops at the top of its view tree. The
     * listener installed on the target passes system-reported changes to
     * onSystemUiVisibilityChange with fromSystem set.
     */
    public FullScreenManager(View target, View root) throws NullPointerException {
        if (target == null) {
            throw new NullPointerException("Target cannot be null.");
        }

        mTarget = target;
        mRoot = root;

        SystemUiCompat.setOnSystemUiVisibilityChangeListener(target, new SystemUiCompat.OnSystemUiVisibilityChangeListenerCompat() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                FullScreenManager.this.onSystemUiVisibilityChange(visibility, true);
            }
        });
    }

    public FullScreenManager(View target) throws NullPointerException {
        this(target, null);
    }

    /**
     * On regaining focus in full screen with system UI support, the system UI is hidden again. The
     * shown or hidden hook then fires every time, using the target's current flags, even outside
     * full screen.
     */
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (mFullScreenSystemUiSupported && isFullScreen() && hasWindowFocus) {
            setSystemUiVisibility(SystemUiCompat.SYSTEM_UI_HIDE_FULL_SCREEN);
        }

        boolean systemUIShown = SystemUiCompat.isSystemUIShown(SystemUiCompat.getSystemUiVisibility(mTarget));
        if (systemUIShown) {
            onFullScreenSystemUiShown();
        } else {
            onFullScreenSystemUiHidden();
        }
    }

    public void setSupportVerticalFullscreen(boolean supported) {
        mSupportVerticalFullscreen = supported;
    }

    public void setCurrentOrientation(int nlOrientation){
        mCurrentOrientation = nlOrientation;
    }

    /**
     * Requests portrait when ScreenRotationManager treats the value as portrait and sensor
     * landscape otherwise, whether or not full screen is active. The call is skipped when that
     * orientation is already requested, and nothing happens if the target's context is not an
     * Activity.
     */
    public void updateFullscreenOrientation(int nlOrientation){
        Activity activity = getViewActivity(mTarget);
        if(activity != null) {
            int verticalOrientation = ScreenRotationManager.isPortrait(nlOrientation) ?
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            int currOrientation = activity.getRequestedOrientation();
            if(currOrientation != verticalOrientation){
                activity.setRequestedOrientation(verticalOrientation);
            }
        }
    }

    /**
     * Does nothing when the state already matches. Enter or exit runs first so the enabled flag is
     * computed from the new state; for example, entering with support on makes it true and calls
     * onFullScreenSystemUiEnabled.
     */
    public void setFullScreen(boolean fullScreen) {
        if (fullScreen != isFullScreen()) {
            if (fullScreen) {
                enterFullScreen();
            } else {
                exitFullScreen();
            }

            setFullScreenSystemUiEnabled(mFullScreenSystemUiSupported, fullScreen);
        }
    }

    /**
     * Used by the next enterFullScreen unless vertical full screen is supported;
     * SCREEN_ORIENTATION_UNSPECIFIED leaves the orientation untouched.
     */
    public void setFullScreenOrientation(int orientation) {
        mFullScreenOrientation = orientation;
    }

    /**
     * The request is ANDed with platform support and the enabled flag is recomputed. When
     * supported, the cached shown state is then synced from the target's flags with fromSystem
     * false, so no re-hide is scheduled and no shown or hidden hook fires.
     */
    public void setFullScreenSystemUiSupported(boolean supported) {
        mFullScreenSystemUiSupported = supported && SystemUiCompat.isSystemUiSupported();

        setFullScreenSystemUiEnabled(mFullScreenSystemUiSupported, isFullScreen());

        if (mFullScreenSystemUiSupported) {
            onSystemUiVisibilityChange(SystemUiCompat.getSystemUiVisibility(mTarget), false);
        }
    }

    /**
     * Ignored unless system UI handling is enabled, meaning it is supported and full screen is
     * active.
     */
    public void setFullScreenSystemUiShown(boolean shown) {
        if (isFullScreenSystemUiEnabled()) {
            if (shown) {
                setSystemUiVisibility(SystemUiCompat.SYSTEM_UI_SHOW_FULL_SCREEN);
            } else {
                setSystemUiVisibility(SystemUiCompat.SYSTEM_UI_HIDE_FULL_SCREEN);
            }
        }
    }

    public boolean isFullScreen() {
        return mFullscreenToken != null;
    }

    public boolean isFullScreenSystemUiEnabled() {
        return mFullScreenSystemUiEnabled;
    }

    /**
     * Called when the enabled flag turns true; this hook and the disabled hook fire only when that
     * flag changes.
     */
    protected void onFullScreenSystemUiEnabled() {
    }

    protected void onFullScreenSystemUiDisabled() {
    }

    protected void onFullScreenSystemUiShown() {
    }

    protected void onFullScreenSystemUiHidden() {
    }

    /**
     * Make {@link #mTarget} take over the full screen of {@link #mRoot}.
     */
    private void enterFullScreen() {
        // A second entry would overwrite the saved state, so it returns at once.
        if (isFullScreen()) {
            return;
        }

        if (mFullscreenToken != null) {
            mFullscreenToken.clear();
        } else {
            mFullscreenToken = new FullscreenToken();
        }

        // Window and orientation change before the layout walk; both steps accept a null activity.
        Activity activity = getViewActivity(mTarget);
        updateWindow(activity, mFullscreenToken, true);
        updateOrientation(activity, mFullscreenToken, true);

        // The walk stops below this view, so the root keeps its own layout and children.
        View root = mRoot != null ? mRoot : mTarget.getRootView();
        processViewsLayoutForFullScreen(mTarget, root, false);
    }

    /**
     * Walks from child up to the root one parent at a time. Each visited view has its layout saved
     * and then set to MATCH_PARENT with zero margins, and ancestors (not the target) also lose
     * their padding. In each parent, every other VISIBLE or INVISIBLE child becomes GONE and is
     * recorded, and any child implementing FullScreenObserver, the current one included, is
     * notified. Example: target T in A in B, with root B: T is resized, A's other children are
     * hidden, then A is resized and unpadded; A's parent is B, so the walk ends with
     * A.requestLayout().
     */
    private void processViewsLayoutForFullScreen(@NonNull View child, @Nullable View root, boolean isHandleSystemFitsArea) {
        final FullscreenToken fullscreenToken = mFullscreenToken;
        final ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
        if (layoutParams != null) {
            // The token is taken before setViewLayoutForFullscreen overwrites the values it
            // records.
            final LayoutToken layoutToken = generateLayoutToken(child, layoutParams);
            setViewLayoutForFullscreen(child, layoutParams, isHandleSystemFitsArea);
            if (layoutToken != null) {
                fullscreenToken.layoutTokens.add(layoutToken);
            }
        }

        final ViewParent parent = child.getParent();
        if(parent != root && parent instanceof ViewGroup){
            final ViewGroup parentGroup = (ViewGroup) parent;
            final int childCount = parentGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View view = parentGroup.getChildAt(i);
                if (view instanceof FullScreenObserver) {
                    addFullScreenObserver(fullscreenToken, (FullScreenObserver) view);
                }

                if (view != child) {
                    if (view.getVisibility() == View.VISIBLE) {
                        // Store the visibility and hide view.
                        view.setVisibility(View.GONE);

                        fullscreenToken.visibleTokens.add(view);
                    } else if (view.getVisibility() == View.INVISIBLE) {
                        // Store the visibility and hide view.
                        view.setVisibility(View.GONE);

                        fullscreenToken.invisibleTokens.add(view);
                    }
                }
            }

            processViewsLayoutForFullScreen(parentGroup, root, true);
        } else{
            // Reached when the parent is the root or not a ViewGroup; one layout request is made
            // from the topmost changed view.
            child.requestLayout();
        }
    }

    @Nullable
    private LayoutToken generateLayoutToken(@NonNull View view, @NonNull ViewGroup.LayoutParams layoutParams) {
        LayoutToken layoutToken = null;

        layoutToken = storeSizeInfo(view, layoutParams, layoutToken);

        layoutToken = storeMarginInfo(view, layoutParams, layoutToken);

        layoutToken = storePaddingInfo(view, layoutToken);

        if (view.getFitsSystemWindows()) {
            if (layoutToken == null) {
                layoutToken = new LayoutToken(view);
            }

            layoutToken.fitSystemWindow = view.getFitsSystemWindows();

            // Turned off so the view is not inset for system windows while full screen; the saved
            // true turns it back on at exit.
            SystemUiCompat.setFitsSystemWindows(view, false);
        }

        return layoutToken;
    }

    /**
     * Padding is cleared only when handleSystemFitsArea is set, which the walk passes for
     * ancestors, so the target keeps its own padding.
     */
    private void setViewLayoutForFullscreen(@NonNull View view, @NonNull ViewGroup.LayoutParams layoutParams, boolean handleSystemFitsArea) {
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
            marginLayoutParams.topMargin = 0;
            marginLayoutParams.leftMargin = 0;
            marginLayoutParams.rightMargin = 0;
            marginLayoutParams.bottomMargin = 0;
        }

        if (handleSystemFitsArea) {
            view.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Restore the window, orientation and views saved when entering full screen.
     */
    private void exitFullScreen() {
        // Nothing was saved when not in full screen, so there is nothing to undo.
        if (!isFullScreen()) {
            return;
        }

        final FullscreenToken fullscreenToken = mFullscreenToken;
        if (fullscreenToken == null) {
            return;
        }

        Activity activity = getViewActivity(mTarget);
        updateWindow(activity, fullscreenToken, false);
        updateOrientation(activity, fullscreenToken, false);

        restoreViewsFromFullScreen(fullscreenToken);

        // Nulling the token last is what makes isFullScreen report false.
        mFullscreenToken = null;
    }

    /**
     * Layout is restored first, then visibility, then observers are told false, and the token is
     * emptied so it holds no view references.
     */
    private void restoreViewsFromFullScreen(@NonNull FullscreenToken fullscreenToken) {
        // Restore views' layout.
        for (LayoutToken layoutToken : fullscreenToken.layoutTokens) {
            restoreViewLayout(layoutToken);
        }

        // Restore views' visibility.
        for (View view : fullscreenToken.visibleTokens) {
            view.setVisibility(View.VISIBLE);
        }
        for (View view : fullscreenToken.invisibleTokens) {
            view.setVisibility(View.INVISIBLE);
        }

        removeFullScreenObserver(fullscreenToken);

        fullscreenToken.clear();
    }

    /**
     * Width and height are always written back, defaulting to MATCH_PARENT when the token did not
     * record them; margins default to zero. Padding is set only if it was recorded, which happens
     * for all four sides together.
     */
    private void restoreViewLayout(LayoutToken layoutToken) {
        View view = layoutToken.view;

        if (layoutToken.fitSystemWindow != null) {
            SystemUiCompat.setFitsSystemWindows(view, layoutToken.fitSystemWindow);
        }

        if (layoutToken.leftPadding != null && layoutToken.topPadding != null && layoutToken.rightPadding != null && layoutToken.bottomPadding != null) {
            view.setPadding(layoutToken.leftPadding, layoutToken.topPadding, layoutToken.rightPadding, layoutToken.bottomPadding);
        }

        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = layoutToken.width;
            layoutParams.height = layoutToken.height;

            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                marginLayoutParams.topMargin = layoutToken.topMargin;
                marginLayoutParams.leftMargin = layoutToken.leftMargin;
                marginLayoutParams.rightMargin = layoutToken.rightMargin;
                marginLayoutParams.bottomMargin = layoutToken.bottomMargin;
            }
        }
    }

    /**
     * Update system window when #fullscreen state is changed.
     */
    private void updateWindow(@Nullable Activity activity, @NonNull FullscreenToken fullscreenToken, boolean fullscreen) {
        // Entering with system UI support saves the target's current flags and applies the
        // full-screen hide flags; without support, the activity window gets FLAG_FULLSCREEN.
        // Exiting restores the saved flags if there are any, and otherwise clears FLAG_FULLSCREEN.
        if (fullscreen) {
            if (mFullScreenSystemUiSupported) {
                fullscreenToken.systemUiToken = SystemUiCompat.getSystemUiVisibility(mTarget);

                setSystemUiVisibility(SystemUiCompat.SYSTEM_UI_HIDE_FULL_SCREEN);
            } else {
                if (activity != null) {
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        } else {
            final Integer systemUiToken = fullscreenToken.systemUiToken;
            if (systemUiToken != null) {
                setSystemUiVisibility(systemUiToken);
            } else {
                if (activity != null) {
                    activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        }
    }

    private void updateOrientation(@Nullable Activity activity, @NonNull FullscreenToken fullscreenToken, boolean fullscreen) {
        // With no activity there is no orientation to change in either direction.
        if (activity == null) {
            return;
        }

        if (fullscreen) {
            int orientation;
            // With vertical full screen, the orientation follows mCurrentOrientation: sensor
            // landscape if ScreenRotationManager reports it as landscape, portrait otherwise.
            if(mSupportVerticalFullscreen){
                orientation = ScreenRotationManager.isLandscape(mCurrentOrientation) ?
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE :
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else {
                orientation = mFullScreenOrientation;
            }

            // The previous request is saved only when an orientation is applied, so exit restores
            // only what entering may have changed.
            if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                final int currOrientation = activity.getRequestedOrientation();

                fullscreenToken.screenOrientationToken = currOrientation;

                if (currOrientation != orientation) {
                    activity.setRequestedOrientation(orientation);
                }
            }
        } else {
            final Integer orientationToken = fullscreenToken.screenOrientationToken;
            // Restored only if it differs from the current request, so setRequestedOrientation is
            // not called without need.
            if (orientationToken != null && orientationToken != activity.getRequestedOrientation()) {
                activity.setRequestedOrientation(orientationToken);
            }
        }
    }

    private void addFullScreenObserver(FullscreenToken fullscreenToken, FullScreenObserver fullScreenObserver) {
        fullscreenToken.fullScreenObserverTokens.add(fullScreenObserver);
        // Observers are told true at once, while the walk is still hiding views.
        fullScreenObserver.onFullScreenChanged(true);
    }

    private void removeFullScreenObserver(FullscreenToken fullscreenToken) {
        // Each recorded observer is told false once, then the list is emptied.
        for (FullScreenObserver fullScreenObserver : fullscreenToken.fullScreenObserverTokens) {
            fullScreenObserver.onFullScreenChanged(false);
        }

        fullscreenToken.fullScreenObserverTokens.clear();
    }

    private void setFullScreenSystemUiEnabled(boolean supported, boolean fullscreen) {
        // Enabled means supported and full screen together; the hooks fire only when that value
        // flips.
        boolean enabled = supported && fullscreen;
        if (mFullScreenSystemUiEnabled != enabled) {
            mFullScreenSystemUiEnabled = enabled;

            if (enabled) {
                onFullScreenSystemUiEnabled();
            } else {
                onFullScreenSystemUiDisabled();
            }
        }
    }

    private void setSystemUiVisibility(int visibility) {
        // Any pending delayed hide is dropped first so it cannot override the visibility set here.
        if (mFullScreenSystemUiHandler != null) {
            mFullScreenSystemUiHandler.removeMessages(MESSAGE_HIDE_SYSTEM_UI);
        }

        SystemUiCompat.setSystemUiVisibility(mTarget, visibility);
    }

    /**
     * Acts only when the shown state flips. A flip to shown stamps the time, and any pending hide
     * is cancelled. For system-reported flips while enabled, a hide that comes sooner than
     * MIN_HIDE_SYSTEM_UI_INTERVAL after showing schedules another hide for when that interval
     * ends. For example, shown at 5000 and hidden at 5300 gives usedTime 300 and a message in 700
     * ms, at 6000. The shown or hidden hook then fires; calls with fromSystem false only update
     * the cached state.
     */
    private void onSystemUiVisibilityChange(int visibility, boolean fromSystem) {
        boolean systemUIShown = SystemUiCompat.isSystemUIShown(visibility);

        if (mFullScreenSystemUiShown != systemUIShown) {
            mFullScreenSystemUiShown = systemUIShown;

            if (systemUIShown) {
                mFullScreenSystemUiShownTimeMillis = AnimationUtils.currentAnimationTimeMillis();
            }

            if (mFullScreenSystemUiHandler != null) {
                mFullScreenSystemUiHandler.removeMessages(MESSAGE_HIDE_SYSTEM_UI);
            }

            if (fromSystem && isFullScreenSystemUiEnabled()) {
                if (!systemUIShown) {
                    Handler handler = null;

                    long usedTime = AnimationUtils.currentAnimationTimeMillis() - mFullScreenSystemUiShownTimeMillis;
                    if (usedTime < MIN_HIDE_SYSTEM_UI_INTERVAL) {
                        handler = mFullScreenSystemUiHandler;
                        if (handler == null) {
                            Handler.Callback callback = new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    boolean result = true;
                                    if (msg.what == MESSAGE_HIDE_SYSTEM_UI) {
                                        FullScreenManager.this.setSystemUiVisibility(SystemUiCompat.SYSTEM_UI_HIDE_FULL_SCREEN);
                                    } else {
                                        result = false;
                                    }
                                    return result;
                                }
                            };
                            handler = mFullScreenSystemUiHandler = new Handler(callback);
                        }
                    }

                    if (handler != null) {
                        handler.sendEmptyMessageDelayed(MESSAGE_HIDE_SYSTEM_UI, Math.max(MIN_HIDE_SYSTEM_UI_INTERVAL - usedTime, 0));
                    }
                }

                if (systemUIShown) {
                    onFullScreenSystemUiShown();
                } else {
                    onFullScreenSystemUiHidden();
                }
            }
        }
    }

    @Nullable
    private LayoutToken storeSizeInfo(@NonNull View view, @NonNull ViewGroup.LayoutParams layoutParams, @Nullable LayoutToken layoutToken) {
        // Records both dimensions when either differs from MATCH_PARENT; for example, width 300
        // with height WRAP_CONTENT records 300 and WRAP_CONTENT.
        if (layoutParams.width != ViewGroup.LayoutParams.MATCH_PARENT || layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT) {
            if (layoutToken == null) {
                layoutToken = new LayoutToken(view);
            }

            layoutToken.width = layoutParams.width;
            layoutToken.height = layoutParams.height;
        }

        return layoutToken;
    }

    @Nullable
    private LayoutToken storeMarginInfo(@NonNull View view, @NonNull ViewGroup.LayoutParams layoutParams, @Nullable LayoutToken layoutToken) {
        // Only MarginLayoutParams carry margins. When any side is nonzero, all four are recorded;
        // a top margin of 16 saves 16, 0, 0, 0.
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
            if (marginLayoutParams.topMargin != 0 || marginLayoutParams.leftMargin != 0 || marginLayoutParams.rightMargin != 0 || marginLayoutParams.bottomMargin != 0) {
                if (layoutToken == null) {
                    layoutToken = new LayoutToken(view);
                }

                layoutToken.topMargin = marginLayoutParams.topMargin;
                layoutToken.leftMargin = marginLayoutParams.leftMargin;
                layoutToken.rightMargin = marginLayoutParams.rightMargin;
                layoutToken.bottomMargin = marginLayoutParams.bottomMargin;
            }
        }

        return layoutToken;
    }

    @Nullable
    private LayoutToken storePaddingInfo(@NonNull View view, @Nullable LayoutToken layoutToken) {
        // All four paddings are recorded when any one is nonzero, so restoring can set them in one
        // setPadding call.
        int leftPadding = view.getPaddingLeft();
        int topPadding = view.getPaddingTop();
        int rightPadding = view.getPaddingRight();
        int bottomPadding = view.getPaddingBottom();

        if (topPadding != 0 || leftPadding != 0 || rightPadding != 0 || bottomPadding != 0) {
            if (layoutToken == null) {
                layoutToken = new LayoutToken(view);
            }

            layoutToken.leftPadding = leftPadding;
            layoutToken.topPadding = topPadding;
            layoutToken.rightPadding = rightPadding;
            layoutToken.bottomPadding = bottomPadding;
        }

        return layoutToken;
    }

    private Activity getViewActivity(View target){
        // Returns null unless the view's context is itself an Activity; wrapper contexts are not
        // unwrapped.
        if(target != null){
            Context context = target.getContext();
            if(context instanceof Activity){
                return (Activity) context;
            }
        }
        return null;
    }

}

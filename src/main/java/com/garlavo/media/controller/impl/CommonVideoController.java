/*
 * Drives a video player's overlay: it shows and auto-hides control bars, keeps a shared SeekState
 * up to date, relays track lists and track choices between the player and selector views, and
 * changes tagged child views as the player's state changes. Child views are registered as they are
 * added. A hierarchy scanner sorts each one by the interfaces it implements and parses its tags
 * into visible/checked/enabled flag expressions, click functions and text keys. Each refresh
 * rebuilds a bit set of player and screen flags, reapplies only the expressions touched by the
 * bits that changed, then recomputes seek values and pushes them to every observer. A Handler on
 * the UI thread runs delayed hiding and coalesced refreshes. Drags from seek providers and
 * repeated forward/rewind clicks feed percentages into one seek path that ends in seekTo.
 */
package com.garlavo.media.controller.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.garlavo.media.controller.BaseVideoController;
import com.garlavo.media.controller.VideoControllerUtil;
import com.garlavo.media.controller.widget.ProgressControlView;
import com.garlavo.media.core.BasicVideoView;
import com.garlavo.media.core.MediaLog;
import com.garlavo.media.core.NLMediaPlayer;
import com.garlavo.media.core.assist.FlagsManager;
import com.garlavo.media.core.assist.HierarchyScanner;
import com.garlavo.media.core.assist.MultiClickDetector;
import com.garlavo.media.core.assist.TagsConfiguration;
import com.garlavo.media.core.assist.TagsParser;
import com.garlavo.media.core.model.AudioTrack;
import com.garlavo.media.core.model.QualityLevel;
import com.garlavo.media.core.model.TextTrack;
import com.garlavo.media.nlplayer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Playback queries such as getSeekRange, getCurrentPosition, isPlaying and seekTo are called
 * unqualified and are not declared here, so they come from BaseVideoController or its ancestors.
 */
public class CommonVideoController extends BaseVideoController {

    /**
     * Used as the log tag when a view's tag expression fails to parse.
     */
    public static final String TAG = "CommonVideoController";

    /**
     * The default delay in millisecond to hide all control bars after showed.
     *
     * @hide
     */
    private static final int DEFAULT_HIDE_CONTROL_BARS_DELAY = 3 * 1000;

    /**
     * The default interval in millisecond to refresh components.
     *
     * @hide
     */
    private static final int DEFAULT_UPDATE_REFRESH_INTERVAL = 500;

    /**
     * The default offset for seek when fast-forward or rewind.
     *
     * @see #setFastForwardRewindOffset(int)
     * @hide
     */
    private static final int DEFAULT_FAST_FORWARD_REWIND_OFFSET = 10 * 1000;

    /**
     * Message to hide all control bars.
     *
     * @hide
     */
    private static final int MSG_HIDE_CONTROL_BAR = 1;

    /**
     * Message to refresh components.
     *
     * @hide
     */
    private static final int MSG_REFRESH_COMPONENTS = 2;

    // ==============================================================
    // >>> Flags
    // ==============================================================
    /**
     * Builds flags for properties of the component.
     */
    protected static final FlagsManager FLAGS = new FlagsManager();

    /**
     * Flag: the controller has initialized before.
     */
    protected static final int FLAG_INITIALIZED;

    /**
     * Flag: constant flag with true value.
     *
     * @see #FLAG_FALSE
     */
    protected static final int FLAG_TRUE;

    /**
     * Flag: constant flag with false value.
     *
     * @see #FLAG_TRUE
     */
    protected static final int FLAG_FALSE;

    /**
     * Flag: used for debug mode.
     */
    protected static final int FLAG_IN_DEBUG_MODE;

    /**
     * Flag: in the idle state.
     *
     * @see #FLAG_IN_ERROR_STATE
     * @see #FLAG_IN_PLAYBACK_STATE
     */
    protected static final int FLAG_IN_IDLE_STATE;

    /**
     * Flag: in the error state.
     *
     * @see #FLAG_IN_IDLE_STATE
     * @see #FLAG_IN_PLAYBACK_STATE
     */
    protected static final int FLAG_IN_ERROR_STATE;

    /**
     * Flag: in the playback state.
     *
     * @see #FLAG_IN_ERROR_STATE
     * @see #FLAG_IN_IDLE_STATE
     */
    protected static final int FLAG_IN_PLAYBACK_STATE;

    /**
     * Flag: in the playing status.
     */
    protected static final int FLAG_IS_PLAYING;

    /**
     * Flag: in the buffering status.
     */
    protected static final int FLAG_IS_BUFFERING;

    /**
     * Flag: in the completed status.
     */
    protected static final int FLAG_IS_COMPLETED;

    /**
     * Flag: is live stream.
     */
    protected static final int FLAG_IS_LIVE;

    /**
     * Flag: is multi-video tracks.
     */
    protected static final int FLAG_IS_MBR;

    /**
     * Flag: closed caption detected.
     */
    protected static final int FLAG_IS_CC_DETECTED;

    /**
     * Flag: multi-audios detected.
     */
    protected static final int FLAG_IS_MULTI_AUDIO;

    /**
     * Flag: in the full-screen mode.
     */
    protected static final int FLAG_IS_FULLSCREEN;

    /**
     * Flag: supports the full-screen controls.
     */
    protected static final int FLAG_IS_SUPPORT_FULLSCREEN_CONTROLS;

    /**
     * Flag: in the landscape mode.
     */
    protected static final int FLAG_IS_LANDSCAPE;

    /**
     * Flag: in the full-screen mode and landscape mode.
     */
    protected static final int FLAG_IS_EXPANDED;

    /**
     * Flag: connection enabled.
     */
    protected static final int FLAG_IS_CONNECTION_ENABLED;

    /**
     * Mirrors isAdStitchingPlaying(), which returns false in this class, so the bit stays clear
     * unless a subclass overrides that method.
     */
    protected static final int FLAG_IN_AD_PLAYING_STATE;

    /**
     * Set when the player's width in dp is at least mMiniWidthDp, as computed by isMiniWidth.
     */
    protected static final int FLAG_IN_MINI_WIDTH_DP;

    /**
     * Copied from isAspectRatioFill() on every refresh.
     */
    protected static final int FLAG_IS_ASPECT_RATIO_FILL;

    /**
     * Set when the display's long-to-short side ratio is at most 1.78, meaning mNoStandardScreen
     * is false.
     */
    protected static final int FLAG_IS_16_9_SCREEN;

    static {
        // setFlags joins these values with | and & ~, and onRefreshComponents compares them with
        // XOR, so each must occupy its own bit. FLAG_INITIALIZED is the only one registered
        // without a name.
        FLAG_INITIALIZED = FLAGS.next();
        FLAG_TRUE = FLAGS.next("true");
        FLAG_FALSE = FLAGS.next("false");
        FLAG_IN_DEBUG_MODE = FLAGS.next("debug");
        FLAG_IN_IDLE_STATE = FLAGS.next("idle");
        FLAG_IN_ERROR_STATE = FLAGS.next("error");
        FLAG_IN_PLAYBACK_STATE = FLAGS.next("playback");
        FLAG_IS_PLAYING = FLAGS.next("playing");
        FLAG_IS_BUFFERING = FLAGS.next("buffering");
        FLAG_IS_COMPLETED = FLAGS.next("completed");
        FLAG_IS_LIVE = FLAGS.next("live");
        FLAG_IS_MBR = FLAGS.next("multi_bitrate");
        FLAG_IS_CC_DETECTED = FLAGS.next("has_cc");
        FLAG_IS_MULTI_AUDIO = FLAGS.next("multi_audio");
        FLAG_IS_FULLSCREEN = FLAGS.next("full");
        FLAG_IS_SUPPORT_FULLSCREEN_CONTROLS = FLAGS.next("support_full");
        FLAG_IS_LANDSCAPE = FLAGS.next("land");
        FLAG_IS_EXPANDED = FLAGS.next("expanded");
        FLAG_IS_CONNECTION_ENABLED = FLAGS.next("connection");
        FLAG_IN_AD_PLAYING_STATE = FLAGS.next("ad_stitching");
        FLAG_IN_MINI_WIDTH_DP = FLAGS.next("miniWidthDp");
        FLAG_IS_ASPECT_RATIO_FILL = FLAGS.next("aspect_ratio_fill");
        FLAG_IS_16_9_SCREEN = FLAGS.next("16_9_screen");
    }


    // ==============================================================
    // >>> Tags
    // ==============================================================
    private String mViewTagsLabel;

    // ==============================================================
    // >>> Options
    // ==============================================================
    private boolean mSupportFullscreenControls;
    /**
     * Consulted by setKeepControlBar together with FLAG_IS_CONNECTION_ENABLED. Changing it
     * recomputes the keep state through the setter.
     */
    private boolean mKeepControlBarsWhenMediaConnectionEnabled;

    /**
     * Delay in ms before MSG_HIDE_CONTROL_BAR fires. setHideControlBarLater schedules nothing when
     * it is zero or negative, so bars then stay up until hidden explicitly. With null attrs,
     * initialize leaves this and the next two ints at 0.
     */
    private int mHideControlBarsDelay;
    private int mUpdatePositionInterval;
    /**
     * Step in ms for one rewind or forward click, passed signed to the multi-click detector. The
     * setter rejects values of 0 or less, but a null-attrs construction leaves it at 0, and clicks
     * then move nothing.
     */
    private int mFastForwardRewindOffset;
    /**
     * Created lazily by getTimeFormat, so it is null until the first seek update or getTimeFormat
     * call.
     */
    private MediaTimeFormat mMediaTimeFormat;
    /**
     * Asked first by retry(). A null listener, or one that returns false, falls through to
     * resumeMedia().
     */
    private OnRetryListener mOnRetryListener;
    /**
     * Threshold in dp for FLAG_IN_MINI_WIDTH_DP. When a tags configuration loads, its value
     * replaces the 400 default.
     */
    private int mMiniWidthDp = 400;
    /**
     * 0 means not yet measured. isMiniWidth re-measures while it is 0, and full-screen and
     * orientation changes re-measure it.
     */
    private int mPlayerWidthDp = 0;
    /**
     * Computed once in the constructor from the default display; true when the display is longer
     * than about 16:9.
     */
    private boolean mNoStandardScreen = false;

    // ==============================================================
    // >>> Child views (process when hierarchy changed)
    // ==============================================================
    private final ArrayList<ControlBar> mControlBars = new ArrayList<ControlBar>();
    /**
     * Looked up by id in onFinishInflate. onClickSettingMore calls it without a null check, so the
     * inflated layout must contain m_model_selector_layout before that action is used.
     */
    private CommonSettingsLayout mCommonSettingsLayout;
    /**
     * The start and end halves used by setProgressControlEnabled and setProgress. Both must be
     * present in the layout before those methods are called.
     */
    private ProgressControlView mProgressControlViewLeft;
    private ProgressControlView mProgressControlViewRight;

    // ==============================================================
    // >>> Runtime information
    // ==============================================================
    private boolean mHideControlBarLater = false;

    // ==============================================================
    // >>> Media information
    // ==============================================================
    private final SeekState mSeekState = new SeekState();
    /**
     * Every observer receives the same mSeekState object each time it is recomputed, so observers
     * read it in place rather than keeping a copy.
     */
    private final ArrayList<SeekStateObserver> mSeekStateObservers = new ArrayList<SeekStateObserver>();
    /**
     * A single listener is shared by all providers. State 0 ends a drag and seeks, states 1 and 2
     * update the drag preview, and any other value is ignored. The percent is read from the
     * provider before the switch.
     */
    private final SeekStateProvider.OnSeekStateChangeListener mOnSeekStateChangeListener = new SeekStateProvider.OnSeekStateChangeListener() {
        @Override
        public void onSeekStateChanged(SeekStateProvider provider, int state) {
            float percent = provider.getPercent();
            switch (state) {
                case 0:
                    finishSeekGroupDragging(percent);
                    break;

                case 1:
                case 2:
                    trackSeekGroupDragging(provider, percent);
                    break;

                default:
                    break;
            }
        }
    };

    // ==============================================================
    // >>> Selectors
    // ==============================================================
    private boolean mSelecting;
    /**
     * Filled by the hierarchy scanner. Track lists, track changes and media release are forwarded
     * to matching entries by instanceof checks.
     */
    private final ArrayList<Selector> mSelectors = new ArrayList<Selector>();
    /**
     * Opening or closing any selector flips mSelecting and reruns setKeepControlBar with the
     * caller's stored request. An open selector therefore pins the bars without overwriting what
     * the caller asked for.
     */
    private final Selector.OnSelectorChangeListener mOnSelectorChangeListener = new Selector.OnSelectorChangeListener() {
        @Override
        public void onStartSelecting(Selector selector) {
            mSelecting = true;
            setKeepControlBar(mRequestedKeepControlBar);
        }

        @Override
        public void onFinishSelecting(Selector selector) {
            mSelecting = false;
            setKeepControlBar(mRequestedKeepControlBar);
        }
    };
    /**
     * Declared with the raw listener type but built with the typed anonymous class. A choice in a
     * bitrate selector goes straight to setQualityLevel, and the text and audio listeners below do
     * the same for their track types.
     */
    private final SettingsTrackSelector.OnTrackChangeListener mOnBitrateChangeListener = new SettingsTrackSelector.OnTrackChangeListener<QualityLevel>() {
        @Override
        public void onTrackSelected(QualityLevel track) {
            setQualityLevel(track);
        }
    };
    private final SettingsTrackSelector.OnTrackChangeListener mOnTextTrackChangeListener = new SettingsTrackSelector.OnTrackChangeListener<TextTrack>() {
        @Override
        public void onTrackSelected(TextTrack track) {
            setTextTrack(track);
        }
    };
    private final SettingsTrackSelector.OnTrackChangeListener mOnAudioTrackChangeListener = new SettingsTrackSelector.OnTrackChangeListener<AudioTrack>() {
        @Override
        public void onTrackSelected(AudioTrack track) {
            setAudioTrack(track);
        }
    };

    /**
     * Turns a series of forward/rewind clicks into one seek. Start records the position relative
     * to the seek range, each click moves a preview, and finish seeks once. For example, with
     * range 0..600000 ms, position 120000 and three +10000 clicks, mOffset reaches 150000 and the
     * percent is 0.25, so finish seeks to 150000.
     */
    private final MultiClickDetector mFRMultiClickDetector = new MultiClickDetector() {
        private boolean mStarted;
        private long mOffset;
        private long mDuration;

        @Override
        protected void onStartMultiClick() {
            // Starts only in playback with a non-null range of positive length. Otherwise mStarted
            // stays false and later click callbacks do nothing until the next start.
            boolean started = false;
            if (isInPlaybackState()) {
                Pair<Long, Long> range = getSeekRange();
                if (range != null) {
                    long d = range.second - range.first;
                    if (d > 0) {
                        started = true;
                        // Stored relative to range.first, so it lines up with the 0..duration
                        // scale that finishSeekGroupDragging converts back.
                        mOffset = getCurrentPosition() - range.first;
                        mDuration = d;
                    }
                }
            }
            mStarted = started;
        }

        @Override
        protected void onSingleClick(int offset) {
            if (mStarted) {
                // Clamped to [0, mDuration]. For example, mOffset 5000 with a -10000 click gives
                // max(-5000, 0) = 0, so a rewind cannot go before the range start.
                mOffset = Math.min(Math.max(mOffset + offset, 0), mDuration);
                float percent = (float) mOffset / mDuration;
                // A null provider still marks the seek state as dragging, so observers show the
                // preview with draggedFrom null.
                trackSeekGroupDragging(null, percent);
            }
        }

        @Override
        protected void onFinishMultiClick() {
            if (mStarted) {
                // Clears mStarted first, so a repeated finish or a stray click does not seek
                // again. mOffset and mDuration keep their values for the percent computed next.
                onCancelMultiClick();

                float percent = (float) mOffset / mDuration;
                finishSeekGroupDragging(percent);
            }
        }

        @Override
        protected void onCancelMultiClick() {
            mStarted = false;
        }
    };

    // ==============================================================
    // >>> Refresher
    // ==============================================================
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        // Shared by every view passed to bindOnClickListener. Each click is routed to
        // onClickBoundView, which is empty here and meant for subclasses.
        @Override
        public void onClick(View v) {
            onClickBoundView(v);
        }
    };

    /**
     * Built without an explicit Looper, so it uses the Looper of the thread constructing the view.
     * Every hide and posted refresh therefore runs on that thread. Unknown message codes return
     * false.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean handled = true;
            switch (msg.what) {
                case MSG_HIDE_CONTROL_BAR:
                    hideControlBar();
                    break;

                case MSG_REFRESH_COMPONENTS:
                    refreshComponents();
                    break;

                default:
                    handled = false;
                    break;
            }
            return handled;
        }
    });

    // ==============================================================
    // >>> Hierarchy change events
    // ==============================================================

    private boolean mComputedKeepControlBar;
    /**
     * The caller's last request, kept apart from mComputedKeepControlBar, which also folds in open
     * selectors and the connection option. hideControlBar checks only the computed value.
     */
    private boolean mRequestedKeepControlBar;
    /**
     * Becomes true only when showControlBar finds at least one showable bar, and false only in
     * hideControlBar.
     */
    protected boolean mShowingControlBar;

    /**
     * Maps view ids to built-in tag strings. initialize replaces it with the tags configuration's
     * array when one loads.
     */
    private SparseArray<String> mBuiltInTags = new SparseArray<String>();
    /**
     * Installed with super.setOnHierarchyChangeListener, so the public override below cannot
     * displace it. Any listener set from outside is kept as the stub and called after the scanner
     * has processed the change.
     */
    private final OnHierarchyChangeListener mOnHierarchyChangeListener = new OnHierarchyChangeListener() {
        @Override
        public void onChildViewAdded(View parent, View child) {
            mHierarchyScanner.onChildViewAdded(parent,child);
            if (mOnHierarchyChangeListener_Stub != null) {
                mOnHierarchyChangeListener_Stub.onChildViewAdded(parent, child);
            }
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
            mHierarchyScanner.onChildViewRemoved(parent, child);
            if (mOnHierarchyChangeListener_Stub != null) {
                mOnHierarchyChangeListener_Stub.onChildViewRemoved(parent,child);
            }
        }
    };

    /**
     * Each added view is checked against every interface separately, so one view can register as a
     * control bar, a selector and a seek observer at once.
     */
    private final HierarchyScanner mHierarchyScanner = new HierarchyScanner(){

        @Override
        public void onDescendantViewAdded(View child){
            if (child instanceof ControlBar) {
                addControlBar((ControlBar)child);
            }

            if (child instanceof Selector) {
                addSelector((Selector)child);
            }

            if (child instanceof SeekStateObserver) {
                addSeekStateObserver((SeekStateObserver)child);
            }

            if (child instanceof SeekStateProvider) {
                addSeekStateProvider((SeekStateProvider)child);
            }

            // bind tags
            String builtInTag = getBuiltInTag(child.getId());
            // The built-in tag for the view's id is parsed before the view's own tag. A
            // visible/checked/enabled entry of the same type in the own tag therefore overwrites
            // the built-in one, and its onclick replaces the earlier listener, while a text key
            // adds a second binding.
            TagsParser.parse(child, builtInTag, mTagsCallback);

            String viewTag = TagsParser.getViewTag(child, mViewTagsLabel);
            TagsParser.parse(child,viewTag,mTagsCallback);

            // apply flags
            if (getFlags(FLAG_INITIALIZED)) {
                // Flags are applied only after the first refresh has set FLAG_INITIALIZED; earlier
                // views get them when that refresh reapplies everything. getTagProperties creates
                // an entry when none exists, so p is never null here. -1 has every bit set,
                // forcing each present expression to apply.
                TagProperties p = getTagProperties(child);
                if (p != null) {
                    p.setFlags(child, mCurrentFlags, -1);
                }
            }
        }

        @Override
        public void onDescendantViewRemoved(View child){
            // remove ControlBar
            if (child instanceof ControlBar) {
                // Removal mirrors registration. Text bindings and tag properties are dropped too,
                // so later refreshes and commits no longer touch the detached view.
                removeControlBar((ControlBar)child);
            }

            // remove Selector
            if (child instanceof Selector) {
                removeSelector((Selector)child);
            }

            // remove SeekStateObserver
            if (child instanceof SeekStateObserver) {
                removeSeekStateObserver((SeekStateObserver)child);
            }

            // remove SeekStateProvider
            if (child instanceof SeekStateProvider) {
                removeSeekStateProvider((SeekStateProvider)child);
            }

            // remove Text binding
            unbindText(child);

            // remove tag configurations
            removeTagProperties(child);
        }
    };

    /**
     * String values become click handlers or text bindings. Parsed TagsValue values become flag
     * expressions on the view's TagProperties.
     */
    private final TagsParser.Callback mTagsCallback = new TagsParser.Callback() {

        @Override
        public void onDetected(View view, String type, String value) {
            if ("onclick".equals(type)) {
                // Each onclick tag installs a new OnFunctionClickListener holding this controller
                // and the tag value, replacing any click listener the view already had.
                view.setOnClickListener(new OnFunctionClickListener(CommonVideoController.this,value));

            } else if ("text".equals(type)) {
                bindText(view, value);
            }
        }

        @Override
        public void onDetected(View view, String type, TagsParser.TagsValue value) {
            if ("visible".equals(type)) {
                // getTagProperties creates the entry on demand, so a view gains tracked properties
                // as soon as it has one flag expression.
                getTagProperties(view).visible = new FlagsManager.FlagsPair(FLAGS, value);

            } else if ("checked".equals(type)) {
                getTagProperties(view).checked = new FlagsManager.FlagsPair(FLAGS, value);

            } else if ("enabled".equals(type)) {
                getTagProperties(view).enabled = new FlagsManager.FlagsPair(FLAGS, value);
            }
        }

        @Override
        public void onParseFailed(String type, String value, String tag) {
            if (MediaLog.isLoggingEnabled()) {
                // Failures are only logged, and only when logging is enabled. The bad entry is
                // skipped and the view is still registered.
                MediaLog.e(TAG, String.format("Failed to parse %s '%s' in tag '%s'", type,value, tag));
            }
        }
    };

    // ==============================================================
    // >>> Tags data structure
    // ==============================================================
    private static class TagProperties {
        FlagsManager.FlagsPair visible;
        FlagsManager.FlagsPair checked;
        FlagsManager.FlagsPair enabled;

        /**
         * changedFlags selects which expressions to re-evaluate: only pairs whose changed()
         * accepts the diff are applied, each with matches() against the full current flags. -1 is
         * passed when everything must be reapplied.
         */
        void setFlags(View view,int flags,int changedFlags) {
            if (visible != null && visible.changed(changedFlags)) {
                VideoControllerUtil.setVisible(view, visible.matches(flags));
            }

            if (checked != null && checked.changed(changedFlags)) {
                VideoControllerUtil.setChecked(view, checked.matches(flags));
            }

            if (enabled != null && enabled.changed(changedFlags)) {
                VideoControllerUtil.setEnabled(view, enabled.matches(flags));
            }
        }
    }
    /**
     * Maps text keys to the views showing them. Views are held strongly here, so unbindText must
     * run when a view leaves the hierarchy.
     */
    private final Map<String, Set<View>> mTexts = new HashMap<String, Set<View>>();
    /**
     * Weak keys let entries vanish once a view is no longer referenced. onRefreshComponents
     * iterates this map to apply flag changes.
     */
    private final Map<View, TagProperties> mTagProperties = new WeakHashMap<View, TagProperties>();

    public CommonVideoController(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors run initialize after the superclass constructor, so options and the
        // hierarchy listener exist before children are added from inflation.
        initialize(context,attrs);
    }

    public CommonVideoController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    /**
     * Call in the constructor to initialize internal state.
     *
     * @hide
     */
    @SuppressLint("InflateParams")
    private void initialize(Context context, AttributeSet attrs) {
        // Defaults are set before attributes are read. Neither option is a styleable attribute, so
        // only the setters change them.
        mSupportFullscreenControls = true;
        mKeepControlBarsWhenMediaConnectionEnabled = true;

        if (attrs != null) {
            // Skipped entirely when attrs is null, which leaves the delay, refresh interval and
            // fast-forward offset at 0.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.M_CommonVideoController, 0, 0);

            mHideControlBarsDelay = a.getInt(R.styleable.M_CommonVideoController_m_hideControlBarsDelay, DEFAULT_HIDE_CONTROL_BARS_DELAY);
            mUpdatePositionInterval = a.getInt(R.styleable.M_CommonVideoController_m_updatePositionInterval, DEFAULT_UPDATE_REFRESH_INTERVAL);
            mFastForwardRewindOffset = a.getInt(R.styleable.M_CommonVideoController_m_fastForwardRewindOffset, DEFAULT_FAST_FORWARD_REWIND_OFFSET);

            // tags configuration caching policy
            int cachingPolicy = 1;
            // The policy is 1 unless m_cacheTagsConfig is true, in which case it is 2.
            // TagsConfiguration.load may return null, and then the view tags label stays null, the
            // width threshold stays 400 and the built-in tag array stays empty.
            if (a.getBoolean(R.styleable.M_CommonVideoController_m_cacheTagsConfig, false)) {
                cachingPolicy = 2;
            }
            TagsConfiguration tagsConfig = TagsConfiguration.load(context, -1, cachingPolicy);
            if (tagsConfig != null) {
                mViewTagsLabel = tagsConfig.getViewTagsLabel();
                mMiniWidthDp = tagsConfig.getMiniWidthDp();
                mBuiltInTags = tagsConfig.getTags();
            }

            // Recycled after the last read; the TypedArray must not be used past this line.
            a.recycle();
        }

        // Calls the superclass method directly because this class overrides
        // setOnHierarchyChangeListener to store outside listeners instead.
        super.setOnHierarchyChangeListener(mOnHierarchyChangeListener);

        // Runs once at construction. The ratio ignores orientation, so rotation does not need to
        // recompute it.
        checkAspectRatio(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // noinspection ConstantConditions
        mCommonSettingsLayout = (CommonSettingsLayout) findViewById(R.id.m_model_selector_layout);
        // Texts are localized before the first refresh. That refresh sets FLAG_INITIALIZED and
        // reapplies all flags to every tagged child inflated so far.
        setupLocalization();
        refreshComponents();


        // Found after the first refresh. Either is null if its id is absent, and setProgress or
        // setProgressControlEnabled would then throw.
        mProgressControlViewLeft = (ProgressControlView) findViewById(R.id.m_progress_control_view_start);
        mProgressControlViewRight = (ProgressControlView) findViewById(R.id.m_progress_control_view_end);

    }

    /**
     * Compares long side to short side. For example, 1080x2340 gives 2.1667 > 1.78, so the screen
     * is non-standard, while 1080x1920 gives 1.7778 and counts as 16:9.
     */
    private void checkAspectRatio(Context context) {
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        float ratio;
        if (width < height) {
            ratio = (float) height / width;
        } else {
            ratio = (float) width / height;
        }

        mNoStandardScreen = ratio > 1.78f;
    }

    private void setupLocalization() {
        findAndSetText(R.id.m_error_text, "nl.player.error");
        findAndSetText(R.id.m_loading_text, "nl.player.loading");
    }

    private void findAndSetText(int viewId, String localization) {
        View view = findViewById(viewId);
        // Missing ids and views that are not TextViews are skipped.
        if (view instanceof TextView) {
            ((TextView) view).setText(NLMediaPlayer.getText(getContext(), localization));
        }
    }

    @Override
    public void refreshComponents() {
        // Runs synchronously and drops any posted refresh, since this run already covers it.
        mHandler.removeMessages(MSG_REFRESH_COMPONENTS);
        onRefreshComponents();
    }

    @Override
    public void postRefreshComponents() {
        // Removing before sending leaves at most one pending refresh, so bursts of track events
        // cause one refresh on the next loop pass.
        Handler h = mHandler;
        h.removeMessages(MSG_REFRESH_COMPONENTS);
        h.sendEmptyMessage(MSG_REFRESH_COMPONENTS);
    }

    /**
     * Returns false here; subclasses override it. When it returns true, showControlBar shows
     * nothing and FLAG_IN_AD_PLAYING_STATE is set.
     */
    public boolean isAdStitchingPlaying() {
        return false;
    }

    public void setSupportFullScreenControls(boolean supports) {
        // Refreshes only on an actual change, so FLAG_IS_SUPPORT_FULLSCREEN_CONTROLS reaches the
        // tagged views.
        if (mSupportFullscreenControls != supports) {
            mSupportFullscreenControls = supports;
            refreshComponents();
        }
    }

    public boolean isSupportFullscreenControls() {
        return mSupportFullscreenControls;
    }

    public void setKeepControlBarsWhenMediaConnectionEnabled(boolean keep) {
        // Reruns the keep computation with the stored request, so an open selector or an explicit
        // keep still holds.
        if (mKeepControlBarsWhenMediaConnectionEnabled != keep) {
            mKeepControlBarsWhenMediaConnectionEnabled = keep;
            setKeepControlBar(mRequestedKeepControlBar);
        }
    }

    /**
     * Rejects 0 and negatives. The new offset applies to the next click, and a start already
     * recorded by the detector keeps its clamping range.
     */
    public void setFastForwardRewindOffset(int offset) {
        if (offset <= 0) {
            throw new IllegalArgumentException("Offset must greater than 0.");
        }

        mFastForwardRewindOffset = offset;
    }

    // ==============================================================
    // >>> Properties
    // ==============================================================
    public void setTimeFormat(MediaTimeFormat format) throws NullPointerException {
        // A null format is rejected; getTimeFormat supplies the default only when no format was
        // ever set.
        if (format == null) {
            throw new NullPointerException("Format must not be null.");
        }

        mMediaTimeFormat = format;
    }

    public MediaTimeFormat getTimeFormat() {
        if (mMediaTimeFormat == null) {
            mMediaTimeFormat = new CommonMediaTimeFormat(getContext());
        }

        return mMediaTimeFormat;
    }

    /**
     * Returns the live instance that updateSeekState mutates in place; callers must not expect it
     * to stay fixed.
     */
    public SeekState getSeekState() {
        return mSeekState;
    }

    public boolean isShowingControlBar() {
        return mShowingControlBar;
    }

    // ==============================================================
    // >>> Events - Window
    // ==============================================================

    /**
     * Keeps the shown control bars while touching and hides them later once the touch ends.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only acts while bars are showing. A press or move cancels the pending hide, and lifting
        // or cancelling restarts the full delay from that moment. getAction() includes the pointer
        // index, so secondary-pointer actions match none of these cases, and the event always goes
        // on to super.
        if (mShowingControlBar) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    setHideControlBarLater(false);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setHideControlBarLater(true);
                    break;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    //////////////////////////////////////////////////////////////////
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void bindVideo(BasicVideoView video) {
        // Delegates unchanged to the base class.
        super.bindVideo(video);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void unbindVideo() {
        getVideoView();

        super.unbindVideo();
    }
    ////////////////////////////////////////////////////////////////////

    @Override
    public void onReleaseMedia() {
        // After the base release, every selector is reset so stale track lists are not offered for
        // the next media.
        super.onReleaseMedia();

        for (Selector selector : mSelectors) {
            selector.onReset();
        }
    }

    @Override
    public void onPositionUpdate(long position) {
        // Position ticks update only seek values. Flags are recomputed by refreshComponents, not
        // here.
        updateSeekState(position);
    }

    @Override
    public void onQualityLevelsLoaded(List<QualityLevel> levels) {
        // After the base class records the levels, bitrate selectors get the list only when there
        // are multiple video tracks. The refresh is posted so FLAG_IS_MBR reaches tagged views
        // once this callback returns. Audio and text tracks below follow the same pattern.
        super.onQualityLevelsLoaded(levels);
        if (isMultiVideoTrack()) {
            for (Selector selector : mSelectors) {
                if (selector instanceof BitrateSelector) {
                    BitrateSelector bitrateSelector = (BitrateSelector)selector;
                    bitrateSelector.onTracksLoaded(levels);
                }
            }
            postRefreshComponents();
        }
    }

    @Override
    public void onAudioTracksLoaded(List<AudioTrack> tracks) {
        super.onAudioTracksLoaded(tracks);
        if (isMultiAudioTrack()) {
            for (Selector selector : mSelectors) {
                if (selector instanceof AudioTrackSelector) {
                    AudioTrackSelector audioTrackSelector = (AudioTrackSelector)selector;
                    audioTrackSelector.onTracksLoaded(tracks);
                }
            }
            postRefreshComponents();
        }
    }

    @Override
    public void onTextTracksLoaded(List<TextTrack> tracks) {
        super.onTextTracksLoaded(tracks);
        if (isMultiTextTrack()) {
            for (Selector selector : mSelectors) {
                if (selector instanceof TextTracksSelector) {
                    TextTracksSelector textTracksSelector = (TextTracksSelector)selector;
                    textTracksSelector.onTracksLoaded(tracks);
                }
            }
            postRefreshComponents();
        }
    }

    @Override
    public void onQualityChanged(QualityLevel level, boolean auto) {
        super.onQualityChanged(level, auto);
        // Only manual changes move the bitrate selector; automatic adaptive switches leave its
        // selection alone.
        if (!auto && isMultiVideoTrack()) {
            for (Selector selector : mSelectors) {
                if (selector instanceof BitrateSelector) {
                    BitrateSelector bitrateSelector = (BitrateSelector) selector;
                    bitrateSelector.onTrackChanged(level);
                }
            }
        }
    }

    @Override
    public void onTextTrackChanged(TextTrack track) {
        super.onTextTrackChanged(track);
        if (isMultiTextTrack()) {
            for (Selector selector : mSelectors) {
                if (selector instanceof TextTracksSelector) {
                    TextTracksSelector textTracksSelector = (TextTracksSelector) selector;
                    textTracksSelector.onTrackChanged(track);
                }
            }
        }
    }

    @Override
    public void onAudioTrackChanged(AudioTrack track) {
        super.onAudioTrackChanged(track);
        if (isMultiAudioTrack()) {
            for (Selector selector : mSelectors) {
                if (selector instanceof AudioTrackSelector) {
                    AudioTrackSelector audioTrackSelector = (AudioTrackSelector) selector;
                    audioTrackSelector.onTrackChanged(track);
                }
            }
        }
    }

    @Override
    public void onBuffering() {
        // Refreshes right away so FLAG_IS_BUFFERING and the seek state update together.
        super.onBuffering();
        refreshComponents();
    }

    @Override
    protected void onFullScreenChanged(boolean fullScreen) {
        super.onFullScreenChanged(fullScreen);
        // The width is re-measured before the refresh so FLAG_IN_MINI_WIDTH_DP uses the new mode's
        // size.
        resetMiniWidthDp();
        refreshComponents();
    }

    @Override
    public void onFullScreenSystemUiShown() {
        super.onFullScreenSystemUiShown();
        // Showing the bars through the public method also schedules their auto-hide.
        showControlBar();
    }

    @Override
    protected void onScreenOrientationChanged(boolean landscape) {
        super.onScreenOrientationChanged(landscape);
        resetMiniWidthDp();
        refreshComponents();
    }

    /**
     * Converts the video view's pixel width to dp. For example, 1080 px at density 2.625 gives 411
     * dp, which meets the 400 default threshold. Without a bound video view, the previous value is
     * kept.
     */
    private void resetMiniWidthDp() {
        BasicVideoView video = getVideoView();
        if (video != null) {
            Resources r = getContext().getResources();
            DisplayMetrics dm = r.getDisplayMetrics();
            mPlayerWidthDp = (int) (video.getWidth() / dm.density);
        }
    }

    // ==============================================================
    // >>> Events - Widget
    // ==============================================================
    protected void onClickBoundView(View v) {
    }

    // ==============================================================
    // >>> Components - Methods
    // ==============================================================
    protected void onRefreshComponents() {
        // mCurrentFlags is cleared before onUpdateFlags, so only bits set in this pass survive. An
        // override that skips super never sets FLAG_INITIALIZED, and new views then get no flags.
        int lastFlags = mCurrentFlags;
        mCurrentFlags = 0;
        onUpdateFlags();
        final int currFlags = mCurrentFlags;

        // XOR leaves exactly the bits that flipped. For example, going from playing to buffering
        // marks both bits, and only expressions using them are re-evaluated. On the first refresh
        // FLAG_INITIALIZED flips, so the diff becomes -1 and everything is reapplied.
        int changed = currFlags ^ lastFlags;
        if ((changed & FLAG_INITIALIZED) != 0) {
            changed = -1;
        }

        if (changed != 0) {
            for (Map.Entry<View, TagProperties> entry : mTagProperties.entrySet()) {
                View view = entry.getKey();
                TagProperties p = entry.getValue();
                p.setFlags(view, currFlags, changed);
            }
        }

        // update playback state
        final SeekState ss = mSeekState;
        // The seek state takes its playback, completed and live fields from the flags just
        // computed, and updateSeekState reads them.
        ss.playback = getFlags(FLAG_IN_PLAYBACK_STATE);
        ss.completed = getFlags(FLAG_IS_COMPLETED);
        ss.live = getFlags(FLAG_IS_LIVE);

        // update content
        updateSeekState(getCurrentPosition());
    }

    // ==============================================================
    // >>> Controls Events
    // ==============================================================

    /**
     * Set up all control bars.
     */
    public void addControlBar(ControlBar controlBar) {
        // A new bar is brought to the current shown state at once, passing true as the animate
        // argument to hide or show.
        if (controlBar != null) {
            mControlBars.add(controlBar);

            if (!mShowingControlBar) {
                controlBar.hide(true);
            } else {
                controlBar.show(true);
            }
        }
    }

    /**
     * Removal does not hide the bar; it only stops the controller from showing or hiding it.
     */
    public void removeControlBar(ControlBar controlBar) {
        if (controlBar != null) {
            mControlBars.remove(controlBar);
        }
    }

    /**
     * Returns the internal list itself, so changes by callers alter which bars the controller
     * manages.
     */
    public List<ControlBar> getControlBars() {
        return mControlBars;
    }

    /**
     * Set whether to keep control bars being show.
     */
    public void setKeepControlBar(boolean modal) {
        // Unlike setHideControlBarLater, this always recomputes, even when modal has not changed.
        mRequestedKeepControlBar = modal;
        // The bars stay shown if the caller asked for it, a selector is open, or the
        // media-connection option is on while a connection is enabled; the requested value is
        // stored separately so the selector and option changes can recompute without losing it.
        mComputedKeepControlBar = (modal || mSelecting
                || (mKeepControlBarsWhenMediaConnectionEnabled && getFlags(FLAG_IS_CONNECTION_ENABLED)));
        // While kept, the bars are shown with hideLater false, which cancels any pending hide.
        // When the keep ends with the bars up, a hide is scheduled rather than done at once.
        if (mComputedKeepControlBar) {
            showControlBar(false, true);
        } else if (mShowingControlBar) {
            setHideControlBarLater(true);
        }
    }

    /**
     * Public entry point: shows with animation and arms the auto-hide timer.
     */
    public void showControlBar() {
        showControlBar(true, true);
    }

    /**
     * The timer is set before the early return, so a call while already showing still restarts or
     * cancels the hide. If no bar reports isShowable, nothing is shown and mShowingControlBar
     * stays false.
     */
    protected void showControlBar(boolean hideLater, boolean animate) {
        setHideControlBarLater(hideLater);

        if (mShowingControlBar || isAdStitchingPlaying()) {
            return;
        }

        boolean requested = false;
        for (ControlBar controlBar : mControlBars) {
            if (controlBar.isShowable()) {
                requested = true;
                break;
            }
        }

        if (requested) {
            mShowingControlBar = true;

            for (ControlBar controlBar : mControlBars) {
                controlBar.show(animate);
            }
        }
    }

    /**
     * Used directly by MSG_HIDE_CONTROL_BAR when the delay expires.
     */
    public void hideControlBar() {
        hideControlBar(true);
    }

    /**
     * Clears the timer flag first. Nothing is hidden while the computed keep is true, and the
     * timer is not re-armed afterwards, so setKeepControlBar must schedule the hide once the keep
     * ends.
     */
    protected void hideControlBar(boolean animate) {
        setHideControlBarLater(false);

        if (mShowingControlBar && !mComputedKeepControlBar) {
            mShowingControlBar = false;

            for (ControlBar controlBar : mControlBars) {
                controlBar.hide(animate);
            }
        }
    }


    /**
     * Returns true only when no direct child is VISIBLE, including when there are no children;
     * grandchildren are not checked.
     */
    protected boolean canHideController() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i ++ ) {
            View childView = getChildAt(i);
            if (childView.getVisibility() == View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Acts only when the boolean changes, so a second true does not extend the delay. The touch
     * handler resets it to false on press, which lets the release arm a fresh delay. Each change
     * removes any queued hide before scheduling a new one.
     */
    protected void setHideControlBarLater(boolean hideLater) {
        if (mHideControlBarLater != hideLater) {
            mHideControlBarLater = hideLater;

            Handler h = mHandler;
            h.removeMessages(MSG_HIDE_CONTROL_BAR);

            if (hideLater) {
                int delay = mHideControlBarsDelay;
                if (delay > 0) {
                    Message msg = h.obtainMessage(MSG_HIDE_CONTROL_BAR);
                    h.sendMessageDelayed(msg, delay);
                }
            }
        }
    }

    /**
     * The observer gets the current state before it is added, so it shows correct values without
     * waiting for the next update.
     */
    public void addSeekStateObserver(SeekStateObserver observer) {
        if (observer != null) {
            observer.onStateChanged(mSeekState);
            mSeekStateObservers.add(observer);
        }
    }

    public void removeSeekStateObserver(SeekStateObserver observer) {
        if (observer != null) {
            mSeekStateObservers.remove(observer);
        }
    }

    /**
     * Each provider gets the one shared listener, and removal sets the provider's listener to
     * null.
     */
    public void addSeekStateProvider(SeekStateProvider provider) {
        if (provider != null) {
            provider.setOnSeekStateChangeListener(mOnSeekStateChangeListener);
        }
    }

    public void removeSeekStateProvider(SeekStateProvider provider) {
        if (provider != null) {
            provider.setOnSeekStateChangeListener(null);
        }
    }

    /**
     * Observers are notified in registration order with the same shared object.
     */
    public void notifySeekStateChanged() {
        SeekState ss = mSeekState;
        for (SeekStateObserver observer : mSeekStateObservers) {
            observer.onStateChanged(ss);
        }
    }

    /**
     * Two sets of values are kept: the media* fields follow actual playback, and the plain fields
     * follow the drag preview while dragging and playback otherwise. Outside playback only the
     * strings are reset, and the numbers keep their last values.
     */
    private void updateSeekState(long position) {
        MediaTimeFormat tf = getTimeFormat();
        SeekState ss = mSeekState;

        if (!ss.playback) {
            // Duration, position and media position all show the format's placeholder outside
            // playback.
            ss.durationString = ss.positionString = ss.mediaPositionString = tf.formatNone();
            notifySeekStateChanged();

        } else {
            Pair<Long, Long> range = getSeekRange();
            boolean live = ss.live;

            // A null seek range counts as 0..0, which falls into the no-duration branch below.
            long beginTime = (range != null ? range.first : 0);
            ss.beginTime = beginTime;

            long endTime = (range != null ? range.second : 0);
            ss.endTime = endTime;

            long duration = endTime - beginTime;
            ss.duration = duration;

            // A positive duration marks the state available and fills percent and offsets.
            if (duration > 0) {
                ss.available = true;

                // String result
                ss.durationString = tf.formatDuration(duration, live);

                long mediaPosition;
                long mediaOffset;
                float mediaPercent;
                // For on-demand media the offset counts from the range start. For example, with
                // range 0..600000 and position 150000, the offset is 150000 and the percent 0.25.
                // For live media it counts back from the edge. With range 1000000..1600000 and
                // position 1450000, the offset is -150000 and the percent is 1 - 0.25 = 0.75.
                if (!ss.completed) {
                    mediaPosition = position;
                    if (live) {
                        mediaOffset = (mediaPosition - endTime);
                        mediaPercent = 1.0f + ((float) mediaOffset / duration);
                    } else {
                        mediaOffset = (mediaPosition - beginTime);
                        mediaPercent = (float) mediaOffset / duration;
                    }

                } else {
                    // Once completed, the position is pinned to the end and the percent is 1. The
                    // live offset is 0, because that offset is measured from the edge.
                    mediaPosition = endTime;
                    mediaOffset = live ? 0 : duration;
                    mediaPercent = 1.0f;
                }

                // String result
                CharSequence mediaPositionString = tf.formatPosition(mediaOffset, live);

                // update cache
                ss.mediaPosition = mediaPosition;
                // Reusing the position parameter gives the non-dragging path the clamped media
                // position when it stores ss.position below.
                position = mediaPosition;
                ss.mediaOffset = mediaOffset;
                ss.mediaPositionString = mediaPositionString;
                CharSequence positionString = mediaPositionString;

                // process the dragging state
                if (ss.dragging) {
                    // The drag percent decides the displayed position instead of playback, and
                    // ss.percent is left as the dragger set it. For example, with a live duration
                    // of 600000 and percent 0.75, the offset is 450000, the displayed offset is
                    // -150000 and the position is begin + 450000.
                    float percent = ss.percent;
                    long offset = (long) (duration * percent);

                    // update offset
                    mediaOffset = live ? offset - duration : offset;

                    // update mediaPosition
                    position = beginTime + offset;

                    // update String result
                    positionString = tf.formatPosition(mediaOffset, live);
                } else {
                    // update percent
                    ss.percent = mediaPercent;
                }

                // finally, update cache
                ss.position = position;
                ss.offset = mediaOffset;
                ss.positionString = positionString;

                notifySeekStateChanged();

            } else {
                // Position
                long mediaPosition = position;
                // With no usable range, the offset is taken from the range start, and both
                // percents are forced to 1 so bars show full.
                long mediaOffset = mediaPosition - beginTime;

                // Cache
                ss.available = false;
                ss.mediaPosition = mediaPosition;
                ss.position = position;
                ss.mediaOffset = mediaOffset;
                ss.offset = mediaOffset;
                ss.mediaPercent = 1.0f;
                ss.percent = 1.0f;

                // Immediately update result.
                ss.durationString = tf.formatDuration(duration, live);
                // The position strings use the placeholder while the duration is still formatted
                // from its zero or negative value.
                CharSequence mediaPositionString = tf.formatNone();
                ss.mediaPositionString = mediaPositionString;
                ss.positionString = mediaPositionString;

                notifySeekStateChanged();
            }
        }
    }

    /**
     * Only updates the preview; no seek happens until finishSeekGroupDragging. draggedFrom lets
     * observers tell which provider is dragging, and it is null for forward/rewind clicks.
     */
    public void trackSeekGroupDragging(SeekStateProvider provider, float percent) {
        SeekState ss = mSeekState;
        ss.percent = percent;
        ss.dragging = true;
        ss.draggedFrom = provider;
        updateSeekState(getCurrentPosition());
    }

    /**
     * Drag fields are cleared before the range check, so a null range still ends the drag but
     * skips both the seek and the state update.
     */
    public void finishSeekGroupDragging(float percent) {
        SeekState ss = mSeekState;
        ss.percent = percent;
        ss.dragging = false;
        ss.draggedFrom = null;

        Pair<Long, Long> range = getSeekRange();
        if (range != null) {
            long beginTime = range.first;
            long endTime = range.second;
            long duration = endTime - beginTime;
            if (duration > 0) {
                // Maps the percent back onto the range. For example, percent 0.5 over 10000..70000
                // seeks to 40000.
                seekTo((long) (duration * percent) + beginTime);
            }

            updateSeekState(getCurrentPosition());
        }
    }

    // ==============================================================
    // >>> Selectors
    // ==============================================================
    public void addSelector(Selector selector) {
        // Every selector gets the open/close listener, and each track-type interface it implements
        // gets its matching track listener.
        if (selector != null) {
            selector.setOnSelectorChangeListener(mOnSelectorChangeListener);

            if (selector instanceof BitrateSelector) {
                ((BitrateSelector)selector).setOnTrackChangeListener(mOnBitrateChangeListener);
            }
            if (selector instanceof TextTracksSelector) {
                ((TextTracksSelector)selector).setOnTrackChangeListener(mOnTextTrackChangeListener);
            }
            if (selector instanceof AudioTrackSelector) {
                ((AudioTrackSelector)selector).setOnTrackChangeListener(mOnAudioTrackChangeListener);
            }

            mSelectors.add(selector);
        }
    }

    /**
     * Detaches every listener addSelector attached, so a removed selector can no longer change
     * tracks.
     */
    public void removeSelector(Selector selector) {
        if (selector != null) {
            selector.setOnSelectorChangeListener(null);

            if (selector instanceof BitrateSelector) {
                ((BitrateSelector)selector).setOnTrackChangeListener(null);
            }
            if (selector instanceof TextTracksSelector) {
                ((TextTracksSelector)selector).setOnTrackChangeListener(null);
            }
            if (selector instanceof AudioTrackSelector) {
                ((AudioTrackSelector)selector).setOnTrackChangeListener(null);
            }

            mSelectors.remove(selector);
        }
    }

    /**
     * Sends the event to the start or end view by which half of the controller's width it falls
     * in. In the right half the passed event is shifted in place into the end view's coordinates.
     * For example, with width 1000, x 700 and the end view's left at 500, x becomes 200.
     */
    public void setProgressControlEnabled(MotionEvent event) {
        float factor = event.getX() / getWidth();
        if (factor < 0.5f) {
            mProgressControlViewLeft.setToClickingDrawable();
        } else {
            event.setLocation(event.getX() - mProgressControlViewRight.getLeft(), event.getY());

            mProgressControlViewRight.setToClickingDrawable();
        }
    }

    /**
     * Uses the same half split and in-place shift as setProgressControlEnabled, continuing the
     * click on the chosen view.
     */
    public void setProgress(MotionEvent event) {
        float factor = event.getX() / getWidth();
        if (factor < 0.5f) {
            mProgressControlViewLeft.onContinueClicking(event);
        } else {
            event.setLocation(event.getX() - mProgressControlViewRight.getLeft(), event.getY());
            mProgressControlViewRight.onContinueClicking(event);
        }
    }

    // ==============================================================
    // >>> Actions
    // ==============================================================
    public void togglePauseResume() {
        // Branches on isPlaying() at the moment of the call, so a buffering or paused player
        // resumes.
        if (isPlaying()) {
            pauseMedia();
        } else {
            resumeMedia();
        }
    }

    /**
     * Flips the current full-screen state.
     */
    public void toggleFullscreen() {
        setFullScreen(!isFullScreen());
    }

    @Override
    public void toggleAspectRatio() {
        // Adds nothing to the base behaviour.
        super.toggleAspectRatio();
    }

    /**
     * Consumes the back action only in full screen, leaving it; otherwise it returns false so the
     * caller handles it.
     */
    public boolean back() {
        boolean handled = isFullScreen();
        if (handled) {
            setFullScreen(false);
        }
        return handled;
    }

    /**
     * A listener returning true takes over the retry. Otherwise, or with no listener, the media is
     * resumed.
     */
    public void retry() {
        OnRetryListener listener = mOnRetryListener;
        if (listener == null || !listener.onRetry(this)) {
            resumeMedia();
        }
    }

    /**
     * Sends the offset negated; forward sends it unchanged.
     */
    public void rewind() {
        mFRMultiClickDetector.onClick(-mFastForwardRewindOffset);
    }

    public void forward() {
        mFRMultiClickDetector.onClick(mFastForwardRewindOffset);
    }

    /**
     * Opens the settings layout found in onFinishInflate.
     */
    public void onClickSettingMore() {
        mCommonSettingsLayout.show();
    }

    // ==============================================================
    // >>> Binding operations
    // ==============================================================
    protected final void bindOnClickListener(View view) {
        // Null views are ignored.
        if (view != null) {
            view.setOnClickListener(mOnClickListener);
        }
    }

    /**
     * Returns null for views without an id or when no tag array is loaded.
     */
    protected final String getBuiltInTag(int viewId) {
        SparseArray<String> tags = mBuiltInTags;
        return (viewId == View.NO_ID || tags == null) ? null : tags.get(viewId);
    }

    /**
     * The outside listener, called after the internal scanner for every add and remove.
     */
    private ViewGroup.OnHierarchyChangeListener mOnHierarchyChangeListener_Stub;

    /**
     * Stores the listener instead of replacing the internal one, which must keep running to
     * register and unregister children.
     */
    @Override
    public void setOnHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener listener) {
        mOnHierarchyChangeListener_Stub = listener;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    private CommonTextsEditor mTextsEditor;

    /**
     * Creates the editor once through the factory method and switches it into editing on each
     * call. Typical use is editTexts().setTitleText(t).commit().
     */
    public CommonTextsEditor editTexts() {
        CommonTextsEditor editor = mTextsEditor;
        if (editor == null) {
            editor = createTextsEditor();
            mTextsEditor = editor;
        }
        return editor.edit();
    }

    /**
     * Subclasses can return a subclass with more setters; it is called once, on first use.
     */
    protected CommonTextsEditor createTextsEditor() {
        return new CommonTextsEditor();
    }

    /**
     * Keys are trimmed, and null or empty keys are ignored. A view is filled right away only if an
     * editor exists and already holds text for the key; otherwise it waits for the next commit
     * that changes that key.
     */
    protected void bindText(View view, String key) {
        if (key != null) {
            key = key.trim();
            if (key.length() != 0) {
                Map<String, Set<View>> texts = mTexts;
                Set<View> views = texts.get(key);
                if (views == null) {
                    views = new HashSet<View>();
                    texts.put(key, views);
                }
                views.add(view);

                CommonTextsEditor editor = mTextsEditor;
                if (editor != null) {
                    CharSequence t = editor.getText(key);
                    if (t != null) {
                        VideoControllerUtil.setText(view, t);
                    }
                }
            }
        }
    }

    /**
     * Removes the view from every key's set. The emptied key is dropped after the loop because
     * changing the map while iterating its entry set would throw ConcurrentModificationException.
     */
    protected void unbindText(View view) {
        if (view != null) {
            String removable = null;
            Map<String, Set<View>> textsMap = mTexts;
            for (Map.Entry<String, Set<View>> entry: textsMap.entrySet()) {
                Set<View> viewsList = entry.getValue();
                if (viewsList.remove(view) && viewsList.isEmpty()) {
                    removable = entry.getKey();
                }
            }

            if (removable != null) {
                textsMap.remove(removable);
            }
        }
    }

    /**
     * An inner class rather than a static one, so commit can reach the controller's mTexts.
     */
    public class CommonTextsEditor {
        /**
         * Key strings that text tags bind to; only title and error have dedicated setters here,
         * and the rest go through setText.
         */
        static final String KEY_TITLE_TEXT = "${titleText}";
        static final String KEY_DESCRIPTION_TEXT = "${descriptionText}";
        static final String KEY_MESSAGE_TEXT = "${messageText}";
        static final String KEY_LOADING_TEXT = "${loadingText}";
        static final String KEY_ERROR_TEXT = "${errorText}";
        static final String KEY_CONNECTION_TEXT = "${connectionText}";

        /**
         * Stored in place of null, so a null text clears bound views instead of leaving old text.
         */
        private static final String NONE = "";

        /**
         * Holds the latest text per key; mChanges lists keys that commit must push to views.
         */
        private final Map<String, CharSequence> mMap = new HashMap<String, CharSequence>();
        private final Set<String> mChanges = new HashSet<String>();
        private boolean mEditing;

        /**
         * Constructed only through createTextsEditor, outside editing until edit() is called.
         */
        protected CommonTextsEditor() {
            mEditing = false;
        }

        /**
         * Returns the same instance for chaining; setText throws until this has been called.
         */
        public CommonTextsEditor edit() {
            mEditing = true;
            return this;
        }

        /**
         * Ends editing, then pushes only changed keys to their bound views and clears the change
         * set. Views bound later get their text through bindText.
         */
        public void commit() {
            mEditing = false;

            Set<String> changes = mChanges;
            if (!changes.isEmpty()) {
                Map<String, CharSequence> texts = mMap;
                Map<String, Set<View>> controllerTexts = CommonVideoController.this.mTexts;
                for (String key : changes) {
                    CharSequence text = texts.get(key);
                    if (text != null) {
                        Set<View> viewsList = controllerTexts.get(key);
                        if (viewsList != null) {
                            for (View view : viewsList) {
                                VideoControllerUtil.setText(view, text);
                            }
                        }
                    }
                }
                changes.clear();
            }
        }

        /**
         * Keys are trimmed, and null or blank keys are silently ignored.
         */
        public CommonTextsEditor setText(String key, CharSequence text) {
            if (!mEditing) {
                throw new IllegalStateException("Please call edit() first.");
            }

            if (key != null) {
                key = key.trim();
                if (key.length() != 0) {
                    if (text == null) {
                        text = NONE;
                    }
                    // A change is detected by reference: putting the same instance again is not
                    // marked, but an equal yet distinct string is.
                    CharSequence raw = mMap.put(key, text);
                    if (raw != text) {
                        mChanges.add(key);
                    }
                }
            }

            return this;
        }

        /**
         * Works outside editing, so bindText can read it at any time.
         */
        public CharSequence getText(String key) {
            return mMap.get(key);
        }

        public CommonTextsEditor setTitleText(CharSequence text) {
            return setText(KEY_TITLE_TEXT, text);
        }

        public CommonTextsEditor setErrorText(CharSequence text) {
            return setText(KEY_ERROR_TEXT, text);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    // ==============================================================
    // >>> Flags
    // ==============================================================
    private int mCurrentFlags;

    /**
     * Sets or clears every bit of the mask in mCurrentFlags, the bit set rebuilt on each refresh.
     */
    protected void setFlags(int flags, boolean value) {
        int current = mCurrentFlags;
        mCurrentFlags = value ? (current | flags) : (current & ~flags);
    }

    /**
     * True when any bit of the mask is set, so a multi-bit mask tests for "any of", not "all of".
     */
    protected boolean getFlags(int flags) {
        return (mCurrentFlags & flags) != 0;
    }

    protected void onUpdateFlags() {
        // Player status
        final int playerState = getControllerState();
        // Each of idle, error and playback is an equality test on the same state value, so at most
        // one of them is set per refresh.
        boolean inIdle = playerState == 1;
        boolean inError = playerState == 4;
        boolean inPlayback = playerState == 8;

        // Playback state
        boolean playing = isPlaying();
        boolean buffering = isBuffering();
        boolean completed = isCompleted();
        boolean live = isLive();
        boolean mbr = isMultiVideoTrack();
        boolean cc = hasClosedCaption();
        boolean multiAudio = isMultiAudioTrack();

        // Screen state
        boolean fullscreen = isFullScreen();
        boolean supportFullscreenControls = mSupportFullscreenControls;
        boolean landscape = isLandscape();
        boolean expanded = (fullscreen && landscape);

        // Connection
        boolean connEnabled = false;

        // connEnabled above is fixed to false, so FLAG_IS_CONNECTION_ENABLED stays clear in this
        // class and the connection keep in setKeepControlBar never triggers here.
        boolean inAdPlayingState = isAdStitchingPlaying();

        boolean miniWidth = isMiniWidth();

        // FLAG_TRUE is always set and FLAG_FALSE always clear, giving tag expressions fixed
        // conditions. FLAG_INITIALIZED is set on every pass.
        setFlags(FLAG_INITIALIZED, true);
        setFlags(FLAG_TRUE, true);
        setFlags(FLAG_FALSE, false);
        setFlags(FLAG_IN_DEBUG_MODE, false);
        setFlags(FLAG_IN_IDLE_STATE, inIdle);
        setFlags(FLAG_IN_ERROR_STATE, inError);
        setFlags(FLAG_IN_PLAYBACK_STATE, inPlayback);
        setFlags(FLAG_IS_PLAYING, playing);
        setFlags(FLAG_IS_BUFFERING, buffering);
        setFlags(FLAG_IS_COMPLETED, completed);
        setFlags(FLAG_IS_LIVE, live);
        setFlags(FLAG_IS_MBR, mbr);
        setFlags(FLAG_IS_CC_DETECTED, cc);
        setFlags(FLAG_IS_MULTI_AUDIO, multiAudio);
        setFlags(FLAG_IS_FULLSCREEN, fullscreen);
        setFlags(FLAG_IS_SUPPORT_FULLSCREEN_CONTROLS, supportFullscreenControls);
        setFlags(FLAG_IS_LANDSCAPE, landscape);
        setFlags(FLAG_IS_EXPANDED, expanded);
        setFlags(FLAG_IS_CONNECTION_ENABLED, connEnabled);
        setFlags(FLAG_IN_AD_PLAYING_STATE, inAdPlayingState);
        setFlags(FLAG_IN_MINI_WIDTH_DP, miniWidth);
        setFlags(FLAG_IS_ASPECT_RATIO_FILL, isAspectRatioFill());
        setFlags(FLAG_IS_16_9_SCREEN, !mNoStandardScreen);
    }

    private boolean isMiniWidth() {
        // Re-measures while unmeasured. If no video view is bound or it has zero width, the value
        // stays 0 and the next call tries again.
        if (mPlayerWidthDp == 0) {
            resetMiniWidthDp();
        }


        // True when the player is at least as wide as the threshold. For example, 411 dp against
        // 400 returns true.
        return mPlayerWidthDp >= mMiniWidthDp;
    }

    // ==============================================================
    // >>> Function Bindings
    // ==============================================================
    private TagProperties getTagProperties(View view) {
        // Creates and stores an empty entry on first access, so callers always get a non-null
        // object.
        TagProperties p = mTagProperties.get(view);
        if (p == null) {
            p = new TagProperties();
            mTagProperties.put(view, p);
        }

        return p;
    }

    /**
     * Called when a view leaves the hierarchy, dropping it before the weak map would.
     */
    private void removeTagProperties(View view) {
        mTagProperties.remove(view);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    public void setOnRetryListener(OnRetryListener listener) {
        // Pass null to restore the default of resuming media on retry.
        mOnRetryListener = listener;
    }

    /**
     * Return true to handle the retry yourself; false lets retry() resume the media.
     */
    public static interface OnRetryListener {
        boolean onRetry(CommonVideoController controller);
    }
    //////////////////////////////////////////////////////////////////////////////////////////////
    public static CommonVideoController find(Activity activity) {
        // Searches the activity's decor view; a null activity yields null.
        CommonVideoController playerController = null;
        if (activity != null) {
            View decorView = activity.getWindow().getDecorView();
            playerController = find(decorView);
        }

        return playerController;
    }

    /**
     * Depth-first search in child order that returns the first controller found, checking the root
     * itself first; controllers nested inside a found one are not searched.
     */
    public static CommonVideoController find(View root) {
        if (root != null) {
            if (root instanceof CommonVideoController) {
                return (CommonVideoController)root;
            } else if (root instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup)root;
                int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; i ++) {
                    View child = parent.getChildAt(i);
                    CommonVideoController controller = find(child);
                    if (controller != null) {
                        return controller;
                    }
                }
            }
        }

        return null;
    }

}

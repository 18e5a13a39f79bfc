/*
 * Drives a TV channel screen made of a channel list, a video panel and a day-by-day programme
 * guide. checkStatus reads the channel data from the activity's shared data, and resetTitleScroll
 * turns it into a ChannelListAdapter. Selecting a new channel in onSelectView starts a
 * DefaultVideoTask, which fetches the stream path and opens the player. It also starts a
 * ChannelGuideTask, which groups the guide by day for the calendar and fills the programme rows.
 * Clicking a playable programme plays a time-shift URL through the same video task. The mCurr*
 * fields hold the current selection, and onPlayPrepared and onPlayReleased turn a snapshot of them
 * into a statistics request.
 */
package com.garlavo.android.kylintv.holder.tabbed.channel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlavo.android.common.connection.HttpDataService;
import com.garlavo.android.common.exception.ConnectionException;
import com.garlavo.android.common.exception.NotFoundException;
import com.garlavo.android.common.exception.ParserException;
import com.garlavo.android.common.parser.CommonParser;
import com.garlavo.android.common.task.TaskError;
import com.garlavo.android.common.util.StringUtil;
import com.garlavo.android.framework.image.LazyImageFetcher;
import com.garlavo.android.kylintv.activity.BaseTabbedActivity;
import com.garlavo.android.kylintv.activity.TVChannelActivity;
import com.garlavo.android.kylintv.activity.components.GlobalData;
import com.garlavo.android.kylintv.activity.components.TVMainActivity;
import com.garlavo.android.kylintv.bean.Channel;
import com.garlavo.android.kylintv.bean.ChannelAll;
import com.garlavo.android.kylintv.bean.ChannelEPG;
import com.garlavo.android.kylintv.bean.ChannelGuide;
import com.garlavo.android.kylintv.bean.ChannelProgram;
import com.garlavo.android.kylintv.bean.CustomData;
import com.garlavo.android.kylintv.fragment.VideoInnerFragment;
import com.garlavo.android.kylintv.holder.BaseTabbedHolder;
import com.garlavo.android.kylintv.util.Analytics;
import com.garlavo.android.kylintv.util.FocusManager;
import com.garlavo.android.kylintv.util.SettingsUtil;
import com.garlavo.android.kylintv.widget.KylinTvCalendar;
import com.garlavo.android.kylintv.widget.KylinTvReceiver;
import com.garlavo.android.kylintv.widget.KylinTvVerticalScrollView;
import com.garlavo.android.kylintv.widget.adapter.KylinTvHScrollViewAdapter;
import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.media.core.MediaRequest;

import java.io.Serializable;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Listens for subscribed-only setting changes through KylinTvReceiver. Between onStart and onStop
 * it is registered with the parent TVMainActivity, which can then call back into it, for example
 * through onPlayPrepared and onPlayReleased.
 */
public class TVChannelsHolder extends BaseTabbedHolder implements KylinTvReceiver.SubscribedOnlyEventsListener, Serializable{

    /**
     * Wall-clock times of the current play, set by onPlayPrepared and onPlayReleased. The log is
     * sent only when both are positive and the end is after the start. A successful send resets
     * both to 0.
     */
    private long vodEndTime;
    private long vodStartTime;
    /**
     * Built on the UI thread in tvdstatlog and read by TvdstatlogTask in doInBackground.
     */
    private String logUrl;
    /**
     * These four fields are a snapshot of the mCurr* selection taken when playback is prepared.
     * The log then reports what was actually playing, even if the selection moves on before the
     * player is released.
     */
    private String mPlayType;
    private String mPid;
    private String mEid;
    private String mAlias;
    private boolean mChannelGeo;
    /**
     * Sent to ChannelHandler with the row position in arg1 once a channel row has held focus for
     * SELECT_CHANNEL_DELAY (3000 ms). It is removed when the row loses focus, when a selection is
     * made, and in onDestroy.
     */
    private static final int MSG_SELECT_CHANNEL = 1;
    private static final long SELECT_CHANNEL_DELAY = 3000;

    /**
     * Page id passed to startActivity whenever an action needs a signed-in account.
     */
    private static final String SIGN_IN_PAGE_ID = "SignInPage";
    /**
     * View id given to focused channel rows as their next-focus-up target. It stays -1 until
     * setCurrentTabId is called.
     */
    private int mCurrentTabId;

    /**
     * Programme rows use COLOR_PROGRAM_ENABLED when the row can be played and COLOR_GRAY
     * otherwise.
     */
    private static final int COLOR_GRAY = 0xff999999;
    private static final int COLOR_PROGRAM_DISABLED = 0xff888888;
    private static final int COLOR_PROGRAM_ENABLED = 0xffffffff;

    /**
     * Period passed to ChannelGuideTask.refresh for signed-in users: 10 * 60 * 1000 = 600000 ms,
     * which is ten minutes.
     */
    private long refreshFrequency = 10 * 60 * 1000;

    /** For zapping the channels by keyboard */
    public static final int KEYCODE_CHANNEL_NEXT = 0xa6;
    public static final int KEYCODE_CHANNEL_PREV = 0xa7;
    /**
     * Time of the latest zap in channelUpKeyEvent. The delayed hide of the number panel compares
     * against it, so in a burst of presses only the last one, 1500 ms later, hides the panel.
     */
    private long timeInterval;


    private View mLoading_Page;
    private View mRefresh_Page;
    private View mContent_Page;
    public LinearLayout mProgramsList;
    private View mLoading_ProgramsList;

    private TextView mChannelName;
    private TextView mVideoPromo;
    private TextView mFullTip;
    private TextView mError_ProgramText;
    private ScrollView mScroll_ProgramsList;
    private KylinTvCalendar mCalendarView;
    private Toast mToast;

    public View mVideoFocusFrame;
    private View mVideoBlockTLPanel;
    private View mVideoBlockBRPanel;
    private View mVideoBgPanel;
    private View mProgramsListPanel;

    private KylinTvVerticalScrollView mTitleScroll;
    public LinearLayout videoFragmentPanel;

    /**
     * Only one guide task is live at a time: onSelectView destroys the old one before creating the
     * next. The video task is created once and reused through reset.
     */
    private ChannelGuideTask mChannelGuideTask;
    public DefaultVideoTask mDefaultVideoTask;
    /**
     * Programmes of the calendar day currently shown, set by refreshProgramList.
     */
    public ArrayList<ChannelProgram> programs;
    private CustomData.Account mAccount;

    /**
     * Current selection. mCurrAlias and mCurrRank come from the chosen channel. mCurrPid and
     * mCurrEid come from a three-part programme id. mCurrPlayType is "live" or "timeshift".
     */
    private String mCurrAlias;
    public String mCurrPid;
    public String mCurrEid;
    private String mCurrPlayType;
    private int mCurrRank;

    /**
     * Programme row last clicked for play. Clicking the same row again goes full screen instead of
     * reopening the stream. It is reset to null whenever the list is rebuilt or the channel
     * changes.
     */
    public View mLastPlayedView;
    /**
     * Channel row that carries the selected state, so the next selection can clear it.
     */
    private View mLastSelectedView;
    /**
     * Derived in checkStatus from the last channel's rank. mMaxRank is the first power of ten
     * above it and mMaxDigit its digit count, so rank 123 gives 1000 and 3.
     */
    private int mMaxRank;
    private int mMaxDigit;
    private String mImageBase;
    /**
     * mChannels_Subscribed_All holds every channel from the shared data. mChannels_Subscribed_Only
     * is a lazily built array of only the channels with access. checkStatus sets the second to
     * null so it is rebuilt from new data.
     */
    private Channel[] mChannels_Subscribed_All;
    private Channel[] mChannels_Subscribed_Only;
    private ChannelHandler mChannelHandler;
    private KylinTvReceiver mKylinTvReceiver;
    private Handler mHandler;

    /**
     * Programme chosen for time-shift play, or null for live. DefaultVideoTask opens it once the
     * stream path is known.
     */
    public ChannelProgram mCurrProgram;

    private final FocusManager focusManager = new FocusManager();


    public void setCurrentTabId(int currentTabId) {
        this.mCurrentTabId = currentTabId;
    }

    public int getCurrRank() {
        return mCurrRank;
    }

    /**
     * Ranks of the current adapter's channels, in list order. This needs mChannelListAdapter to be
     * set, which channelUpKeyEvent checks before calling.
     */
    public int[] getChannelData() {
        ChannelListAdapter adapter = mChannelListAdapter;
        return adapter.getData();
    }

    public ChannelListAdapter mChannelListAdapter;


    @Override
    public void onCreate() {
        super.onCreate();
        // Starts at -1 until the tabbed activity supplies the tab's view id through
        // setCurrentTabId.
        mCurrentTabId = -1;
        try {
            // The receiver is kept in a field so onDestroy can unregister the same instance.
            KylinTvReceiver.register(getContext(), mKylinTvReceiver = new KylinTvReceiver(this));
        } catch (AlreadyDestroyedException e) {
        }
        // Created before checkStatus, so the handler already exists when the channel list is built
        // and its rows start posting delayed select messages.
        mChannelHandler = new ChannelHandler();
        try {
            // The account object is read once here. Every later sign-in check in this holder asks
            // this same object.
            mAccount = ((CustomData) getContext().getCustomData()).account;
            initComponents();
            checkStatus();
        } catch (AlreadyDestroyedException e) {
        }
        // Used only for the delayed hide of the zap number panel.
        mHandler = new Handler();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Makes this holder reachable from the parent TVMainActivity while started. Any exception,
        // such as a parent of another type, is swallowed by setChannelsHolder.
        setChannelsHolder(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the parent's reference so callbacks stop reaching a stopped holder.
        setChannelsHolder(null);
    }

    @Override
    public void onDestroy() {
        try {
            KylinTvReceiver.unregister(getContext(), mKylinTvReceiver);
        } catch (AlreadyDestroyedException e) {
        }
        // Closes the analytics play opened for the channel the video task last set up.
        if (mDefaultVideoTask != null)
            Analytics.endPlayChannel(mAccount, mDefaultVideoTask.mChannelName, mDefaultVideoTask.mChannelId);
        if (mChannelHandler != null) {
            // Drops any pending delayed channel selection so it cannot run after the holder is
            // destroyed.
            mChannelHandler.removeMessages(MSG_SELECT_CHANNEL);
        }
        super.onDestroy();
    }

    @Override
    public boolean interceptBackEvent() {
        // Back and media keys are never consumed by this tab.
        return false;
    }

    @Override
    public boolean interceptMediaKey(int keyCode) {
        return false;
    }

    @Override
    public String getTitle(Context context) {
        return context.getApplicationContext().getResources().getString(R.string.TAB_TITLE_CHANNELS);
    }

    @Override
    public int getLayout() {
        return R.layout.holder_channels_tv;
    }

    @Override
    public void handleMessage(int what) {
        // What 0 asks for is a checkStatus rerun, so the loading, error or content page follows
        // the latest status in the shared data. Any other value is ignored.
        switch (what) {
            case 0:
                try {
                    checkStatus();
                } catch (AlreadyDestroyedException e) {

                }
                break;
        }
    }

    @Override
    public void onSubscribedOnlyChanged() {
        try {
            // Rebuilds the channel list right away so a change to the subscribed-only setting
            // takes effect.
            resetTitleScroll();
        } catch (AlreadyDestroyedException e) {

        }
    }

    @SuppressLint("RestrictedApi")
    public void channelUpKeyEvent(final int keyEvent, final TextView numberPanel, VideoInnerFragment videoInnerFragment) {
        try {
            // Zapping only happens in full-screen live play. Any exception thrown in the handler
            // is swallowed.
            if (mChannelListAdapter != null && videoInnerFragment.getTelevisionCommonVideoView().isFullScreen() && videoInnerFragment.getTelevisionCommonVideoView().isLive()) {
                // Each press stamps the time, which the delayed hide below compares against.
                timeInterval = new Date().getTime();
                int newRank = -1;
                int data[] = getChannelData();
                if (keyEvent == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // In this branch data[0] is below mCurrRank, so i = 0 never matches and data[i
                    // - 1] stays in range. The first rank at or above the current one selects its
                    // predecessor.
                    if (mCurrRank > data[0]) {
                        for (int i = 0; i < data.length; i++) {
                            if (mCurrRank > data[0] && data[i] >= mCurrRank) {
                                newRank = data[i - 1];
                                break;
                            }
                        }
                    } else {
                        // At or below the first rank, LEFT wraps to the last rank.
                        newRank = data[data.length - 1];
                    }

                } else if (keyEvent == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // RIGHT takes the first rank strictly greater than the current one, or wraps
                    // to data[0] from the last rank.
                    if (mCurrRank < data[data.length - 1]) {
                        for (int i = 0; i < data.length; i++) {
                            if (data[i] > mCurrRank) {
                                newRank = data[i];
                                break;
                            }
                        }
                    } else {
                        newRank = data[0];
                    }

                }

                // Nothing changes while the controls overlay is visible. newRank still being -1
                // means no target rank was found.
                if (!videoInnerFragment.isControlsOverlayVisible() && newRank > 0) {
                    changeChannel(newRank, videoInnerFragment);
                    numberPanel.setText(newRank + "");
                    numberPanel.setVisibility(View.VISIBLE);
                    mVideoFocusFrame.setVisibility(View.VISIBLE);
                    mVideoFocusFrame.requestFocus();
                    videoFragmentPanel.requestFocus();
                    // Hides the number only if 1500 ms have passed since the latest press. With
                    // presses at t=0 and t=1000, the first runnable fires at t=1500, sees only 500
                    // ms elapsed and leaves the panel visible. The second runnable hides it at
                    // t=2500.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            long currentTime = new Date().getTime();
                            if (currentTime - timeInterval >= 1500) {
                                numberPanel.setVisibility(View.GONE);
                            }
                        }
                    }, 1500);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Moves one list position rather than one rank. KEYCODE_CHANNEL_PREV steps back and any other
     * key steps forward.
     */
    public void handleChannelKeyEvent(int keyCode, VideoInnerFragment videoInnerFragment) {
        if (mChannelListAdapter != null) {
            ChannelListAdapter channelListAdapter = mChannelListAdapter;
            // With nothing selected yet, mLastPosition is -1, so "next" targets position 0 and
            // "prev" targets -1.
            int position = channelListAdapter.mLastPosition + (keyCode == KEYCODE_CHANNEL_PREV ? -1 : 1);
            // There is no wrap-around. A step past either end of the list is ignored.
            if (position >= 0 && position < channelListAdapter.getCount())
                mTitleScroll.initSelectedView(null, position, videoInnerFragment.getTelevisionCommonVideoView().isFullScreen());
        }
    }

    public int getMaxDigit() {
        return mMaxDigit;
    }

    /**
     * Finds the first adapter position whose channel has the given rank. That position is passed
     * to the scroll view only when it differs from the current one. An unknown rank does nothing.
     */
    public void changeChannel(int newRank, VideoInnerFragment videoInnerFragment) {
        if (mChannelListAdapter != null) {
            final ChannelListAdapter adapter = mChannelListAdapter;
            final int c = adapter.getCount();
            for (int i = 0; i < c; i++) {
                final Channel channel = adapter.data[i];
                if (channel.getRank() == newRank) {
                    if (adapter.mLastPosition != i)
                        mTitleScroll.initSelectedView(null, i, videoInnerFragment.getTelevisionCommonVideoView().isFullScreen());
                    break;
                }
            }
        }
    }


    /**
     * Feeds Channel rows to the vertical channel scroll view. It keeps the last selected position,
     * so onSelectView can tell a repeated press on the same channel from a switch to a new one.
     */
    public class ChannelListAdapter extends KylinTvHScrollViewAdapter {
        public final Channel[] data;
        /**
         * Position last selected, or -1 before any selection.
         */
        private int mLastPosition;

        public ChannelListAdapter(Channel[] channels) {
            data = channels;
            mLastPosition = -1;
        }

        @Override
        public int getCount() {
            // A null array, as when no channel list has been built, counts as an empty list.
            return data != null ? data.length : 0;
        }

        /**
         * Called only through getChannelData, which relies on data not being null.
         */
        public int[] getData() {
            int[] channelRanks = new int[data.length];
            for (int i = 0; i < data.length; i++) {
                channelRanks[i] = data[i].getRank();
            }
            return channelRanks;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Channel channel = null;
            if (data != null) {
                channel = data[position];
            }
            if (channel != null) {
                // Reuses convertView when given. Otherwise a row is inflated without being
                // attached to parent.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_channel_item, parent, false);
                }
                final String relImage = channel.getImage();
                if (mImageBase != null || relImage != null) {
                    // The image URL is the channel's relative image path appended to mImageBase.
                    loadImage(mImageBase + relImage, convertView.findViewById(R.id.tvImg));
                }

                convertView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            // A focused row points its up-navigation at the current tab.
                            view.setNextFocusUpId(mCurrentTabId);
                            focusManager.onFocused(view, R.id._last_focused_channel);
                            // Dwelling on a row for SELECT_CHANNEL_DELAY selects it through
                            // ChannelHandler. Focusing the row that is already selected posts
                            // nothing.
                            if (mLastPosition != position) {
                                final Message message = mChannelHandler.obtainMessage(MSG_SELECT_CHANNEL, position, 0);
                                mChannelHandler.sendMessageDelayed(message, SELECT_CHANNEL_DELAY);
                            }
                        } else {
                            // Moving off the row before the delay ends cancels the pending
                            // selection.
                            mChannelHandler.removeMessages(MSG_SELECT_CHANNEL);
                        }
                    }
                });

            } else {
                // A missing channel yields no view for this position.
                convertView = null;
            }
            return convertView;
        }

        @Override
        public void onSelectView(View view, int position) {
            // A pending delayed select is cancelled first so it cannot override this explicit
            // selection.
            mChannelHandler.removeMessages(MSG_SELECT_CHANNEL);
            if (view != null) {
                view.setSelected(true);
                // Only one channel row is kept in the selected state: this view is marked, and the
                // previous one is cleared below.
                view.requestFocusFromTouch();
            }
            if (mLastSelectedView != null)
                mLastSelectedView.setSelected(false);
            mLastSelectedView = view;
            // A second selection of the same channel means "watch": signed-in users get full
            // screen, and others are sent to the sign-in page.
            if (mLastPosition == position) {
                if (mAccount.hasSignIn()) {
                    try {
                        ((TVMainActivity) getContext().getParent()).videoInnerFragment.getTelevisionCommonVideoView().setFullScreen(true);
                        ((TVMainActivity) getContext().getParent()).videoInnerFragment.setController(0);
                    } catch (AlreadyDestroyedException e) {
                        e.printStackTrace();
                    }
                } else startActivity(SIGN_IN_PAGE_ID, null, true);

            } else {
                final Channel[] data = this.data;
                // The current selection state is updated before any tasks start, because the tasks
                // and the statistics read these fields.
                mLastPosition = position;
                final Channel channel = data[position];
                mCurrAlias = channel.getChannel();
                mCurrRank = channel.getRank();
                // A newly selected channel always starts as live. The type switches to "timeshift"
                // only when a programme row is clicked.
                mCurrPlayType = "live";
                try {
                    // Stored so resetTitleScroll can reselect this channel the next time the list
                    // is built.
                    SettingsUtil.setLastChannelId(getContext(), channel.getId());
                } catch (AlreadyDestroyedException e) {
                }
                // The old channel's calendar listener and programme choice are dropped before the
                // new guide arrives.
                mCalendarView.setOnCheckedListener(null, false);
                mLastPlayedView = null;
                mCurrProgram = null;

                mChannelName.setText(channel.getName());
                // Geo-blocked channels start no tasks. They hide the programme list and show the
                // block message with the channel name.
                if (!channel.isGeoblock()) {
                    if (mDefaultVideoTask == null)
                        mDefaultVideoTask = new DefaultVideoTask();
                    // reset copies the access flag, id and name that onPreExecute and the
                    // analytics calls use.
                    mDefaultVideoTask.reset(channel);
                    mDefaultVideoTask.execute();
                    if (mChannelGuideTask != null) {
                        mChannelGuideTask.destroy();
                    }
                    mChannelGuideTask = new ChannelGuideTask();
                    mChannelGuideTask.reset(channel);
                    // Signed-out users load the guide once. Signed-in users go through refresh
                    // with refreshFrequency, matching refreshable, which allows it only when
                    // signed in.
                    if (!mAccount.hasSignIn()) {
                        mChannelGuideTask.execute();
                    } else {
                        mChannelGuideTask.refresh(refreshFrequency);
                    }
                } else {
                    mLoading_ProgramsList.setVisibility(View.GONE);
                    mProgramsList.setVisibility(View.GONE);
                    // Dropping the task means a later tryOpenProgram call or onDestroy finds no
                    // task to act on.
                    mDefaultVideoTask = null;
                    showVideoPromo(R.string.CHANNEL_GEO_BLOCK, channel.getName());
                }
            }
        }

        @Override
        public void unSelectView(View view, int position) {
            if (view != null) {
                view.setBackgroundResource(R.drawable.channel_item_state);
            }
        }

        /**
         * Left-pads an id with zeros up to mMaxRank's digit count. With mMaxRank 1000, id 5 gives
         * "005" because 50 and 500 are below 1000, and id 42 gives "042".
         */
        private String getChannelId(int id) {
            String idStr = "";
            for (int i = 10; i * id < mMaxRank; i *= 10) {
                idStr += "0";
            }
            return idStr + id;
        }
    }

    /**
     * Runs on the thread that created it in onCreate and turns a delayed MSG_SELECT_CHANNEL into a
     * selection of the row at msg.arg1.
     */
    private class ChannelHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SELECT_CHANNEL:
                    mTitleScroll.initSelectedView(null, msg.arg1, true);
                    break;
            }
        }
    }

    @Override
    protected LazyImageFetcher.ImageOptions getImageOptions() {
        final LazyImageFetcher.ImageOptions options = super.getImageOptions();
        // Channel logos are kept in the fetcher's cache instead of being fetched again each time a
        // row is rebuilt.
        options.cacheImages = true;
        return options;
    }

    /**
     * Looks up every view this holder drives and wires the video panel's focus and click
     * behaviour. Because it must run before checkStatus, onCreate calls it first.
     */
    private void initComponents() throws AlreadyDestroyedException {
        mLoading_Page = findViewById(R.id.loading_page);
        mRefresh_Page = findViewById(R.id.refresh_page);
        mContent_Page = findViewById(R.id.content_page);
        mProgramsList = (LinearLayout) findViewById(R.id.programs_list);
        mLoading_ProgramsList = findViewById(R.id.loading_programs_list);
        mVideoBgPanel = findViewById(R.id.video_bg_panel);
        mVideoFocusFrame = findViewById(R.id.video_focus_frame);
        mVideoBlockTLPanel = findViewById(R.id.video_block_t_l_panel);
        mVideoBlockBRPanel = findViewById(R.id.video_block_b_r_panel);
        mProgramsListPanel = findViewById(R.id.programs_list_panel);


        mChannelName = (TextView) findViewById(R.id.channel_name);
        mVideoPromo = (TextView) findViewById(R.id.video_promo);
        mFullTip = (TextView) findViewById(R.id.full_tip);

        mError_ProgramText = (TextView) findViewById(R.id.error_programs_list);
        mScroll_ProgramsList = (ScrollView) findViewById(R.id.scroll_programs_list);
        mCalendarView = (KylinTvCalendar) findViewById(R.id.calendar_view);
        mTitleScroll = (KylinTvVerticalScrollView) findViewById(R.id.title_scroll);
        videoFragmentPanel = (LinearLayout) findViewById(R.id.videoFragment);
        mCalendarView.setOnCalFocusChangeListener(new KylinTvCalendar.OnCalFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
            }
        });
        // Pressing right from the calendar moves focus onto the video panel.
        mCalendarView.setNextFocusRightId(R.id.videoFragment);
        // The focus frame is visible exactly while the video panel holds focus.
        videoFragmentPanel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    mVideoFocusFrame.setVisibility(View.VISIBLE);
                    mVideoFocusFrame.requestFocus();
                } else {
                    mVideoFocusFrame.setVisibility(View.INVISIBLE);
                    mVideoFocusFrame.clearFocus();
                }
            }
        });

        // Clicking the video panel toggles full screen, but only while the player is playing.
        // Leaving full screen sets controller 4, and entering it sets controller 0.
        videoFragmentPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (((TVMainActivity) getContext().getParent()) != null && ((TVMainActivity) getContext().getParent()).videoInnerFragment != null && ((TVMainActivity) getContext().getParent()).videoInnerFragment.getTelevisionCommonVideoView().isPlaying()) {
                        if (((TVMainActivity) getContext().getParent()).videoInnerFragment.getTelevisionCommonVideoView().isFullScreen()) {
                            ((TVMainActivity) getContext().getParent()).videoInnerFragment.setController(4);
                            ((TVMainActivity) getContext().getParent()).videoInnerFragment.getTelevisionCommonVideoView().setFullScreen(false);
                        } else {
                            ((TVMainActivity) getContext().getParent()).videoInnerFragment.setController(0);
                            ((TVMainActivity) getContext().getParent()).videoInnerFragment.getTelevisionCommonVideoView().setFullScreen(true);
                        }
                    }
                } catch (AlreadyDestroyedException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Chooses the page from KEY_CHANNELS_ALL_STATUS in the shared data. A missing status shows the
     * loading page, and 0 shows content built from KEY_CHANNELS_ALL_DATA. Any other value shows
     * the refresh page.
     */
    private void checkStatus() throws AlreadyDestroyedException {
        final HashMap<String, Object> data = getSharedData();
        final Integer status = (Integer) data.get("KEY_CHANNELS_ALL_STATUS");
        if (status == null) {
            mLoading_Page.setVisibility(View.VISIBLE);
            mRefresh_Page.setVisibility(View.GONE);
            mContent_Page.setVisibility(View.GONE);
        } else {
            switch (status.intValue()) {
                default:
                    showError();
                    break;
                case 0:
                    final ChannelAll result = (ChannelAll) data.get("KEY_CHANNELS_ALL_DATA");
                    // A status of 0 with no data leaves the pages as they are.
                    if (result != null) {
                        mLoading_Page.setVisibility(View.GONE);
                        mRefresh_Page.setVisibility(View.GONE);
                        mContent_Page.setVisibility(View.VISIBLE);
                        final Channel[] channels = result.getChannels();
                        if (channels != null && channels.length > 0) {
                            // Takes the last channel's rank as the largest one. Rank 9 gives max
                            // 10 and d 1. Rank 10 gives max 100 and d 2. Rank 123 gives max 1000
                            // and d 3.
                            int r = channels[channels.length - 1].getRank();
                            int max = 10;
                            int d = 1;
                            while (max <= r) {
                                max *= 10;
                                d++;
                            }
                            mMaxRank = max;
                            mMaxDigit = d;
                        }
                        mImageBase = result.getImageBase();

                        mChannels_Subscribed_All = channels;
                        // Cleared so the next resetTitleScroll filters the new channels again.
                        mChannels_Subscribed_Only = null;
                        resetTitleScroll();
                    }
                    break;
            }
        }
    }

    /**
     * Builds the channel adapter from either all channels or only those with access. It then
     * selects the channel saved as last watched, or the first row when that id is missing.
     */
    private void resetTitleScroll() throws AlreadyDestroyedException {
        final BaseTabbedActivity activity = getContext();
        boolean subOnly;
        // Subscribed-only applies only to a signed-in account that has the setting on.
        if (mAccount.hasSignIn() && SettingsUtil.isSubscribedOnly(activity))
            subOnly = true;
        else
            subOnly = false;

        // Collects the channels with access. The list is used for both the subscribed-only array
        // and the "no channels" alert.
        ArrayList<Channel> list = new ArrayList<Channel>();
        if (mChannels_Subscribed_All != null) {
            for (Channel channel : mChannels_Subscribed_All) {
                if (channel.getAccess())
                    list.add(channel);
            }
        }

        if (subOnly) {
            // Built once per channel data. Later calls reuse the cached array until checkStatus
            // clears it.
            if (mChannels_Subscribed_Only == null && mChannels_Subscribed_All != null) {
                if (mAccount.hasSignIn()) {
                    if (list.size() == 0) {
                        // A signed-in account with no accessible channel is alerted. In
                        // subscribed-only mode this happens only when the array is first built.
                        alertMsg(R.string.VIDEO_ERR_NO_ANY_CHANNELS);
                    }
                }

                mChannels_Subscribed_Only = new Channel[list.size()];
                for (int i = 0; i < mChannels_Subscribed_Only.length; i++) {
                    mChannels_Subscribed_Only[i] = list.get(i);
                }
            }
            // When no channel has access, the adapter gets an empty array, so no row is selected
            // below.
            mChannelListAdapter = new ChannelListAdapter(mChannels_Subscribed_Only);
        } else {
            if (mAccount.hasSignIn()) {
                if (list.size() == 0) {
                    alertMsg(R.string.VIDEO_ERR_NO_ANY_CHANNELS);
                }
            }
            mChannelListAdapter = new ChannelListAdapter(mChannels_Subscribed_All);
        }
        // The adapter is installed before the saved channel is looked up, since the lookup reads
        // mChannelListAdapter.data.
        mTitleScroll.setAdapter(mChannelListAdapter, true);

        final String lastChannelId = SettingsUtil.getLastChannelId(activity);
        final int c = mChannelListAdapter.getCount();
        if (c > 0) {
            int index = 0;
            // Without a saved id, or when the saved channel is not in this list, index 0 is
            // selected.
            if (lastChannelId != null) {
                for (int i = 0; i < c; i++) {
                    final Channel channel = mChannelListAdapter.data[i];
                    if (lastChannelId.equals(channel.getId())) {
                        index = i;
                        break;
                    }
                }
            }
            mTitleScroll.initSelectedView(null, index, false);
        }
    }

    private void setChannelsHolder(TVChannelsHolder holder) {
        try {
            ((TVMainActivity) getContext().getParent()).setChannelsHolder(holder);
        } catch (Exception e) {

        }
    }

    private void showError() {
        // Tapping the refresh page asks the TVChannelActivity to reload. The new status then comes
        // back through handleMessage(0).
        mRefresh_Page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ((TVChannelActivity) getContext()).refreshData();
                } catch (AlreadyDestroyedException e) {
                }
            }
        });
        mLoading_Page.setVisibility(View.GONE);
        mRefresh_Page.setVisibility(View.VISIBLE);
        mContent_Page.setVisibility(View.GONE);
    }

    private void showToast(String text) {
        try {
            // Cancels the previous toast so messages replace each other instead of queueing.
            if (mToast != null)
                mToast.cancel();
            mToast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
            mToast.show();
        } catch (AlreadyDestroyedException e) {

        }
    }

    private void showVideoPromo(int textId, String extra) {
        // A negative id hides and clears the message. Otherwise the string resource is formatted
        // with extra, using "" when extra is null.
        if (textId < 0) {
            mVideoPromo.setVisibility(View.GONE);
            mVideoPromo.setText(null);
        } else {
            mVideoPromo.setVisibility(View.VISIBLE);
            mVideoPromo.setText(String.format(GlobalData.getMyApplication().getResources().getString(textId), extra != null ? extra : ""));
        }

    }

    private void showTipPromo(int textId) {
        // Only a negative id has an effect: it hides and clears the tip text.
        if (textId < 0) {
            mFullTip.setVisibility(View.GONE);
            mFullTip.setText(null);
        }

    }

    private void alertMsg(int msg) {
        // Shows an untitled dialog with the message and an OK button that only closes it.
        AlertDialog.Builder builder = null;
        try {
            builder = new AlertDialog.Builder(getContext());
        } catch (AlreadyDestroyedException e) {
            e.printStackTrace();
        }
        builder.setTitle(null);
        builder.setMessage(msg);
        builder.setNegativeButton(R.string.ALERT_DIALOG_BUTTON_OK, null);
        builder.show();
    }

    /**
     * Resolves the stream for the selected channel. onPreExecute builds the feed URL and shows the
     * promo text, and doInBackground fetches the XML and returns the text inside its path element.
     * onPostExecute opens the live stream, a promo stream or the chosen programme. The same
     * instance is reused across channels through reset.
     */
    public class DefaultVideoTask extends Task<String> {
        private String mChannelId;
        private String mChannelName;
        private boolean mAccess;
        /**
         * The channel last handed to the player, so the next run can end its analytics play first.
         */
        private String lastChannelName;
        private String lastChannelId;

        public DefaultVideoTask() {
        }

        public void reset(Channel channel) {
            // Clears the failure flag that tryOpenProgram uses to decide whether to rerun.
            mError = false;
            if (channel != null) {
                mAccess = channel.getAccess();
                mChannelId = channel.getId();
                mChannelName = channel.getName();
            } else {
                mAccess = false;
                mChannelId = null;
                mChannelName = null;
            }
        }

        @Override
        protected boolean onPreExecute(boolean sequentially) {
            // Ends the analytics play of the channel opened last, before switching.
            if (lastChannelName != null && lastChannelId != null)
                Analytics.endPlayChannel(mAccount, lastChannelName, lastChannelId);
            mError = false;
            mFeedUrl = null;
            if (mChannelId != null) {
                try {
                    final boolean access = mAccess;
                    final boolean hasSignIn = mAccount.hasSignIn();
                    // The full channel stream is requested only when the channel grants access and
                    // the account is signed in. Otherwise the "channelpromo" type is requested.
                    final boolean isLive = access && hasSignIn;
                    final String feedUrl = getContext().getConfigManager().getValue("channelVideoUrl", null, new String[]{"type", isLive ? "channel" : "channelpromo"}, new String[]{"path", mChannelId});
                    // The URL and sign-in flag are handed to doInBackground under this lock. Any
                    // exception leaves mFeedUrl null, so doInBackground returns null.
                    synchronized (this) {
                        mHasSignIn = hasSignIn;
                        mFeedUrl = feedUrl;
                    }
                } catch (Exception e) {
                }
            }

            // mHasSignIn is the value stored above, or the previous run's value when no URL was
            // built.
            if (mHasSignIn) {
                if (mAccess) {
                    showVideoPromo(-1, null);
                    showTipPromo(R.string.VIDEO_ENTER_FULL_SCREEN);
                } else {
                    showVideoPromo(R.string.VIDEO_ERR_PREVIEW_NO_ACCESS, mChannelName);
                }

            } else {
                showVideoPromo(R.string.VIDEO_ERR_PREVIEW_NO_ACCOUNT, mChannelName);
            }
            return true;
        }

        @Override
        protected String doInBackground() throws NotFoundException, ConnectionException, ParserException {
            final String url;
            synchronized (this) {
                url = mFeedUrl;
            }
            if (url == null)
                return null;
            final String xml = HttpDataService.getRemoteData(url);
            if (xml == null)
                return null;
            // "<path>" is 6 characters long, so the content starts at pos1 + 6.
            final int pos1 = xml.indexOf("<path>");
            if (pos1 < 0)
                return null;
            final int pos2 = xml.indexOf("</path>");
            // "<path></path>" gives pos1 0 and pos2 6, which equals pos1 + 6, so it is treated as
            // empty.
            if (pos2 < 0 || pos2 <= pos1 + 6)
                return null;
            try {
                final String path = xml.substring(pos1 + 6, pos2);
                if (!StringUtil.isBlankSpace(path))
                    return path;
            } catch (IndexOutOfBoundsException e) {
            }

            return null;
        }

        private boolean mError;
        private String mFeedUrl;
        private boolean mHasSignIn;

        @Override
        protected void onError(TaskError error, boolean sequentially) {
            // The flag makes tryOpenProgram rerun the task instead of using a stale URL.
            mError = true;
            // A missing result or DATA_NOT_FOUND shows the not-found message. Every other error
            // shows the network message.
            if (error == TaskError.DATA_NOT_FOUND || error == null)
                showToast(getString(R.string.VIDEO_ERR_NOT_FOUND));
            else
                showToast(getString(R.string.VIDEO_ERR_NETWORK));
        }

        private String mVideoUrl;

        @Override
        protected void onPostExecute(String result, boolean sequentially) throws AlreadyDestroyedException {
            mError = false;
            mVideoUrl = result;
            boolean isLive;
            // Live means signed in with access, the same rule onPreExecute used to pick the URL
            // type.
            isLive = mHasSignIn && mAccess;
            if (isLive) {

                SettingsUtil.setIslive(getContext(), true);
                Log.i("cherry1", SettingsUtil.getIslive(getContext()) + "");
                // Live play opens the channel stream and stores the live flag.
                openMedia(mVideoUrl);
            }

            // A programme already chosen is opened as time-shift. Otherwise a non-live channel
            // opens its promo stream with the live flag off.
            if (mCurrProgram != null)
                tryOpenProgram();
            else {
                if (isLive) {
                    new MediaRequest(mVideoUrl);
                } else {
                    new MediaRequest(mVideoUrl);
                    SettingsUtil.setIslive(getContext(), false);
                    Log.i("cherry2", SettingsUtil.getIslive(getContext()) + "");
                    openMedia(mVideoUrl);
                }
            }

        }

        /**
         * Plays mCurrProgram from the fetched stream. If the last fetch failed, the task runs
         * again, and its onPostExecute comes back here because mCurrProgram is set. With no URL
         * yet, nothing happens.
         */
        public void tryOpenProgram() {
            showVideoPromo(-1, null);
            if (mError) {
                mError = false;
                execute();
            } else if (mVideoUrl != null) {
                // The time-shift URL is built from the stream URL and the programme's start and
                // duration.
                new MediaRequest(produceVideoUrl(mVideoUrl, mCurrProgram));
                try {
                    SettingsUtil.setIslive(getContext(), false);
                    Log.i("cherry3", SettingsUtil.getIslive(getContext()) + "");
                } catch (AlreadyDestroyedException e) {
                    e.printStackTrace();
                }
                openMedia(produceVideoUrl(mVideoUrl, mCurrProgram));
            }
        }


        private void openMedia(String url) {
            // Hands the URL to the parent activity's player with this holder for callbacks. It
            // then starts an analytics play and remembers the channel, so the next run can end it.
            try {
                ((TVMainActivity) getContext().getParent()).addPlayerPannel(url, TVChannelsHolder.this);
                Analytics.startPlayChannel(mAccount, mChannelName, mChannelId);
                lastChannelName = mChannelName;
                lastChannelId = mChannelId;
            } catch (AlreadyDestroyedException e) {
                e.printStackTrace();
            }
        }

        // Builds the time-shift URL: "_<start GMT>_<hhmmss duration>.mp4.m3u8" in place of ".m3u8"
        private String produceVideoUrl(String videoUrl, ChannelProgram program) {
            // Example: a start GMT of the form "YYYY-MM-DD HH:MM:SS" becomes 14 digits, with the
            // last digit set to 0. A duration of 5430000 ms gives "013030", turning "x.m3u8" into
            // "x_<digits>_013030.mp4.m3u8". A null programme, a blank URL or start, or a negative
            // duration gives null.
            if (program == null)
                return null;
            if (StringUtil.isBlankSpace(videoUrl))
                return null;
            String startTime = program.getStartGMT();
            if (StringUtil.isBlankSpace(startTime))
                return null;
            startTime = startTime.replace("-", "");
            startTime = startTime.replace(" ", "");
            startTime = startTime.replace(":", "");
            // The last digit is forced to 0, so the start seconds round down to a multiple of ten.
            startTime = startTime.substring(0, startTime.length() - 1) + "0";
            if (StringUtil.isBlankSpace(startTime))
                return null;

            final long startTimeGMT = program.getStartTimeMillis();
            final long endTimeGMT = program.getEndTimeMillis();
            final long duration = endTimeGMT - startTimeGMT;
            if (duration < 0)
                return null;

            // For 3725000 ms: h = 3725 / 3600 = 1, m = (3725 - 3600) / 60 = 2, and s = 5 rounded
            // down to a multiple of ten = 0, giving "010200".
            long h = duration / 3600 / 1000;
            long m = (duration / 1000 - h * 3600) / 60;
            long s = (duration / 1000 - h * 3600 - m * 60) / 10 * 10;
            if (h < 0 || m < 0 || s < 0)
                return null;

            StringBuffer duraStrBuff = new StringBuffer();
            duraStrBuff.append("_");
            duraStrBuff.append(startTime);
            duraStrBuff.append("_");

            appendTime(duraStrBuff, h);
            appendTime(duraStrBuff, m);
            appendTime(duraStrBuff, s);

            duraStrBuff.append(".mp4.m3u8");

            // Every ".m3u8" in the URL is replaced, not only the extension.
            return videoUrl.replace(".m3u8", duraStrBuff.toString());
        }

        /**
         * Joins the name as "vodName_programName". It falls back to vodName when there is no
         * programme or programme name, and uses the programme name alone when vodName is null.
         */
        private String produceVideoDescription(String vodName, ChannelProgram program) {
            if (program == null)
                return vodName;
            String programName = program.getName();
            if (programName == null)
                return vodName;
            if (vodName != null)
                programName = vodName + "_" + programName;
            return programName;
        }

        /**
         * Pads to at least two digits: 5 becomes "05" and 12 stays "12".
         */
        private void appendTime(StringBuffer strBuff, long time) {
            if (time < 10) {
                strBuff.append("0");
            }
            strBuff.append(time);
        }
    }

    /**
     * Loads the selected channel's guide. doInBackground parses the first EPG, parses each
     * programme's times in the user's time zone and groups programmes by the midnight of their
     * start day. onPostExecute hands the day keys to the calendar and fills the rows for each
     * checked day.
     */
    private class ChannelGuideTask extends Task<Object[]> {
        private String mChannelId;
        private String mFeedUrl;
        private String mTimeZone;
        /**
         * Whether the channel grants access. A programme row is playable only when this is true.
         */
        private boolean canAccess;

        private ChannelGuideTask() {
        }

        public void reset(Channel channel) {
            // A null channel leaves no id, so onPreExecute builds no URL and doInBackground
            // returns null.
            mChannelId = channel != null ? channel.getId() : null;
            canAccess = channel != null ? channel.getAccess() : false;
        }

        @Override
        protected boolean onPreExecute(boolean sequentially) {
            mFeedUrl = null;
            mTimeZone = null;
            if (mChannelId != null) {
                // The device's time zone is sent as utz, and it is the fallback when the guide
                // names none.
                String timeZone = TimeZone.getDefault().getID();
                try {
                    final String feedUrl = getContext().getConfigManager().getValue("channelGuideUrl", null, new String[]{"cid", mChannelId}, new String[]{"utz", URLEncoder.encode(timeZone, "UTF-8")});
                    synchronized (this) {
                        mFeedUrl = feedUrl;
                        mTimeZone = timeZone;
                    }
                } catch (Exception e) {
                }
            }
            // A non-sequential run shows the loading spinner and hides the list. A sequential run
            // leaves the panes as they are.
            if (sequentially == false) {
                mLastPlayedView = null;
                mLoading_ProgramsList.setVisibility(View.VISIBLE);
                mError_ProgramText.setVisibility(View.GONE);
                mScroll_ProgramsList.setVisibility(View.GONE);
                mProgramsList.setVisibility(View.GONE);
            }
            return true;
        }

        @Override
        protected Object[] doInBackground() throws NotFoundException, ConnectionException, ParserException {
            String feedUrl;
            String defaultTimeZone;
            // The URL and zone are read under the same lock that onPreExecute wrote them with.
            synchronized (this) {
                feedUrl = mFeedUrl;
                defaultTimeZone = mTimeZone;
            }
            if (feedUrl == null)
                return null;
            final ChannelGuide channelGuide = (ChannelGuide) CommonParser.parse(feedUrl, new ChannelGuide());
            if (channelGuide == null)
                return null;
            final ChannelEPG[] channelEPGs = channelGuide.getChannelEPG();
            if (channelEPGs == null || channelEPGs.length == 0)
                return null;

            // Only the first EPG entry is used. A guide without programmes gives null.
            final ChannelProgram[] channelPrograms = channelEPGs[0].getPrograms();
            if (channelPrograms == null || channelPrograms.length == 0)
                return null;

            String timeZone = channelGuide.getUserTimeZone();
            if (StringUtil.isBlankSpace(timeZone))
                timeZone = defaultTimeZone;

            final TimeZone userTimeZone = TimeZone.getTimeZone(timeZone);

            final HashMap<Long, ArrayList<ChannelProgram>> calendarMap = new HashMap<Long, ArrayList<ChannelProgram>>();

            // Start and end strings are read as "yyyy-MM-dd HH:mm:ss" in the user's zone.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(userTimeZone);

            final Calendar calendar = Calendar.getInstance(userTimeZone);
            for (final ChannelProgram channelProgram : channelPrograms) {
                final String id = channelProgram.getId();
                // Programmes with a blank id, or with a start or end that fails to parse, are
                // skipped.
                if (!StringUtil.isBlankSpace(id)) {
                    long startMillis = -1, endMillis = -1;
                    try {
                        startMillis = dateFormat.parse(channelProgram.getStart()).getTime();
                        endMillis = dateFormat.parse(channelProgram.getEnd()).getTime();
                    } catch (Exception e) {
                    }
                    if (startMillis >= 0 && endMillis >= 0) {
                        channelProgram.setStartTimeMillis(startMillis);
                        channelProgram.setEndTimeMillis(endMillis);

                        // The key is the start of the programme's day in the user's zone. Clearing
                        // the calendar and setting only year, month and day-of-year zeroes the
                        // time fields, so every programme of one day shares a key.
                        calendar.setTimeInMillis(startMillis);
                        final int y = calendar.get(Calendar.YEAR);
                        final int m = calendar.get(Calendar.MONTH);
                        final int d = calendar.get(Calendar.DAY_OF_YEAR);
                        calendar.clear();
                        calendar.set(Calendar.YEAR, y);
                        calendar.set(Calendar.MONTH, m);
                        calendar.set(Calendar.DAY_OF_YEAR, d);

                        final long key = calendar.getTimeInMillis();
                        ArrayList<ChannelProgram> programs = calendarMap.get(key);
                        if (programs == null) {
                            programs = new ArrayList<ChannelProgram>();
                            calendarMap.put(key, programs);
                        }
                        programs.add(channelProgram);
                    }
                }
            }

            // An empty map counts as no guide. Otherwise the zone and the day map are returned
            // together for onPostExecute.
            return calendarMap.isEmpty() ? null : new Object[]{userTimeZone, calendarMap};
        }

        @Override
        protected void onError(TaskError error, boolean sequentially) {
            // On a non-sequential run, an error replaces the spinner with the error text.
            if (sequentially == false) {
                mLastPlayedView = null;
                mLoading_ProgramsList.setVisibility(View.GONE);
                mError_ProgramText.setVisibility(View.VISIBLE);
                mScroll_ProgramsList.setVisibility(View.GONE);
                mProgramsList.setVisibility(View.GONE);
            }
        }

        @Override
        protected boolean refreshable(Object[] result, TaskError error) {
            // Further refreshes are allowed only while the account is signed in.
            return mAccount.hasSignIn();
        }

        @Override
        protected void onPostExecute(Object[] result, boolean sequentially) {
            if (sequentially == false) {
                mLastPlayedView = null;
                mLoading_ProgramsList.setVisibility(View.GONE);
                mError_ProgramText.setVisibility(View.GONE);
                mScroll_ProgramsList.setVisibility(View.VISIBLE);
                mProgramsList.setVisibility(View.VISIBLE);
            }
            final TimeZone timeZone = (TimeZone) result[0];
            final HashMap<Long, ArrayList<ChannelProgram>> calendarMap = (HashMap<Long, ArrayList<ChannelProgram>>) result[1];
            // The calendar shows the days that have programmes, in the guide's zone. A
            // non-sequential run calls check(false).
            mCalendarView.setData(calendarMap.keySet(), timeZone);
            if (sequentially == false)
                mCalendarView.check(false);

            mCalendarView.setOnCheckedListener(new KylinTvCalendar.OnCheckedListener() {
                // True only for the first day checked through this listener. That call passes init
                // to refreshProgramList, which scrolls to the programme on air.
                private boolean mFlag = true;

                @Override
                public void onChecked(long millis) {
                    final ArrayList<ChannelProgram> programs = calendarMap.get(millis);
                    refreshProgramList(programs, mFlag);
                    mFlag = false;
                }
            }, true);
        }

        /**
         * Rebuilds the rows for one day and marks each as playable or gray. It keeps the focused
         * row index and the current programme's highlight, and with init set it scrolls to the
         * programme on air now.
         */
        private void refreshProgramList(ArrayList<ChannelProgram> programs, boolean init) {

            mLastPlayedView = null;
            // The day shown is the list whose rows completion moves on in.
            TVChannelsHolder.this.programs = programs;

            // Remembers which row index had focus, so the same index can be refocused after the
            // rebuild.
            View v = mProgramsList.getFocusedChild();

            int index = -1;
            if (v != null) {
                index = mProgramsList.indexOfChild(v);
            }

            mProgramsList.removeAllViews();
            View currentView = null;

            if (programs != null) {
                final boolean hasSignIn = mAccount.hasSignIn();
                long now = System.currentTimeMillis();
                final int c = programs.size();
                for (int i = 0; i < c; i++) {
                    final ChannelProgram item = programs.get(i);
                    final View view = getLayoutInflater().inflate(R.layout.item_channel_program, mProgramsList, false);
                    final TextView startTime = (TextView) view.findViewById(R.id.program_starttime);
                    final TextView programName = (TextView) view.findViewById(R.id.program_name);
                    // A programme is playable only if the channel grants access, the account is
                    // signed in and the programme itself allows play.
                    final boolean compileAuthor;
                    if (!canAccess)
                        compileAuthor = false;
                    else {
                        if (hasSignIn) {
                            compileAuthor = item.isPlay();
                        } else {
                            compileAuthor = false;
                        }
                    }

                    // The chosen programme survives a rebuild when its id matches a playable row,
                    // which becomes the played row. Otherwise the choice is cleared.
                    if (mCurrProgram != null && mCurrProgram.getId().equalsIgnoreCase(item.getId())) {

                        if (compileAuthor) {
                            mLastPlayedView = view;
                            mCurrProgram = item;
                        } else {
                            mLastPlayedView = null;
                            mCurrProgram = null;
                        }

                    }

                    if (init) {

                        // With init set, the row whose start is at or before now and whose end is
                        // after now is scrolled to.
                        if (item.getStartTimeMillis() <= now && item.getEndTimeMillis() > now) {
                            currentView = view;
                        }

                    }

                    // Characters 11 to 15 of "yyyy-MM-dd HH:mm:ss" are the "HH:mm" part.
                    startTime.setText(item.getStart().substring(11, 16));
                    programName.setText(item.getName());


                    if (compileAuthor) {
                        startTime.setTextColor(COLOR_PROGRAM_ENABLED);
                        programName.setTextColor(COLOR_PROGRAM_ENABLED);
                    } else {
                        startTime.setTextColor(COLOR_GRAY);
                        programName.setTextColor(COLOR_GRAY);
                    }
                    // Refocuses the row at the index that had focus before the rebuild.
                    if (i == index) {
                        view.requestFocus();
                    }
                    // The focused row is shown in bold and recorded with the focus manager.
                    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                focusManager.onFocused(v, R.id._last_focused_program);
                                startTime.setTypeface(Typeface.DEFAULT_BOLD);
                                programName.setTypeface(Typeface.DEFAULT_BOLD);
                            } else {
                                startTime.setTypeface(Typeface.DEFAULT);
                                programName.setTypeface(Typeface.DEFAULT);
                            }
                        }
                    });

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A playable row becomes the current time-shift programme. The first
                            // click plays it, and a second click on the same row goes full screen.
                            if (compileAuthor) {

                                mCurrProgram = item;
                                mCurrPlayType = "timeshift";
                                // A programme id of the form "a|b|c" sets pid to a and eid to b.
                                // Any other shape keeps the previous pid and eid.
                                final String[] s = mCurrProgram.getId().split("\\|");
                                if (s.length == 3) {
                                    mCurrPid = s[0];
                                    mCurrEid = s[1];

                                }

                                if (mLastPlayedView == view) {
                                    try {
                                        ((TVMainActivity) getContext().getParent()).videoInnerFragment.getTelevisionCommonVideoView().setFullScreen(true);
                                        ((TVMainActivity) getContext().getParent()).videoInnerFragment.setController(0);
                                    } catch (AlreadyDestroyedException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    if (mLastPlayedView != null) {
                                        mLastPlayedView.setSelected(false);
                                    }
                                    view.setSelected(true);
                                    mLastPlayedView = view;
                                    if (mDefaultVideoTask != null) {
                                        mDefaultVideoTask.tryOpenProgram();
                                    }
                                }
                            } else {
                                // Clicking a gray row sends a signed-out user to sign-in. A
                                // signed-in user gets no response.
                                if (!hasSignIn) {
                                    startActivity(SIGN_IN_PAGE_ID, null, true);
                                }
                            }
                        }
                    });
                    mProgramsList.addView(view);
                }
                // Scrolling is posted so it runs after layout, when getTop of the row is known.
                if (currentView != null) {
                    final View temp = currentView;
                    currentView.post(new Runnable() {
                        @Override
                        public void run() {
                            ((ScrollView) mProgramsList.getParent()).scrollTo(0, temp.getTop());
                        }
                    });
                }

            }
        }
    }

    public interface ICallBack {
        void postExec(int type);
    }

    /**
     * The inner player's media is ready: the play statistics take the current channel, programme
     * and play type, and the start time.
     */
    public void onPlayPrepared() {
        // The snapshot taken here is what tvdstatlog reports, even if the selection changes during
        // playback.
        mAlias = mCurrAlias;
        mPlayType = mCurrPlayType;
        mPid = mCurrPid;
        mEid = mCurrEid;
        vodStartTime = System.currentTimeMillis();
    }

    /**
     * The inner player's media is released: the play that has just ended is reported.
     */
    public void onPlayReleased() {
        // Stamps the end and sends the log for the play that began in onPlayPrepared.
        vodEndTime = System.currentTimeMillis();
        tvdstatlog();
    }

    /**
     * Builds the statistics URL from the play snapshot, the account's uid and its region's tenant,
     * then sends it in a TvdstatlogTask. Any exception is printed and nothing is sent.
     */
    private void tvdstatlog() {
        try {
            String tenantCode = ((CustomData) getContext().getCustomData()).account.getRegion();
            CustomData.Region tenantInfo = null;
            // With no region, or no tenant info for it, the tenant parameter is sent as "".
            if (tenantCode != null) {
                tenantInfo = ((CustomData) getContext().getCustomData()).tenantInfo.get(tenantCode);
            }

            // pid and eid are sent empty for live play and as the programme's ids for time-shift.
            logUrl = getContext().getConfigManager()
                    .getValue("tvdstatlogUrl", null,
                            new String[]{"playTime", String.valueOf(vodStartTime)},
                            new String[]{"endTime", String.valueOf(vodEndTime)},
                            new String[]{"location", "channel"},
                            new String[]{"alias", mAlias},
                            new String[]{"pid", "live".equals(mPlayType) ? "" : mPid},
                            new String[]{"eid", "live".equals(mPlayType) ? "" : mEid},
                            new String[]{"playType", mPlayType},
                            new String[]{"uid", ((CustomData) getContext().getCustomData()).account.getUid()},
                            new String[]{"tenant", tenantInfo == null ? "" : tenantInfo.tenant});
            // Sends nothing unless both times are set and the end is after the start. A second
            // release without a new prepare finds the times reset to 0.
            if (vodStartTime > 0 && vodEndTime > 0 && vodEndTime > vodStartTime) {
                new TvdstatlogTask().execute();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the statistics request in the background. On success it clears the snapshot, and on
     * error it leaves the snapshot unchanged.
     */
    private class TvdstatlogTask extends Task<String> {

        @Override
        protected boolean onPreExecute(boolean sequentially) {
            return true;
        }

        @Override
        protected String doInBackground() throws NotFoundException, ConnectionException, ParserException {
            String result = "";
            try {
                // Failures of the request are printed and give a null result instead of an error.
                result = HttpDataService.getRemoteData(logUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onError(TaskError error, boolean sequentially) {
        }

        @Override
        protected void onPostExecute(String result, boolean sequentially) {
            // Clears the snapshot so a later release without a new prepare sends nothing.
            mPlayType = "";
            mPid = "";
            mEid = "";
            mAlias = "";
            vodStartTime = 0;
            vodEndTime = 0;
        }
    }
}

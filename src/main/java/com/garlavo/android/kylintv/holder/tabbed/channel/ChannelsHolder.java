/*
 * Runs the channels tab: a strip of channel tiles, a video view that plays live or timeshift
 * streams, and a program guide with a day calendar. checkStatus reads the channel list from shared
 * data, and resetTitleScroll builds the strip from either every channel or only the accessible
 * ones. Selecting a tile in ChannelListAdapter.onSelectView starts DefaultVideoTask, which fetches
 * the stream path, and ChannelGuideTask, which fetches the guide and groups it by day. Choosing a
 * guide row sets mCurrProgram, and DefaultVideoTask.tryOpenProgram then builds a timeshift URL
 * from the cached stream URL. When playback is prepared, the media listener copies the mCurr*
 * selection fields. When playback is released, tvdstatlog sends those copies with the start and
 * end times.
 */
package com.garlavo.android.kylintv.holder.tabbed.channel;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.garlavo.android.kylintv.activity.ChannelActivity;
import com.garlavo.android.kylintv.activity.components.GlobalData;
import com.garlavo.android.kylintv.activity.components.MainActivity;
import com.garlavo.android.kylintv.bean.Channel;
import com.garlavo.android.kylintv.bean.ChannelAll;
import com.garlavo.android.kylintv.bean.ChannelEPG;
import com.garlavo.android.kylintv.bean.ChannelGuide;
import com.garlavo.android.kylintv.bean.ChannelProgram;
import com.garlavo.android.kylintv.bean.CustomData;
import com.garlavo.android.kylintv.holder.BaseTabbedHolder;
import com.garlavo.android.kylintv.util.FocusManager;
import com.garlavo.android.kylintv.util.SettingsUtil;
import com.garlavo.android.kylintv.widget.KylinTvCalendar;
import com.garlavo.android.kylintv.widget.KylinTvHScrollView;
import com.garlavo.android.kylintv.widget.KylinTvReceiver;
import com.garlavo.android.kylintv.widget.MediaEventListenerImpl;
import com.garlavo.android.kylintv.widget.adapter.KylinTvHScrollViewAdapter;
import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.media.controller.impl.CommonVideoController;
import com.garlavo.media.core.MediaEventListener;
import com.garlavo.media.core.MediaRequest;
import com.garlavo.media.core.NLVideoView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Implements SubscribedOnlyEventsListener so that a change to the subscribed-only setting rebuilds
 * the strip through resetTitleScroll.
 */
public class ChannelsHolder extends BaseTabbedHolder implements KylinTvReceiver.SubscribedOnlyEventsListener {

    /****************************************
     * PUBLIC CONSTANTS
     ****************************************/
    public static final int KEYCODE_CHANNEL_NEXT = KeyEvent.KEYCODE_CHANNEL_UP;

    /**
     * handleChannelKeyEvent steps back one position only for this code; any other key code steps
     * forward.
     */
    public static final int KEYCODE_CHANNEL_PREV = KeyEvent.KEYCODE_CHANNEL_DOWN;

    /****************************************
     * CONSTANTS
     ****************************************/
    private static final int MSG_SELECT_CHANNEL = 0x01;

    /**
     * Rows the user can play get white bold text; all other rows get grey regular text
     * (COLOR_PROGRAM_DISABLED).
     */
    private static final int COLOR_PROGRAM_ENABLED = Color.WHITE;

    private static final int COLOR_PROGRAM_DISABLED = Color.GRAY;

    /**
     * Page id passed to startActivity when a signed-out user tries to play a channel or a guide
     * row.
     */
    private static final String SIGN_IN_PAGE_ID = "SignInPage";

    /**
     * Milliseconds (3 s) a channel tile must keep focus before the delayed MSG_SELECT_CHANNEL
     * tunes it.
     */
    private static final long SELECT_CHANNEL_DELAY = 3 * 1000;

    /****************************************
     * INTERFACES
     ****************************************/

    public interface ICallBack {
        void postExec(int id);
    }

    /**
     * Created in onCreate and bound to that thread's looper; it turns a delayed MSG_SELECT_CHANNEL
     * into a selection of the strip position carried in arg1.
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

    /**
     * Strip adapter over a fixed Channel array. mLastPosition is the position of the tuned
     * channel, or -1 before the first selection, and handleChannelKeyEvent and changeChannel read
     * it directly.
     */
    private class ChannelListAdapter extends KylinTvHScrollViewAdapter {

        private final Channel[] data;

        private int mLastPosition;

        public ChannelListAdapter(Channel[] data) {
            this.data = data;
            mLastPosition = -1;
        }

        @Override
        public int getCount() {
            // A null array counts as empty, so the strip shows no tiles.
            return data != null ? data.length : 0;
        }

        /**
         * Returns the ranks in array order, and channelUpKeyEvent searches them as if they were
         * ascending. The method expects a non-null array.
         */
        public int[] getData() {
            int[] rank = new int[data.length];
            for (int i = 0; i < data.length; i++) {
                rank[i] = data[i].getRank();
            }
            return rank;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = null;
            // A missing array or a null entry yields a null view.
            final Channel channel = data != null ? data[position] : null;
            if (channel == null) {
                return view;
            }
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_channel_item, parent, false);
            }
            // Pressing down from a tile moves focus to the view with the last-focused-calendar id.
            convertView.setNextFocusDownId(R.id._last_focused_calendar);
            String image = channel.getImage();
            if (mImageBase != null || image != null) {
                // The logo URL is mImageBase joined directly to the channel's image path.
                loadImage(mImageBase + image, convertView.findViewById(R.id.tvImg));
            }
            convertView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Up from a tile goes to the current tab id, which stays -1 until
                        // setCurrentTabId is called.
                        v.setNextFocusUpId(mCurrentTabId);
                        focusManager.onFocused(v, R.id._last_focused_channel);
                        // Only a tile other than the tuned one schedules a switch. Losing focus
                        // cancels the message, so the channel changes only if focus stays here for
                        // SELECT_CHANNEL_DELAY.
                        if (mLastPosition != position) {
                            Message msg = mChannelHandler.obtainMessage(MSG_SELECT_CHANNEL, position, 0);
                            mChannelHandler.sendMessageDelayed(msg, SELECT_CHANNEL_DELAY);
                        }
                        mTitlePanel.setBackgroundResource(R.drawable.channel_header_bg_sel);
                    } else {
                        mChannelHandler.removeMessages(MSG_SELECT_CHANNEL);
                        mTitlePanel.setBackgroundResource(R.drawable.channel_header_bg);
                    }
                }
            });
            return convertView;
        }

        /**
         * Selecting the tuned position again acts as a second press: it goes full screen when
         * signed in and opens sign-in otherwise. A new position tunes that channel by saving it as
         * the last channel, resetting guide and video state, and starting the stream and guide
         * lookups.
         */
        @Override
        public void onSelectView(View view, int position) {
            // Cancel any pending delayed channel selection.
            mChannelHandler.removeMessages(MSG_SELECT_CHANNEL);
            if (view != null) {
                view.setBackgroundResource(R.drawable.channel_item_state_sel);
            }
            mLastSelectedView = view;
            if (mLastPosition == position) {
                if (mAccount.hasSignIn()) {
                    if (mVideoView != null) {
                        mVideoView.setFullScreen(true);
                    }
                } else {
                    startActivity(SIGN_IN_PAGE_ID, null, true);
                }
            } else {
                final Channel[] data = this.data;
                mLastPosition = position;
                Channel channel = data[position];
                mCurrAlias = channel.getChannel();
                mCurrRank = channel.getRank();
                mCurrPlayType = "live";
                try {
                    // Persisted so that resetTitleScroll can reselect this channel the next time
                    // the strip is built.
                    SettingsUtil.setLastChannelId(getContext(), channel.getId());
                } catch (AlreadyDestroyedException ignore) {
                }
                // Drops the previous channel's day listener; ChannelGuideTask.onPostExecute
                // installs a new one for this channel's guide.
                mCalendarView.setOnCheckedListener(null, false);
                mLastPlayedView = null;
                mCurrProgram = null;
                // The previous stream is released before the new lookup opens another stream.
                mVideoView.release();
                // The header shows the rank padded with zeros to the width of the highest rank
                // (see getChannelId).
                mChannelId.setText(getChannelId(channel.getRank()));
                mChannelName.setText(channel.getName());
                if (!channel.isGeoblock()) {
                    // The video task is reused across channels and reset for each one, while the
                    // guide task is destroyed and recreated each time.
                    if (mDefaultVideoTask == null) {
                        mDefaultVideoTask = new DefaultVideoTask();
                    }
                    mDefaultVideoTask.reset(channel);
                    mDefaultVideoTask.execute();
                    if (mChannelGuideTask != null) {
                        mChannelGuideTask.destroy();
                    }
                    mChannelGuideTask = new ChannelGuideTask();
                    mChannelGuideTask.reset(channel);
                    // Signed-in users get the guide through refresh with refreshFrequency;
                    // refreshable also allows refreshing only while signed in.
                    if (mAccount.hasSignIn()) {
                        mChannelGuideTask.refresh(refreshFrequency);
                    } else {
                        mChannelGuideTask.execute();
                    }
                } else {
                    // Geo-blocked channels load neither stream nor guide. The guide views are
                    // hidden, and mDefaultVideoTask is cleared so guide clicks skip
                    // tryOpenProgram.
                    mLoading_ProgramsList.setVisibility(View.GONE);
                    mProgramsList.setVisibility(View.GONE);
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
         * Left-pads the rank with zeros, checking rank times 10, 100 and so on against mMaxRank.
         * With mMaxRank 1000, rank 7 passes 70<1000 and 700<1000 and gives "007"; 45 gives "045";
         * 345 gives "345". Expects a positive rank.
         */
        private String getChannelId(int rank) {
            String id = "";
            int tmp = 10;
            while (tmp * rank < mMaxRank) {
                id += "0";
                tmp = tmp * 10;
            }
            id += rank;
            return id;
        }
    }

    /**
     * Looks up the stream URL for the tuned channel and opens it. It keeps the URL so
     * tryOpenProgram can derive timeshift URLs for guide rows without another fetch.
     */
    private class DefaultVideoTask extends Task<String> {

        private String mChannelId;

        private String mChannelName;

        /**
         * Channel access flag from reset; together with mHasSignIn it chooses between the full
         * stream and the promo stream.
         */
        private boolean mAccess;

        /**
         * Sign-in state captured in onPreExecute, so onPostExecute decides with the same state the
         * URL was built with.
         */
        private boolean mHasSignIn;

        /**
         * Written in onPreExecute and read in doInBackground, both under this task's lock.
         */
        private String mFeedUrl;

        /**
         * Set by onError; tryOpenProgram then repeats the lookup instead of using an old URL.
         */
        private boolean mError;

        /**
         * Last stream URL found, or null when the lookup found none.
         */
        private String mVideoUrl;

        /**
         * A null channel clears the id, so onPreExecute builds no URL and doInBackground returns
         * null.
         */
        public void reset(Channel channel) {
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
        protected boolean onPreExecute(boolean refreshing) {
            mError = false;
            mFeedUrl = null;
            String feedUrl = null;
            if (mChannelId != null) {
                try {
                    final boolean access = this.mAccess;
                    final boolean hasSignIn = mAccount.hasSignIn();
                    // Only a signed-in user with channel access gets type "channel"; everyone else
                    // gets "channelpromo" for the same path.
                    final boolean live = access && hasSignIn;
                    feedUrl = getContext().getConfigManager().getValue("channelVideoUrl", null,
                        new String[] { "type", (live ? "channel" : "channelpromo") }, new String[] { "path", mChannelId });
                    synchronized (this) {
                        mHasSignIn = hasSignIn;
                        mFeedUrl = feedUrl;
                    }

                } catch (Exception ignore) {
                }
            }
            // Sets the overlay: no promo plus a full-screen tip when the channel is playable,
            // otherwise a no-access or no-account message naming the channel.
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
            final String feedUrl;
            final String remoteData;
            synchronized (this) {
                feedUrl = this.mFeedUrl;
            }
            if (feedUrl == null) {
                return null;
            }
            remoteData = HttpDataService.getRemoteData(feedUrl);
            if (remoteData == null) {
                return null;
            }
            {
                final int bIndex = remoteData.indexOf("<path>");
                if (bIndex < 0) {
                    return null;
                }
                final int eIndex = remoteData.indexOf("</path>");
                // Also rejects a closing tag placed before or right at the end of the opening tag,
                // which would give an empty or negative range.
                if (eIndex < 0 || eIndex <= (bIndex + "<path>".length())) {
                    return null;
                }
                try {
                    final String videoUrl = remoteData.substring(bIndex + "<path>".length(), eIndex);
                    if (!StringUtil.isBlankSpace(videoUrl)) {
                        return videoUrl;
                    }
                } catch (IndexOutOfBoundsException ignore) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result, boolean refreshing) {
            mError = false;
            mVideoUrl = result;
            // goPlay needs both the sign-in state captured in onPreExecute and channel access.
            final boolean goPlay = mHasSignIn && mAccess;
            if (goPlay) {
                MediaRequest mediarequest = new MediaRequest(mVideoUrl);
                openMedia(mediarequest);
            }
            if (mCurrProgram != null) {
                tryOpenProgram();
            } else if (goPlay) {
                MediaRequest mediarequest = new MediaRequest(mVideoUrl);
                openMedia(mediarequest);
            } else {
                MediaRequest mediarequest = new MediaRequest(mVideoUrl);
                openMedia(mediarequest);
            }
        }

        @Override
        protected void onError(TaskError error, boolean refreshing) {
            mError = true;
            // Missing data or a null error shows the not-found toast; every other error shows the
            // network toast.
            if (error == TaskError.DATA_NOT_FOUND || error == null) {
                showToast(getString(R.string.VIDEO_ERR_NOT_FOUND));
            } else {
                showToast(getString(R.string.VIDEO_ERR_NETWORK));
            }
        }

        /**
         * Opens mCurrProgram from the cached stream URL. After a failed lookup it reruns the task
         * instead, and that run's onPostExecute calls back here because mCurrProgram is set.
         */
        public void tryOpenProgram() {
            showVideoPromo(-1, null);
            if (mError) {
                mError = false;
                execute();
            } else {
                if (mVideoUrl != null) {
                    // The URL is the cached stream URL with the program's start stamp and length
                    // spliced in (see produceVideoUrl).
                    MediaRequest mediarequest = new MediaRequest(produceVideoUrl(mVideoUrl, mCurrProgram));
                    openMedia(mediarequest);
                }
            }
        }

        private void openMedia(MediaRequest mediarequest) {
            mVideoView.openMedia(mediarequest);
        }

        /**
         * Builds a timeshift URL by replacing ".m3u8" with "_<start>_<HHMMSS>.mp4.m3u8". The start
         * is the GMT start with '-', ' ' and ':' removed and its last digit set to 0. The length
         * is end minus start, cut down to whole tens of seconds.
         */
        private String produceVideoUrl(String vodUrl, ChannelProgram program) {

            if (program == null) {
                return null;
            }
            if (StringUtil.isBlankSpace(vodUrl)) {
                return null;
            }
            String start = program.getStartGMT();
            if (StringUtil.isBlankSpace(start)) {
                return null;
            }

            start = start.replace("-", "");
            start = start.replace(" ", "");
            start = start.replace(":", "");
            // For a start of the form yyyy-MM-dd HH:mm:ss this leaves 14 digits. Zeroing the last
            // digit floors the seconds to a multiple of ten, so 47 seconds become 40.
            start = start.substring(0, start.length() - 1) + "0";
            if (StringUtil.isBlankSpace(start)) {
                return null;
            }

            long startTime = program.getStartTimeMillis();
            long endTime = program.getEndTimeMillis();
            long temp = endTime - startTime;
            if (temp < 0) {
                return null;
            }

            long seconds10 = 10 * 1000; // 10 seconds

            // For 5437000 ms: hour is 1; minute is (5437-3600)/60 = 30; second is
            // (5437-3600-1800)/10*10000/1000 = 30. The 7 leftover seconds are dropped and the
            // suffix is 013030.
            long hour = temp / (3600 * 1000); // 60 minutes * 60 seconds
            long minute = (temp / 1000 - 3600 * hour) / 60;
            long second = (temp / 1000 - 3600 * hour - 60 * minute) / 10 * seconds10 / 1000;

            if (hour < 0 || minute < 0 || second < 0) {
                return null;
            }

            StringBuffer timeBuffer = new StringBuffer();
            timeBuffer.append("_");
            timeBuffer.append(start);
            timeBuffer.append("_");
            appendTime(timeBuffer, hour);
            appendTime(timeBuffer, minute);
            appendTime(timeBuffer, second);
            timeBuffer.append(".mp4.m3u8");

            // String.replace swaps every ".m3u8" in the URL, not only the last one.
            return vodUrl.replace(".m3u8", timeBuffer.toString());
        }

        /**
         * Joins the channel name and program name as name_programName, or returns whichever of the
         * two is non-null.
         */
        private String produceVideoDescription(String name, ChannelProgram program) {
            if (program != null) {
                String proName = program.getName();
                if (proName != null) {
                    if (name == null) {
                        name = proName;
                    } else {
                        name = name + "_" + proName;
                    }
                }
            }
            return name;
        }

        /**
         * Pads a value under 10 to two digits; larger values keep all their digits, so 100 hours
         * append "100".
         */
        private void appendTime(StringBuffer timeBuffer, long time) {
            if (time < 10)
                timeBuffer.append("0");
            timeBuffer.append(time);
        }
    }

    /**
     * Fetches the guide for one channel and groups its entries by start day. onPostExecute gives
     * those days to the calendar, whose checks fill the row list through refreshProgramList.
     */
    private class ChannelGuideTask extends Task<Object[]> {

        private String mFeedUrl;

        private String mTimeZone;

        private String mChannelId;

        /**
         * Channel access at reset time; together with sign-in and each entry's isPlay flag it
         * decides which rows are playable.
         */
        private boolean canAccess;

        public void reset(Channel channel) {
            mChannelId = channel != null ? channel.getId() : null;
            canAccess = channel != null ? channel.getAccess() : false;
        }

        @Override
        protected boolean onPreExecute(boolean refreshing) {
            String feedUrl = null;
            String timeZone = null;
            mFeedUrl = null;
            mTimeZone = null;
            if (mChannelId != null) {
                // The device time zone id goes into the URL and is the fallback when the guide
                // names no user time zone.
                timeZone = TimeZone.getDefault().getID();
                try {
                    feedUrl = getContext().getConfigManager().getValue("channelGuideUrl", null,
                            new String[] { "cid", mChannelId }, new String[] { "utz", URLEncoder.encode(timeZone, "UTF-8") });
                    synchronized (this) {
                        mFeedUrl = feedUrl;
                        mTimeZone = timeZone;
                    }
                } catch (Exception ignore) {
                }
            }
            // Only the first load shows the spinner and hides the list; refreshes keep the current
            // list on screen.
            if (!refreshing) {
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
            String timeZoneId;
            synchronized (this) {
                feedUrl = mFeedUrl;
                timeZoneId = mTimeZone;
            }
            if (feedUrl == null) {
                return null;
            }
            // Only the first ChannelEPG in the guide is used.
            final ChannelGuide guide = (ChannelGuide) CommonParser.parse(feedUrl, new ChannelGuide());
            if (guide == null) {
                return null;
            }
            final ChannelEPG[] temp1 = guide.getChannelEPG();
            if (temp1 == null || temp1.length == 0) {
                return null;
            }
            final ChannelProgram[] temp2 = temp1[0].getPrograms();
            if (temp2 == null || temp2.length == 0) {
                return null;
            }
            String userTimeZoneId = guide.getUserTimeZone();
            if (StringUtil.isBlankSpace(userTimeZoneId)) {
                userTimeZoneId = timeZoneId;
            }
            // TimeZone.getTimeZone falls back to GMT for an id Java does not know.
            TimeZone timeZone = TimeZone.getTimeZone(userTimeZoneId);
            HashMap<Long, ArrayList<ChannelProgram>> programsMap = new HashMap<Long, ArrayList<ChannelProgram>>();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(timeZone);
            Calendar calendar = Calendar.getInstance(timeZone);
            long startTime;
            long endTime;
            long key;
            // Entries with a blank id, or with a start or end that fails to parse, are dropped.
            for (ChannelProgram program : temp2) {
                if (!StringUtil.isBlankSpace(program.getId())) {
                    startTime = -1;
                    endTime = -1;
                    try {
                        startTime = dateFormat.parse(program.getStart()).getTime();
                        endTime = dateFormat.parse(program.getEnd()).getTime();
                    } catch (Exception ignore) {
                    }
                    if (startTime >= 0 && endTime >= 0) {
                        program.setStartTimeMillis(startTime);
                        program.setEndTimeMillis(endTime);
                        // The key is the start of the entry's day in that zone, because the
                        // calendar is cleared and only the year, month and day of year are set.
                        // Entries at 23:30 and 00:30 on consecutive days get different keys, and
                        // an entry that runs past midnight stays on its start day.
                        calendar.setTimeInMillis(startTime);
                        int year = calendar.get(Calendar.YEAR);
                        int month = calendar.get(Calendar.MONTH);
                        int date = calendar.get(Calendar.DAY_OF_YEAR);
                        calendar.clear();
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_YEAR, date);
                        key = calendar.getTimeInMillis();
                        ArrayList<ChannelProgram> programs = programsMap.get(key);
                        if (programs == null) {
                            programs = new ArrayList<ChannelProgram>();
                            programsMap.put(key, programs);
                        }
                        programs.add(program);
                    }
                }
            }
            // An empty map yields null, as the earlier checks do. A non-null result is {TimeZone,
            // day map}, in the order onPostExecute casts back.
            return !programsMap.isEmpty() ? new Object[] { timeZone, programsMap } : null;
        }

        @Override
        protected void onPostExecute(Object[] result, boolean refreshing) {
            if (!refreshing) {
                mLastPlayedView = null;
                mLoading_ProgramsList.setVisibility(View.GONE);
                mError_ProgramText.setVisibility(View.GONE);
                mScroll_ProgramsList.setVisibility(View.VISIBLE);
                mProgramsList.setVisibility(View.VISIBLE);
            }
            TimeZone timeZone = (TimeZone) result[0];
            final HashMap<Long, ArrayList<ChannelProgram>> programsMap = (HashMap<Long, ArrayList<ChannelProgram>>) result[1];
            // The calendar days are the map keys, read in the guide's zone.
            mCalendarView.setData(programsMap.keySet(), timeZone);
            if (!refreshing) {
                // Only the first load asks the calendar to check a day; refreshes leave the
                // current selection alone.
                mCalendarView.check(false);
            }
            mCalendarView.setOnCheckedListener(new KylinTvCalendar.OnCheckedListener() {

                // mFlag is true only for the first check after this listener is installed, so only
                // that rebuild scrolls to the entry airing now.
                private boolean mFlag = true;

                @Override
                public void onChecked(long key) {
                    refreshProgramList(programsMap.get(key), mFlag);
                    mFlag = false;
                }
            }, true);
        }

        @Override
        protected boolean refreshable(Object[] result, TaskError error) {
            // Refreshing continues only while the user is signed in, whatever the result or error.
            return mAccount.hasSignIn();
        }

        @Override
        protected void onError(TaskError error, boolean refreshing) {
            // Only a failure on the first load replaces the list with the error text; a failed
            // refresh keeps the old list.
            if (!refreshing) {
                mLastPlayedView = null;
                mLoading_ProgramsList.setVisibility(View.GONE);
                mError_ProgramText.setVisibility(View.VISIBLE);
                mScroll_ProgramsList.setVisibility(View.GONE);
                mProgramsList.setVisibility(View.GONE);
            }
        }

        /**
         * Rebuilds the rows for one day. It keeps focus on the same row index, re-marks the
         * playing entry while it is still playable, and colours rows by playability. When select
         * is true, it also scrolls to the entry airing now.
         */
        private void refreshProgramList(ArrayList<ChannelProgram> programs, boolean select) {
            mLastPlayedView = null;
            // The day shown is the list whose rows completion moves on in.
            ChannelsHolder.this.programs = programs;
            // The focus index is read before removeAllViews so the same position can take focus
            // among the new rows.
            View focusView = mProgramsList.getFocusedChild();
            int focusIndex = -1;
            if (focusView != null) {
                focusIndex = mProgramsList.indexOfChild(focusView);
            }
            mProgramsList.removeAllViews();
            if (programs != null) {
                final boolean hasSignIn = mAccount.hasSignIn();
                boolean canPlay;
                final long currentTime = System.currentTimeMillis();
                View currentView = null;
                for (int i = 0, c = programs.size(); i < c; i++) {
                    final ChannelProgram item = programs.get(i);
                    View view = getLayoutInflater().inflate(R.layout.item_channel_program, mProgramsList, false);
                    TextView startTime = (TextView) view.findViewById(R.id.program_starttime);
                    TextView name = (TextView) view.findViewById(R.id.program_name);
                    // A row is playable when the channel has access, the user is signed in, and
                    // the entry's isPlay flag is set.
                    canPlay = !canAccess ? false : ((hasSignIn && item.isPlay()) ? true : false);
                    // The current entry is matched by id, ignoring case, so a refreshed copy
                    // replaces it. If the copy is no longer playable, the selection is dropped.
                    if (mCurrProgram != null && mCurrProgram.getId().equalsIgnoreCase(item.getId())) {
                        if (canPlay) {
                            mLastPlayedView = view;
                            mCurrProgram = item;
                            view.setBackgroundResource(R.drawable.channel_program_bg_sel);
                        } else {
                            mLastPlayedView = null;
                            mCurrProgram = null;
                        }
                    }
                    // An entry airs now when start <= now < end; the last such row wins.
                    if (select && item.getStartTimeMillis() <= currentTime && item.getEndTimeMillis() > currentTime) {
                        currentView = view;
                    }
                    // Characters 11 to 16 of a start in yyyy-MM-dd HH:mm:ss form are HH:mm.
                    startTime.setText(item.getStart().substring(11, 16));
                    name.setText(item.getName());
                    if (canPlay) {
                        startTime.setTextColor(COLOR_PROGRAM_ENABLED);
                        name.setTextColor(COLOR_PROGRAM_ENABLED);
                        startTime.setTypeface(Typeface.DEFAULT_BOLD);
                        name.setTypeface(Typeface.DEFAULT_BOLD);
                    } else {
                        startTime.setTextColor(COLOR_PROGRAM_DISABLED);
                        name.setTextColor(COLOR_PROGRAM_DISABLED);
                        startTime.setTypeface(Typeface.DEFAULT);
                        name.setTypeface(Typeface.DEFAULT);
                    }
                    String itemId = item.getId();

                    if (i == focusIndex) {
                        view.requestFocus();
                    }
                    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                focusManager.onFocused(v, R.id._last_focused_program);
                            }
                            mProgramsCalPanel.setBackgroundResource(hasFocus ? R.drawable.channel_cal_bg_sel : R.drawable.channel_cal_bg);
                        }
                    });
                    // Copied into a final local so the click listener sees this row's playability.
                    final boolean z = canPlay;
                    view.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // A playable row becomes the timeshift program. Clicking the row that
                            // is already playing goes full screen, while clicking another row
                            // moves the highlight and opens that row. A non-playable row opens
                            // sign-in only when the user is signed out.
                            if (z) {
                                mCurrProgram = item;
                                mCurrPlayType = "timeshift";
                                // Ids shaped a|b|c supply pid and eid from the first two parts;
                                // any other shape keeps the previous values.
                                String[] currProInfo = mCurrProgram.getId().split("\\|");
                                if (currProInfo.length == 3) {
                                    mCurrPid = currProInfo[0];
                                    mCurrEid = currProInfo[1];
                                }
                                if (mLastPlayedView == v) {
                                    if (mVideoView != null) {
                                        mVideoView.setFullScreen(true);
                                    }
                                } else {
                                    if (mLastPlayedView != null) {
                                        mLastPlayedView.setBackgroundResource(R.drawable.channel_program_item_state);
                                    }
                                    v.setBackgroundResource(R.drawable.channel_program_bg_sel);
                                    mLastPlayedView = v;
                                    if (mDefaultVideoTask != null) {
                                        mDefaultVideoTask.tryOpenProgram();
                                    }
                                }
                            } else if (!hasSignIn) {
                                startActivity(SIGN_IN_PAGE_ID, null, true);
                            }
                        }
                    });
                    mProgramsList.addView(view);
                }
                if (currentView != null) {
                    final View temp = currentView;
                    // The scroll is posted so it runs after layout has given the new row its top
                    // offset.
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

    /****************************************
     * FIELDS
     ****************************************/

    private final MediaEventListener mMediaEventListener = new MediaEventListenerImpl() {

        /**
         * Called when media is ready to be played.
         */
        public void onPrepared() {
            // Copies the selection fields into the fields tvdstatlog reports and marks the play
            // start, so the report describes what actually began playing even if the selection
            // changes afterwards.
            mAlias = mCurrAlias;
            mPlayType = mCurrPlayType;
            mPid = mCurrPid;
            mEid = mCurrEid;
            vodStartTime = System.currentTimeMillis();
            if (!mVideoView.isFullScreen()) {
                mVideoView.setFullScreen(false);
            }
        }

        // Advances to the next guide entry of the day shown when it can be played. Otherwise the
        // current channel's lookup runs again and plays it live.
        public void onCompletion() {
            // indexOf searches the rows of the day shown. An entry from another day, or live play
            // with mCurrProgram null, gives -1 and falls back to live.
            int indexlist = programs != null ? programs.indexOf(mCurrProgram) : -1;
            ChannelProgram nextProgram = indexlist >= 0 && indexlist + 1 < programs.size() ? programs.get(indexlist + 1) : null;
            if (nextProgram != null && nextProgram.isPlay()) {
                if (mCurrProgram != null) {
                    mCurrProgram = nextProgram;
                    String[] currProInfo = mCurrProgram.getId().split("\\|");
                    if (currProInfo.length == 3) {
                        mCurrPid = currProInfo[0];
                        mCurrEid = currProInfo[1];
                    }
                    mDefaultVideoTask.tryOpenProgram();
                }
                // For example, when entry 3 of 10 ends and entry 4 is playable, mCurrProgram
                // becomes entry 4, row 3 loses the highlight and row 4 gains it.
                if (indexlist != -1) {
                    mProgramsList.getChildAt(indexlist).setBackgroundResource(R.drawable.channel_program_bg);
                    mProgramsList.getChildAt(indexlist + 1).setBackgroundResource(R.drawable.channel_program_bg_sel);
                }
                mLastPlayedView = mProgramsList.getChildAt(indexlist + 1);

            } else {
                // mCurrProgram must be cleared first, because DefaultVideoTask.onPostExecute would
                // otherwise route to tryOpenProgram.
                mCurrProgram = null;
                mCurrPlayType = "live";
                if (mLastPlayedView != null) {
                    mLastPlayedView.setBackgroundResource(R.drawable.channel_program_item_state);
                    mLastPlayedView = null;
                }
                if (mDefaultVideoTask == null) {
                    mDefaultVideoTask = new DefaultVideoTask();
                }
                mDefaultVideoTask.execute();

            }
        }

        public void onBufferingCompleted(long buffertime) {

        }

        /**
         * Called when media is released.
         */
        public void onReleaseMedia() {
            // Marks the play end and reports the session; tvdstatlog sends only when both times
            // are set and the end is after the start.
            vodEndTime = System.currentTimeMillis();
            tvdstatlog();
        }

        /**
         * Called when an error happened.
         */
        public void onError(String errorMessage) {
        }

    };


    /**
     * Recreated for each channel and destroyed before being replaced.
     */
    private ChannelGuideTask mChannelGuideTask;

    /**
     * Reused across channels; null while a geo-blocked channel is tuned.
     */
    private DefaultVideoTask mDefaultVideoTask;

    /**
     * Posts the delayed hiding of the channel number panel in channelUpKeyEvent.
     */
    private Handler mHandler;

    private ChannelHandler mChannelHandler;

    private CustomData.Account mAccount;

    /**
     * onCompletion looks up the entry after mCurrProgram in this list.
     */
    private ArrayList<ChannelProgram> programs;

    public NLVideoView mVideoView;

    private KylinTvReceiver mKylinTvReceiver;

    private CommonVideoController mVideoController;

    private Toast mToast;

    private View mLoading_Page;

    private View mRefresh_Page;

    private View mContent_Page;

    private String mImageBase;

    private KylinTvCalendar mCalendarView;

    private KylinTvHScrollView mTitleScroll;

    private ChannelListAdapter mChannelListAdapter;

    private LinearLayout mProgramsList;

    private ScrollView mScroll_ProgramsList;

    /**
     * Full channel list from shared data, set in checkStatus.
     */
    private Channel[] mChannels_Subscribed_All;

    /**
     * Subset with access, built on first need by resetTitleScroll and reset to null whenever
     * checkStatus reloads the full list.
     */
    private Channel[] mChannels_Subscribed_Only;

    private View mProgramsCalPanel;

    /**
     * Guide entry being played as timeshift; null while playing live.
     */
    private ChannelProgram mCurrProgram;

    /***********************播放统计******************************/
    private String mCurrAlias;

    /**
     * mAlias, mPlayType, mPid and mEid are copies of the mCurr* fields taken in onPrepared and
     * reported by tvdstatlog; TvdstatlogTask clears them after sending.
     */
    private String mAlias;

    /**
     * Either "live" or "timeshift", set when a channel or guide row is chosen.
     */
    private String mCurrPlayType;

    private String mPlayType;

    private String mCurrPid;

    private String mPid;

    private String mCurrEid;

    private String mEid;

    /**
     * Milliseconds since the epoch, like vodStartTime; 0 means unset, which stops tvdstatlog from
     * sending.
     */
    private long vodEndTime;

    private long vodStartTime;

    /**
     * Built in tvdstatlog and read later by TvdstatlogTask.doInBackground.
     */
    private String logUrl;

    private final FocusManager focusManager = new FocusManager();

    /**
     * Milliseconds (ten minutes) passed to the guide task's refresh for signed-in users.
     */
    private long refreshFrequency = 600000;

    /**
     * Smallest power of ten above the highest channel rank (1000 for 345); getChannelId pads
     * against it.
     */
    private int mMaxRank;

    /**
     * Digit count of the highest rank (3 for 345).
     */
    private int mMaxDigit;

    private TextView mChannelId;

    private TextView mChannelName;

    private View mLoading_ProgramsList;

    private View mTitlePanel;

    private View mVideoBgPanel;

    private View mVideoFocusFrame;

    private View mVideoBlockTLPanel;

    private View mVideoBlockBRPanel;

    private TextView mVideoPromo;

    private TextView mFullTip;

    private TextView mError_ProgramText;

    private View mProgramsListPanel;

    private View mLastSelectedView;

    /**
     * Guide row highlighted as playing; reset whenever the rows are rebuilt or the channel
     * changes.
     */
    private View mLastPlayedView;

    private int mCurrentTabId;

    public void setCurrentTabId(int currentTabId) {
        this.mCurrentTabId = currentTabId;
    }

    /****************************************
     * PROTECTED METHODS
     ****************************************/

    @Override
    protected LazyImageFetcher.ImageOptions getImageOptions() {
        // Turns on caching for the channel logos that the strip loads.
        LazyImageFetcher.ImageOptions options = super.getImageOptions();
        options.cacheImages = true;
        return options;
    }

    /****************************************
     * PUBLIC METHODS
     ****************************************/

    @Override
    public void onCreate() {
        super.onCreate();
        // Stays -1 until setCurrentTabId is called; tiles use it as their up-focus target.
        mCurrentTabId = -1;
        try {
            KylinTvReceiver.register(getContext(), mKylinTvReceiver = new KylinTvReceiver(this));
        } catch (AlreadyDestroyedException ignore) {
        }
        mChannelHandler = new ChannelHandler();
        try {
            // mAccount must be set before checkStatus, because resetTitleScroll calls hasSignIn on
            // it; initComponents must bind the views first.
            mAccount = ((CustomData) getContext().getCustomData()).account;
            initComponents();
            checkStatus();
        } catch (AlreadyDestroyedException ignore) {
        }
        // Created last; only channelUpKeyEvent uses it.
        mHandler = new Handler();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers with the parent MainActivity while visible, and onStop clears the
        // registration.
        setChannelsHolder(this);
        if (mVideoView != null) {
            mVideoView.play();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        setChannelsHolder(null);
        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    @Override
    public void onDestroy() {
        // Pending delayed channel selections are removed before the holder is torn down.
        try {
            KylinTvReceiver.unregister(getContext(), mKylinTvReceiver);
        } catch (AlreadyDestroyedException ignore) {
        }
        if (mChannelHandler != null) {
            mChannelHandler.removeMessages(MSG_SELECT_CHANNEL);
        }
        super.onDestroy();
        // The video view is released after super.onDestroy and set to null, so the null checks
        // elsewhere skip it.
        if (mVideoView != null) {
            mVideoView.release();
            mVideoView = null;
        }
    }

    @Override
    public boolean interceptBackEvent() {
        return false;
    }

    @Override
    public boolean interceptMediaKey(int mediaKeyEvent) {
        return false;
    }

    @Override
    public String getTitle(Context context) {
        return context.getApplicationContext().getResources().getString(R.string.TAB_TITLE_CHANNELS);
    }

    @Override
    public int getLayout() {
        return R.layout.holder_channels;
    }

    /**
     * Message 0 re-reads the channel status from shared data; all other values are ignored.
     */
    @Override
    public void handleMessage(int msg) {
        switch (msg) {
            case 0:
                try {
                    checkStatus();
                } catch (AlreadyDestroyedException ignore) {
                }
                break;
        }
    }

    @Override
    public void onSubscribedOnlyChanged() {
        try {
            // Rebuilds the strip from the cached lists; it does not fetch anything.
            resetTitleScroll();
        } catch (AlreadyDestroyedException ignore) {
        }
    }

    /**
     * Time of the latest channel key press; the delayed hide only acts if no press came within
     * 1500 ms.
     */
    private long timeInterval;

    /**
     * Acts only in full-screen live play with the control bar hidden. LEFT picks the next lower
     * rank and wraps to the highest; RIGHT picks the next higher rank and wraps to the lowest.
     * With ranks 2, 5, 9 and current rank 5, LEFT gives 2 and RIGHT gives 9; from 9, RIGHT gives
     * 2.
     */
    public void channelUpKeyEvent(final int keyCode, final TextView numberPanel) {
        try {
            if (mChannelListAdapter != null && mVideoController.isFullScreen()
                    && !mVideoController.isShowingControlBar() && mVideoController.isLive()) {
                timeInterval = (new Date()).getTime();
                int[] rankArray = getChannelData();
                int number = -1;
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (mCurrRank > rankArray[0]) {
                        for (int i = 0; i < rankArray.length; i++) {
                            // The first rank not below the current one marks the spot, and the
                            // element before it is the answer. Index 0 cannot match because the
                            // current rank is above rankArray[0].
                            if (mCurrRank > rankArray[0] && rankArray[i] >= mCurrRank) {
                                number = rankArray[i - 1];
                                break;
                            }
                        }
                    } else {
                        number = rankArray[rankArray.length - 1];
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (mCurrRank < rankArray[rankArray.length - 1]) {
                        for (int i = 0; i < rankArray.length; i++) {
                            if (rankArray[i] > mCurrRank) {
                                number = rankArray[i];
                                break;
                            }
                        }
                    } else {
                        number = rankArray[0];
                    }
                }
                // A result of 0 or below, including no match, leaves the channel unchanged.
                if (number > 0) {
                    changeChannel(number);
                    numberPanel.setText(number + "");
                    numberPanel.setVisibility(View.VISIBLE);
                    mVideoFocusFrame.setVisibility(View.VISIBLE);
                    mVideoFocusFrame.requestFocus();
                    // Each press restarts the 1500 ms window; earlier posted tasks see a newer
                    // timeInterval and leave the panel shown.
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            long lastTime = (new Date()).getTime();
                            if ((lastTime - timeInterval) >= 1500) {
                                numberPanel.setVisibility(View.GONE);
                            }
                        }
                    }, 1500);
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Moves the strip position by one without wrapping, so presses past the first or last channel
     * are ignored.
     */
    public void handleChannelKeyEvent(int keyCode) {
        if (mChannelListAdapter != null) {
            int position = mChannelListAdapter.mLastPosition + ((keyCode == KEYCODE_CHANNEL_PREV) ? -1 : 1);
            if (position >= 0 && position < mChannelListAdapter.getCount()) {
                mTitleScroll.initSelectedView(null, position, mVideoView.isFullScreen());
            }
        }
    }

    public int[] getChannelData() {
        return mChannelListAdapter.getData();
    }

    public int getMaxDigit() {
        return mMaxDigit;
    }

    public int getCurrRank() {
        return mCurrRank;
    }

    /**
     * Finds the first channel with the given rank and selects it unless it is already tuned; an
     * unknown rank does nothing.
     */
    public void changeChannel(int rank) {
        if (mChannelListAdapter != null) {
            Channel channel;
            for (int i = 0, c = mChannelListAdapter.getCount(); i < c; i++) {
                channel = mChannelListAdapter.data[i];
                if (channel.getRank() == rank) {
                    if (mChannelListAdapter.mLastPosition != i) {
                        mTitleScroll.initSelectedView(null, i, mVideoView.isFullScreen());
                    }
                    return;
                }
            }
        }
    }

    /**
     * Binds every view and attaches the media listener; checkStatus and the adapters depend on
     * these fields.
     */
    private void initComponents() throws AlreadyDestroyedException {
        mLoading_Page = findViewById(R.id.loading_page);
        mRefresh_Page = findViewById(R.id.refresh_page);
        mContent_Page = findViewById(R.id.content_page);
        mLoading_ProgramsList = findViewById(R.id.loading_programs_list);
        mTitlePanel = findViewById(R.id.title_panel);
        mVideoBgPanel = findViewById(R.id.video_bg_panel);
        mVideoFocusFrame = findViewById(R.id.video_focus_frame);
        mVideoBlockTLPanel = findViewById(R.id.video_block_t_l_panel);
        mVideoBlockBRPanel = findViewById(R.id.video_block_b_r_panel);
        mProgramsCalPanel = findViewById(R.id.programs_list_cal_panel);
        mProgramsListPanel = findViewById(R.id.programs_list_panel);
        mChannelId = (TextView) findViewById(R.id.channel_id);
        mChannelName = (TextView) findViewById(R.id.channel_name);
        mVideoPromo = (TextView) findViewById(R.id.video_promo);
        mFullTip = (TextView) findViewById(R.id.full_tip);
        mError_ProgramText = (TextView) findViewById(R.id.error_programs_list);
        mVideoView = (NLVideoView) findViewById(R.id.video_view);
        mScroll_ProgramsList = (ScrollView) findViewById(R.id.scroll_programs_list);
        mProgramsList = (LinearLayout) findViewById(R.id.programs_list);
        mCalendarView = (KylinTvCalendar) findViewById(R.id.calendar_view);
        mTitleScroll = (KylinTvHScrollView) findViewById(R.id.title_scroll);
        mVideoView.setFullScreen(false);
        mVideoView.addMediaEventListener(mMediaEventListener);
        mVideoController = (CommonVideoController) findViewById(R.id.d_video_controller);
        mCalendarView.setOnCalFocusChangeListener(new KylinTvCalendar.OnCalFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mProgramsCalPanel.setBackgroundResource(R.drawable.channel_cal_bg_sel);
                } else {
                    mProgramsCalPanel.setBackgroundResource(R.drawable.channel_cal_bg);
                }
            }
        });
    }


    /**
     * An absent KEY_CHANNELS_ALL_STATUS shows the loading page. Status 0 with data shows the
     * content and builds the strip, and status 0 without data changes nothing. Any other value
     * shows the refresh page.
     */
    private void checkStatus() throws AlreadyDestroyedException {
        Integer status;
        ChannelAll result;
        final HashMap<String, Object> sharedData = getSharedData();
        status = (Integer) sharedData.get("KEY_CHANNELS_ALL_STATUS");
        if (status == null) {
            mLoading_Page.setVisibility(View.VISIBLE);
            mRefresh_Page.setVisibility(View.GONE);
            mContent_Page.setVisibility(View.GONE);
        } else {
            switch (status.intValue()) {
                case 0:
                    result = (ChannelAll) sharedData.get("KEY_CHANNELS_ALL_DATA");
                    if (result != null) {
                        mLoading_Page.setVisibility(View.GONE);
                        mRefresh_Page.setVisibility(View.GONE);
                        mContent_Page.setVisibility(View.VISIBLE);
                        final Button titleScrollLeft = (Button) findViewById(R.id.title_scroll_left);
                        final Button titleScrollRight = (Button) findViewById(R.id.title_scroll_right);
                        final View.OnClickListener listener = new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (mTitleScroll != null) {
                                    switch (v.getId()) {
                                        case R.id.title_scroll_left:
                                            mTitleScroll.pageScroll(View.FOCUS_LEFT);
                                            break;
                                        case R.id.title_scroll_right:
                                            mTitleScroll.pageScroll(View.FOCUS_RIGHT);
                                            break;
                                    }
                                }
                            }
                        };
                        titleScrollLeft.setOnClickListener(listener);
                        titleScrollRight.setOnClickListener(listener);
                        final Channel[] channels = result.getChannels();
                        if (channels != null && channels.length > 0) {
                            // The last channel's rank is taken as the highest rank; the loop
                            // counts its digits and the matching power of ten.
                            final int lastRank = channels[channels.length - 1].getRank();
                            int tmp = 10;
                            int maxDigit = 1;
                            while (tmp <= lastRank) {
                                tmp = tmp * 10;
                                maxDigit++;
                            }
                            mMaxRank = tmp;
                            mMaxDigit = maxDigit;
                        }
                        mImageBase = result.getImageBase();
                        mChannels_Subscribed_All = channels;
                        // Clearing the subset makes resetTitleScroll rebuild it from the new list.
                        mChannels_Subscribed_Only = null;
                        mTitleScroll.initScrollBtns(titleScrollLeft, titleScrollRight);
                        resetTitleScroll();
                    }
                    break;

                default:
                    showError();
                    break;
            }
        }
    }

    private int mCurrRank;

    /**
     * Picks the strip contents: the subset with access when signed in with subscribed-only on,
     * otherwise every channel. Signed-in users with no accessible channel get an alert. It then
     * reselects the last-used channel by id, or position 0 if that id is not found.
     */
    private void resetTitleScroll() throws AlreadyDestroyedException {
        boolean isSubscribedOnly;
        final BaseTabbedActivity context = getContext();
        if (mAccount.hasSignIn() && SettingsUtil.isSubscribedOnly(context)) {
            isSubscribedOnly = true;
        } else {
            isSubscribedOnly = false;
        }
        ArrayList<Channel> channels = new ArrayList<Channel>();
        for (Channel channel : mChannels_Subscribed_All != null ? mChannels_Subscribed_All : new Channel[0]) {
            if (channel.getAccess()) {
                channels.add(channel);
            }
        }
        if (isSubscribedOnly) {
            if (mChannels_Subscribed_Only == null && mChannels_Subscribed_All != null) {
                // In this branch the alert shows only when the subset is first built.
                if (mAccount.hasSignIn() && channels.size() == 0) {
                    alertMsg(R.string.VIDEO_ERR_NO_ANY_CHANNELS);
                }
                mChannels_Subscribed_Only = new Channel[channels.size()];
                for (int i = 0; i < mChannels_Subscribed_Only.length; i++) {
                    mChannels_Subscribed_Only[i] = channels.get(i);
                }
            }
            mChannelListAdapter = new ChannelListAdapter(mChannels_Subscribed_Only);
        } else {
            if (mAccount.hasSignIn() && channels.size() == 0) {
                alertMsg(R.string.VIDEO_ERR_NO_ANY_CHANNELS);
            }
            mChannelListAdapter = new ChannelListAdapter(mChannels_Subscribed_All);
        }
        mTitleScroll.setAdapter(mChannelListAdapter, true);
        String lastChannelId = SettingsUtil.getLastChannelId(context);
        int selectPosition = 0;
        int count = mChannelListAdapter.getCount();
        if (count > 0) {
            if (lastChannelId != null) {
                for (int i = 0; i < count; i++) {
                    if (lastChannelId.equals(mChannelListAdapter.data[i].getId())) {
                        selectPosition = i;
                        break;
                    }
                }
            }
            // An empty list selects nothing and leaves the video untouched.
            mTitleScroll.initSelectedView(null, selectPosition, mVideoView.isFullScreen());
        }
    }

    /****************************************
     * PRIVATE METHODS
     ****************************************/

    private void setChannelsHolder(ChannelsHolder channelsHolder) {
        // Failures, such as a parent that is not a MainActivity, are ignored.
        try {
            ((MainActivity) getContext().getParent()).setChannelsHolder(channelsHolder);
        } catch (Exception ignore) {
        }
    }

    private void showError() {
        // Clicking the refresh page asks the hosting ChannelActivity to reload its data.
        mRefresh_Page.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try {
                    ((ChannelActivity) getContext()).refreshData();
                } catch (AlreadyDestroyedException ignore) {
                }
            }
        });
        mLoading_Page.setVisibility(View.GONE);
        mRefresh_Page.setVisibility(View.VISIBLE);
        mContent_Page.setVisibility(View.GONE);
    }

    private void showToast(String text) {
        try {
            // Cancels the previous toast so that new messages replace it instead of queueing
            // behind it.
            if (mToast != null) {
                mToast.cancel();
            }
            mToast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
            mToast.show();
        } catch (AlreadyDestroyedException ignore) {
        }
    }

    /**
     * A negative resource hides the overlay; otherwise the string is formatted with the name,
     * using "" for null.
     */
    private void showVideoPromo(int res, String name) {
        if (res < 0) {
            mVideoPromo.setVisibility(View.GONE);
            mVideoPromo.setText(null);
        } else {
            mVideoPromo.setVisibility(View.VISIBLE);
            mVideoPromo.setText(String.format(GlobalData.getMyApplication().getResources().getString(res), name == null ? "" : name));
        }
    }

    private void showTipPromo(int res) {
        if (res < 0) {
            mFullTip.setVisibility(View.GONE);
            mFullTip.setText(null);
        } else {
            // The tip shows only in the small view while the video has focus; a negative resource
            // hides it.
            if (!mVideoView.isFullScreen() && mVideoView.hasFocus()) {
                mFullTip.setVisibility(View.VISIBLE);
                mFullTip.setText(getString(res));
            }
        }
    }

    /**
     * Shows a one-button dialog with the given message resource.
     */
    private void alertMsg(int msg) {
        AlertDialog.Builder alertBuilder = null;
        try {
            alertBuilder = new AlertDialog.Builder(getContext());
        } catch (AlreadyDestroyedException e) {
            e.printStackTrace();
        }
        alertBuilder.setTitle(null);
        alertBuilder.setMessage(msg);
        alertBuilder.setNegativeButton(R.string.ALERT_DIALOG_BUTTON_OK, null);
        alertBuilder.show();
    }

    /**
     * Builds the stats URL from the copies taken in onPrepared, the play times, the uid and the
     * tenant of the account's region; pid and eid are blank for live play. The request goes out
     * only when the start is positive and the end comes after it.
     */
    private void tvdstatlog() {
        try {
            CustomData.Region regioninfo = null;
            final CustomData customData = (CustomData) getContext().getCustomData();
            final CustomData.Account account = customData.account;
            String region = account.getRegion();
            if (region != null) {
                regioninfo = customData.tenantInfo.get(region);
            }
            logUrl = super.getContext().getConfigManager().getValue("tvdstatlogUrl", null, new String[]{"playTime", String.valueOf(vodStartTime)}, new String[]{"endTime", String.valueOf(vodEndTime)}, new String[]{"location", "channel"}, new String[]{"alias", mAlias}, new String[]{"pid", "live".equals(mPlayType) ? "" : mPid}, new String[]{"eid", "live".equals(mPlayType) ? "" : mEid}, new String[]{"playType", mPlayType}, new String[]{"uid", ((CustomData) getContext().getCustomData()).account.getUid()}, new String[]{"tenant", regioninfo == null ? "" : regioninfo.tenant});
            if (vodStartTime > 0 && vodEndTime > 0 && vodEndTime > vodStartTime) {
                new TvdstatlogTask().execute();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the stats request in the background, then clears the copies and times so the next
     * session starts from zero.
     */
    private class TvdstatlogTask extends BaseTabbedHolder.Task<String> {

        @Override
        protected boolean onPreExecute(boolean refreshing) {
            return true;
        }

        @Override
        protected String doInBackground() throws NotFoundException, ConnectionException, ParserException {
            String result = "";
            try {
                // Request failures are caught here, so onPostExecute still runs and clears the
                // copies.
                result = HttpDataService.getRemoteData(logUrl);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result, boolean refreshing) {
            mPlayType = "";
            mPid = "";
            mEid = "";
            mAlias = "";
            vodStartTime = 0;
            vodEndTime = 0;
        }

        @Override
        protected void onError(TaskError error, boolean refreshing) {
        }

    }
}

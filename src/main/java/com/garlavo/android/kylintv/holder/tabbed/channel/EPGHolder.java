/*
 * Builds an electronic program guide tab: a column of channel rows beside a grid of program cells
 * laid against a 24-hour time bar, with a calendar to pick the day shown. onCreate caches static
 * sizes and colors, wires the views and reads the shared channel status. The guide starts loading
 * only once both the channel array and the on-screen row count are known; tryLoadChannels is
 * called from both places so whichever arrives second starts it. ChannelGuideTask then fetches one
 * screenful of channels per run, groups their programs by day and row, converts them to pixel
 * spans with filler cells, and merges them into mChannelEpgs for the calendar's selected day. The
 * more button runs the task again for the next batch, advancing mCurrentChannelsCount.
 */
package com.garlavo.android.kylintv.holder.tabbed.channel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garlavo.android.common.exception.ConnectionException;
import com.garlavo.android.common.exception.NotFoundException;
import com.garlavo.android.common.exception.ParserException;
import com.garlavo.android.common.parser.CommonParser;
import com.garlavo.android.common.task.TaskError;
import com.garlavo.android.common.util.Log;
import com.garlavo.android.common.util.StringUtil;
import com.garlavo.android.kylintv.activity.BaseTabbedActivity;
import com.garlavo.android.kylintv.activity.ChannelActivity;
import com.garlavo.android.kylintv.bean.Channel;
import com.garlavo.android.kylintv.bean.ChannelAll;
import com.garlavo.android.kylintv.bean.ChannelEPG;
import com.garlavo.android.kylintv.bean.ChannelGuide;
import com.garlavo.android.kylintv.bean.ChannelProgram;
import com.garlavo.android.kylintv.bean.CustomData;
import com.garlavo.android.kylintv.holder.BaseTabbedHolder;
import com.garlavo.android.kylintv.widget.KylinTvCalendar;
import com.garlavo.android.kylintv.widget.KylinTvEpgView;
import com.garlavo.android.kylintv.widget.KylinTvRelativeLayout;
import com.garlavo.android.kylintv.widget.TwoDimensionalScrollView;
import com.garlavo.android.tablet.kylintv.R;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TimeZone;

/**
 * Electronic Program Guide
 */
public class EPGHolder extends BaseTabbedHolder {
    /**
     * Guards the static cache so resources are read once per process; the values are shared by
     * every holder and by the static ChannelEpgItem views.
     */
    private static boolean sInitialized = false;

    /**
     * Set again on each onCreate from the account; setView uses it to pick the normal or disabled
     * text color.
     */
    private static boolean sHasSignIn;
    private static int sTextSize;
    private static int sTextPadding_H;
    private static int sTextPadding_V;
    /**
     * Pixels per minute; every conversion from seconds to pixels in the grid and the time bar goes
     * through this value.
     */
    private static int sMinute_Width;
    private static int sSuggestRow_Height;
    /**
     * A gap between two consecutive programs narrower than this is absorbed by stretching the
     * later program left instead of inserting a filler cell.
     */
    private static int sMaxTolerateError_Width;

    /**
     * Width of a whole day in pixels; with 2 pixels per minute it is 2 * 24 * 60 = 2880.
     */
    private static int sTimeBarTotal_Width;

    private static int sTextColor_Normal;
    private static int sTextColor_Disabled;
    private static int sTextBgColor_Focused;
    /**
     * Background palette cycled by row index plus cell index, so neighbouring cells in a row and
     * in a column get different colors.
     */
    private static int[] sTextBgColors;
    private static final int DAY_SECONDS = 60 * 60 * 24;

    /**
     * One third of the more button's scaled height is treated as transparent and allowed to
     * overlap the grid.
     */
    private static final float MORE_TRANSPARENT_RATIO = 3.0f;


    private View mLoading_Epg;

    private View mLoading_Page;
    private View mRefresh_Page;
    private View mContent_Page;

    private View mTimeBar_Panel;
    private Button mMoreButton;
    private ViewGroup mEgpList;
    private ViewGroup mTimeBarList;
    private ViewGroup mChannelsList;
    private ScrollView mChannelsScroll;
    private KylinTvCalendar mCalendarView;
    private HorizontalScrollView mTimeBarScroll;
    private TwoDimensionalScrollView mEpgScroll;

    /**
     * Row order of the guide: a channel's index in this array is the row index used by the maps,
     * the item lists and the channel column.
     */
    private Channel[] mChannels;
    /**
     * Lowercased channel id to row index; filled batch by batch in onPreExecute and read in
     * doInBackground to place each returned channel.
     */
    private HashMap<String, Integer> mChannelsIndexMap;
    /**
     * First power of ten above the highest channel rank, used by getChannelId to zero-pad numbers
     * to equal width.
     */
    private int mMaxRank;
    /**
     * Number of rows that fit on screen and the size of each load batch; stays 0 until the first
     * layout.
     */
    private int mLoadChannelsCount;
    /**
     * Rows whose guide has been loaded; also the start index of the next batch.
     */
    private int mCurrentChannelsCount;
    private int mItemHeight;
    private ChannelGuideTask mChannelGuideTask;
    /**
     * Day start in milliseconds mapped to an array of length mChannels.length indexed by row;
     * slots stay null for channels with no programs that day.
     */
    private HashMap<Long, ChannelEpgItemsList[]> mChannelEpgs;

    /**
     * Reads all sizes and colors once; must run before any ChannelEpgItem builds a view, since
     * setView reads these statics.
     */
    public static void initialize(Context context) {
        if (!sInitialized) {
            Resources resources = context.getResources();
            sTextSize = resources.getDimensionPixelSize(R.dimen.epg_text_size);
            sTextPadding_H = resources.getDimensionPixelSize(R.dimen.epg_text_padding_horizontal);
            sTextPadding_V = resources.getDimensionPixelSize(R.dimen.epg_text_padding_vertical);
            sMinute_Width = resources.getDimensionPixelSize(R.dimen.epg_minute_width);
            sSuggestRow_Height = resources.getDimensionPixelSize(R.dimen.epg_suggest_row_height);
            sMaxTolerateError_Width = resources.getDimensionPixelSize(R.dimen.epg_max_tolerate_error_width);

            sTimeBarTotal_Width = sMinute_Width * 24 * 60;

            sTextColor_Normal = resources.getColor(R.color.epg_text_color_normal);
            sTextColor_Disabled = resources.getColor(R.color.epg_text_color_disabled);
            sTextBgColor_Focused = resources.getColor(R.color.epg_text_bg_color_focused);
            sTextBgColors = resources.getIntArray(R.array.epg_text_bg_colors);

            sInitialized = true;
        }
    }

    /**
     * Static values are initialized before initComponents, and views are bound before checkStatus
     * changes their visibility; a destroyed context ends setup silently.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mChannelGuideTask = new ChannelGuideTask();
        try {
            BaseTabbedActivity context = getContext();

            initialize(context);

            sHasSignIn = ((CustomData) context.getCustomData()).account.hasSignIn();

            initComponents();
            checkStatus();
        } catch (AlreadyDestroyedException e) {
            // Didn't care
        }
    }

    @Override
    public String getTitle(Context context) {
        Log.i("devtag1", "" + context.getApplicationContext().getResources().getString(R.string.SETTINGS_TITLE_LOGIN));
       return   context.getApplicationContext().getResources().getString(R.string.TAB_TITLE_EPG);
    }

    @Override
    public int getLayout() {
        return R.layout.holder_epg;
    }

    /**
     * Message 0 re-reads the shared channel status and updates the pages; other values are
     * ignored.
     */
    @Override
    public void handleMessage(int what) {
        switch (what) {
            case 0:
                try {
                    checkStatus();
                } catch (AlreadyDestroyedException e) {
                    // Didn't care
                }
                break;
        }
    }

    private void initComponents() throws AlreadyDestroyedException {
        mLoading_Epg = findViewById(R.id.loading_epg);
        mLoading_Page = findViewById(R.id.loading_page);
        mRefresh_Page = findViewById(R.id.refresh_page);
        mContent_Page = findViewById(R.id.content_page);

        mTimeBar_Panel = findViewById(R.id.time_bar_panel);
        mMoreButton = (Button) findViewById(R.id.more_button);
        mEgpList = (ViewGroup) findViewById(R.id.egp_list);
        mTimeBarList = (ViewGroup) findViewById(R.id.time_bar_list);
        mChannelsList = (ViewGroup) findViewById(R.id.channels_list);
        mChannelsScroll = (ScrollView) findViewById(R.id.channels_scroll);
        mCalendarView = (KylinTvCalendar) findViewById(R.id.calendar_view);
        mTimeBarScroll = (HorizontalScrollView) findViewById(R.id.time_bar_scroll);

        mEpgScroll = (TwoDimensionalScrollView) findViewById(R.id.epg_scroll);

        // Loads the next batch of channels; run ignores the click while a load is still in
        // progress.
        mMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChannelGuideTask.run();
            }
        });

        // Consumes every touch so the channel column and time bar cannot be dragged on their own;
        // they only follow the grid scroll.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        };

        mChannelsScroll.setFocusable(false);
        mChannelsScroll.setOnTouchListener(onTouchListener);
        mTimeBarScroll.setFocusable(false);
        mTimeBarScroll.setOnTouchListener(onTouchListener);

        // Keeps the header and side column aligned with the grid: the horizontal offset goes to
        // the time bar, the vertical one to the channel list.
        mEpgScroll.addOnScrollChangedListener(new TwoDimensionalScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                mTimeBarScroll.scrollTo(l, 0);
                mChannelsScroll.scrollTo(0, t);
            }
        });

        mCalendarView.setOnCalFocusChangeListener(new KylinTvCalendar.OnCalFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mTimeBar_Panel.setBackgroundResource(hasFocus ? R.drawable.epg_time_bar_bg_focused : R.drawable.epg_time_bar_bg);
            }
        });

        KylinTvRelativeLayout relativeLayout = (KylinTvRelativeLayout) getContainer();
        // Row count and row height depend on the container's measured size, so they are only known
        // on the first layout.
        relativeLayout.setOnLayoutListener(new KylinTvRelativeLayout.OnLayoutListener() {
            @Override
            public void onFirstLayout(int width, int height) {

                // Get the time bar height
                int timeBarHeight;
                try {
                    timeBarHeight = getContext().getResources().getDimensionPixelSize(R.dimen.epg_time_bar_height);
                } catch (AlreadyDestroyedException e) {
                    return;
                }

                // Calculate the items' count with more panel considered
                Drawable moreDrawable = mMoreButton.getBackground();
                int moreIntrinsicWidth = moreDrawable.getIntrinsicWidth();
                int moreIntrinsicHeight = moreDrawable.getIntrinsicHeight();
                // Scales the button image to full width. Example: width 1000, image 500x100,
                // height 800, time bar 60, suggested row 100 give moreHeight 200, transparent
                // 66.7, channelSpace 606.7, rowCount 6 and mItemHeight ceil(101.1) = 102.
                double moreHeight = (double) (width * moreIntrinsicHeight) / moreIntrinsicWidth;
                double moreTransparentHeight = moreHeight / MORE_TRANSPARENT_RATIO;
                double channelSpace = height - timeBarHeight + moreTransparentHeight - moreHeight;
                int rowCount = (int) (channelSpace / sSuggestRow_Height);
                mItemHeight = (int) Math.ceil(channelSpace / rowCount);

                // If channelSpace is below one suggested row, rowCount is 0 and tryLoadChannels
                // does not start a load.
                mLoadChannelsCount = rowCount;

                // Let the transparent part of the more button overlap the content
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // A negative top margin pulls the button up so its transparent top overlaps the
                // last row.
                params.topMargin = -(int) Math.ceil(moreTransparentHeight);
                mMoreButton.setLayoutParams(params);
                // Try to load channels
                tryLoadChannels();
            }

            @Override
            public void onLayoutChanged(int l, int t, int r, int b) {

            }
        });

        initTimeBar();
    }

    private void initTimeBar() {
        LayoutInflater inflater = getLayoutInflater();
        // Pixels per half hour, the width of one labelled cell.
        int step = sMinute_Width * 30;

        // Half-step spacer so the first label is centred on its half-hour mark.
        View empty = new View(inflater.getContext());
        empty.setLayoutParams(new RelativeLayout.LayoutParams(step / 2, LinearLayout.LayoutParams.MATCH_PARENT));
        mTimeBarList.addView(empty);
        // 47 labelled half-hour cells with a half-step empty cell at each end, so every label is
        // centred on its time mark and the bar is exactly 24 hours wide. Labels run from "0:30"
        // at i = 1 to "23:30" at i = 47.
        for (int i = 1; i < 48; i++) {
            View root = inflater.inflate(R.layout.item_epg_timebar, null);
            TextView text = (TextView) root.findViewById(com.garlavo.android.R.id.text);
            root.setLayoutParams(new RelativeLayout.LayoutParams(step, LinearLayout.LayoutParams.MATCH_PARENT));
            // Hour is i / 2 and odd i adds ":30"; for example i = 5 gives "2:30" and i = 6 gives
            // "3:00".
            text.setText((i / 2) + ((i % 2 == 0) ? ":00" : ":30"));
            mTimeBarList.addView(root);
        }
        empty = new View(inflater.getContext());
        empty.setLayoutParams(new RelativeLayout.LayoutParams(step / 2, LinearLayout.LayoutParams.MATCH_PARENT));
        mTimeBarList.addView(empty);
    }

    /**
     * A null status means channel data is still loading, 0 means it is ready, and any other value
     * shows the refresh page, which asks the activity to reload the channels.
     */
    private void checkStatus() throws AlreadyDestroyedException {
        HashMap<String, Object> sharedData = getSharedData();
        Integer status = (Integer) sharedData.get("KEY_CHANNELS_ALL_STATUS");
        if (status == null) {
            mLoading_Page.setVisibility(View.VISIBLE);
            mRefresh_Page.setVisibility(View.GONE);
            mContent_Page.setVisibility(View.GONE);
        } else {
            switch (status) {
                case 0:
                    ChannelAll result = (ChannelAll) sharedData.get("KEY_CHANNELS_ALL_DATA");
                    if (result != null) {
                        mChannels = result.getChannels();

                        // Get max id length
                        if (mChannels != null && mChannels.length > 0) {
                            // Takes the last channel's rank as the highest; for 135 the loop
                            // multiplies temp to 1000, the first power of ten above it.
                            int maxNum = mChannels[mChannels.length - 1].getRank();
                            int length = 1;
                            int temp = 10;
                            while (temp <= maxNum) {
                                temp *= 10;
                                length++;
                            }
                            mMaxRank = temp;
                        }

                        // Starts loading only if the first layout has already set the row count;
                        // otherwise the layout callback starts it.
                        tryLoadChannels();
                    }
                    break;
                default:
                    showError(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Retry loading the channel data
                                ((ChannelActivity) getContext()).refreshData();
                            } catch (AlreadyDestroyedException e) {
                                // Didn't care
                            }
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Both the channel array and the row count must be ready; the counters and maps are reset so
     * loading restarts from the first channel.
     */
    private void tryLoadChannels() {
        if (mLoadChannelsCount > 0 && mChannels != null) {
            mCurrentChannelsCount = 0;
            mChannelsIndexMap = new HashMap<String, Integer>();
            mChannelEpgs = new HashMap<Long, ChannelEpgItemsList[]>();

            mChannelGuideTask.run();
        }
    }

    private void showError(View.OnClickListener onClickListener) {
        mRefresh_Page.setOnClickListener(onClickListener);

        mLoading_Page.setVisibility(View.GONE);
        mRefresh_Page.setVisibility(View.VISIBLE);
        mContent_Page.setVisibility(View.GONE);
    }

    /**
     * Adds rows only from the current child count up to the loaded count, so repeated calls append
     * just the new batch and never pass the end of mChannels.
     */
    private void appendChannels() {
        LayoutInflater layoutInflater = getLayoutInflater();
        int count = Math.min(mCurrentChannelsCount, mChannels.length);

        for (int i = mChannelsList.getChildCount(); i < count; i++) {
            View root = layoutInflater.inflate(R.layout.item_epg_channellist, null);
            root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mItemHeight));

            View indicator = root.findViewById(R.id.indicator);
            // The tag holds the indicator view that the EPG focus listener shows or hides for this
            // row.
            root.setTag(indicator);

            Channel channel = mChannels[i];
            ((TextView) root.findViewById(R.id.name)).setText(channel.getName());
            ((TextView) root.findViewById(R.id.index)).setText(getChannelId(channel.getRank()));

            mChannelsList.addView(root);
        }
    }

    /**
     * Prepends a zero for each power of ten the rank falls short of mMaxRank. With mMaxRank 1000,
     * rank 7 gives 70 < 1000 and 700 < 1000, so "007"; rank 135 gives 1350, so "135".
     */
    private String getChannelId(int rank) {
        String zeros = "";
        int step = 10;
        while (step * rank < mMaxRank) {
            zeros += "0";
            step *= 10;
        }
        return zeros + rank;
    }

    /**
     * One cell of a channel row: times are seconds from the day's midnight, pixel bounds are
     * filled by ChannelEpgItemsList.invalidate, and the view is created once and cached.
     */
    public static class ChannelEpgItem implements Comparable<ChannelEpgItem> {
        public final int index;
        public int left;
        public int top;
        public int right;
        public int bottom;
        public final int starTime;
        public final int endTime;
        public final ChannelProgram program;

        private KylinTvEpgView.KylinTvEpgTextView mView;

        /**
         * Filler item with no program covering the whole day; invalidate overwrites its bounds and
         * its view is disabled.
         */
        public ChannelEpgItem(int index) {
            this.index = index;
            this.starTime = 0;
            this.endTime = DAY_SECONDS;
            this.program = null;
        }

        /**
         * Clamps the span to one day: a program from 23:30 to 00:30 of the next day gives an end
         * of 88200 seconds, clamped to 86400.
         */
        public ChannelEpgItem(int index, ChannelProgram program, long baseTimeMillis) {
            this.index = index;
            int seconds = getSeconds(program.getStartTimeMillis(), baseTimeMillis);
            this.starTime = Math.max(seconds, 0);
            seconds = getSeconds(program.getEndTimeMillis(), baseTimeMillis);
            this.endTime = Math.min(seconds, DAY_SECONDS);
            this.program = program;
        }

        /**
         * Integer division drops the milliseconds.
         */
        private int getSeconds(long timeMillis, long baseTimeMillis) {
            return (int) ((timeMillis - baseTimeMillis) / 1000);
        }

        /**
         * Orders by start time only; items starting together compare equal and keep their order in
         * the sort.
         */
        @Override
        public int compareTo(ChannelEpgItem another) {
            return starTime < another.starTime ? -1 : starTime == another.starTime ? 0 : 1;
        }

        /**
         * Returns the cached view if one exists; with a null context and no cached view it returns
         * null and the item has no view.
         */
        public KylinTvEpgView.KylinTvEpgTextView createView(Context context, int viewIndex) {
            if (mView == null && context != null) {
                mView = setView(new KylinTvEpgView.KylinTvEpgTextView(context), viewIndex);
            }

            return mView;
        }

        /**
         * Palette slot is (row + cell) modulo palette size; with 3 colors, row 2 gets colors 2, 0,
         * 1 for cells 0, 1, 2. Text uses the normal color only for a signed-in user on a playable
         * program; filler cells are disabled.
         */
        public KylinTvEpgView.KylinTvEpgTextView setView(KylinTvEpgView.KylinTvEpgTextView textView, int viewIndex) {
            textView.setColor(sTextBgColors[(index + viewIndex) % sTextBgColors.length], sTextBgColor_Focused);

            textView.setSingleLine();
            textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sTextSize);
            textView.setGravity(Gravity.BOTTOM | Gravity.LEFT);
            textView.setBackgroundResource(R.drawable.epg_programitem_bg_state);
            textView.setPadding(sTextPadding_H, 0, sTextPadding_H, sTextPadding_V);

            if (program != null) {
                textView.setData(index, program.getStartGMT());
                textView.setText(program.getName());
                if (sHasSignIn && program.isPlay()) {
                    textView.setTextColor(sTextColor_Normal);
                } else {
                    textView.setTextColor(sTextColor_Disabled);
                }
            } else {
                textView.setEnabled(false);
            }

            return textView;
        }
    }

    /**
     * Programs of one channel on one day; invalidate turns them into contiguous, non-overlapping
     * cells that cover the full day width.
     */
    public class ChannelEpgItemsList {
        public final int index;
        private LinkedList<ChannelEpgItem> mEpgs;

        public ChannelEpgItemsList(int index) {
            this.index = index;
            this.mEpgs = new LinkedList<ChannelEpgItem>();
        }

        public void add(ChannelEpgItem epg) {
            mEpgs.add(epg);
        }

        public LinkedList<ChannelEpgItem> getEpgs() {
            return mEpgs;
        }

        /**
         * Walks items in start order tracking currentPixel, the right edge of the last placed
         * cell. With 2 px per minute and a 10 px tolerance: 0:00-1:00 is 0-120; 1:02-1:30 starts
         * at 124 < 130 and is pulled to 120-180; 2:00-2:30 at 240 gets a filler 180-240, then
         * 240-300, and a final filler runs 300-2880.
         */
        public void invalidate(Context context) {
            // Sort epg items by start time
            Collections.sort(mEpgs);

            // Check each epg item if it's reasonable
            LinkedList<ChannelEpgItem> epgs = new LinkedList<ChannelEpgItem>();
            int top = index * mItemHeight;
            int bottom = top + mItemHeight;

            int viewIndex = 0;
            int currentPixel = 0;
            for (ChannelEpgItem epgItem : mEpgs) {
                // Init size
                epgItem.left = getPixelSize(epgItem.starTime);
                epgItem.top = top;
                epgItem.right = getPixelSize(epgItem.endTime);
                epgItem.bottom = bottom;

                // An overlapping item is clipped so it starts where the previous cell ends.
                if (epgItem.left < currentPixel) {
                    // check if current is pointing to the right place
                    epgItem.left = currentPixel;
                } else if (epgItem.left < currentPixel + sMaxTolerateError_Width) {
                    // allow 'max' error, correct is current
                    epgItem.left = currentPixel;
                } else {
                    // add empty epg item
                    ChannelEpgItem emptyEpgItem = new ChannelEpgItem(index);
                    emptyEpgItem.left = currentPixel;
                    emptyEpgItem.top = top;
                    emptyEpgItem.right = epgItem.left;
                    emptyEpgItem.bottom = bottom;
                    emptyEpgItem.createView(context, viewIndex);
                    epgs.add(emptyEpgItem);

                    viewIndex++;
                    currentPixel = emptyEpgItem.right;
                }

                // Items clipped to zero or negative width are dropped, which removes programs
                // fully covered by earlier ones.
                if (epgItem.right > epgItem.left) {
                    // add valid epg item
                    epgItem.createView(context, viewIndex);
                    epgs.add(epgItem);

                    viewIndex++;
                    currentPixel = epgItem.right;
                }
            }

            // Pads the row to the end of the day so every row spans the full time bar.
            if (currentPixel < sTimeBarTotal_Width) {
                // add final empty epg item
                ChannelEpgItem emptyEpgItem = new ChannelEpgItem(index);
                emptyEpgItem.left = currentPixel;
                emptyEpgItem.top = top;
                emptyEpgItem.right = sTimeBarTotal_Width;
                emptyEpgItem.bottom = bottom;
                emptyEpgItem.createView(context, viewIndex);
                epgs.add(emptyEpgItem);

                viewIndex++;
                currentPixel = emptyEpgItem.right;
            }

            // Replaces the raw list with the laid-out cells, filler items included, in display
            // order.
            mEpgs = epgs;
        }

        /**
         * Multiplies before dividing to keep whole pixels; 5400 seconds at 2 px per minute give
         * 180.
         */
        private int getPixelSize(int seconds) {
            return sMinute_Width * seconds / 60;
        }
    }

    /**
     * Loads the guide for one batch of channels. mIsRunning blocks overlapping runs, mCount holds
     * the batch size that is added to the loaded count only on success, and the device's zone id
     * is sent with the request.
     */
    private class ChannelGuideTask extends Task<Object[]> {
        private boolean mIsRunning = false;
        private int mCount = 0;
        private String mFeedUrl = null;
        private String mTimeZone = TimeZone.getDefault().getID();

        public void run() {
            if (!mIsRunning) {
                mIsRunning = true;
                execute();
            }
        }

        @Override
        protected boolean onPreExecute(boolean refresh) {
            mIsRunning = true;
            mCount = 0;
            mFeedUrl = null;
            int currentChannelNumber = mCurrentChannelsCount;
            if (currentChannelNumber < mChannels.length) {
                StringBuffer channelIds = new StringBuffer();

                int count = 0;
                for (int i = currentChannelNumber; i < currentChannelNumber + mLoadChannelsCount && i < mChannels.length; i++) {
                    String channelId = mChannels[i].getId();
                    mChannelsIndexMap.put(channelId.toLowerCase(), i);

                    channelIds.append(mChannels[i].getId());
                    channelIds.append(",");

                    count++;
                }

                // Removes the trailing comma from the id list.
                int last = channelIds.length();
                if (last > 0) {
                    channelIds.delete(last - 1, last);
                    String cid = channelIds.toString();
                    String utz = mTimeZone;
                    try {
                        mCount = count;
                        mFeedUrl = getContext().getConfigManager().getValue("channelGuideUrl", null, new String[]{"cid", cid}, new String[]{"utz", URLEncoder.encode(utz, "UTF-8")});
                    } catch (Exception ignored) {
                    }
                }
            }
            mLoading_Epg.setVisibility(View.VISIBLE);

            return true;
        }

        @Override
        protected Object[] doInBackground() throws NotFoundException, ConnectionException, ParserException {
            String feedUrl = mFeedUrl;
            String tz = mTimeZone;

            long timeMillis = System.currentTimeMillis();
            if (feedUrl == null) {
                return null;
            }

            ChannelGuide channelGuide = CommonParser.parse(feedUrl, new ChannelGuide());
            long FeedDownloadTime = System.currentTimeMillis();
            android.util.Log.d("BaseTabbedHolder", "loading feed: " + (FeedDownloadTime - timeMillis));
            timeMillis = FeedDownloadTime;

            if (channelGuide == null) {
                return null;
            }

            ChannelEPG[] channelEPGs = channelGuide.getChannelEPG();
            if (channelEPGs == null || channelEPGs.length == 0) {
                return null;
            }

            // The zone reported in the feed takes precedence over the device zone unless it is
            // blank.
            String uSetTz = channelGuide.getUserTimeZone();
            if (StringUtil.isBlankSpace(uSetTz)) {
                uSetTz = tz;
            }
            TimeZone timeZone = TimeZone.getTimeZone(uSetTz);

            HashMap<Long, HashMap<Integer, ChannelEpgItemsList>> channelEpgs = new HashMap<Long, HashMap<Integer, ChannelEpgItemsList>>();

            // Program times are read as wall-clock strings in that zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(timeZone);

            Calendar calendar = Calendar.getInstance(timeZone);

            // If the holder is already destroyed the context stays null and the items get no
            // views.
            Context context = null;
            try {
                context = getContext();
            } catch (AlreadyDestroyedException ignored) {
            }

            for (int i = 0; i < channelEPGs.length; i++) {
                ChannelEPG channelEPG = channelEPGs[i];
                if (channelEPG == null) {
                    continue;
                }

                ChannelProgram[] programs = channelEPG.getPrograms();
                if (programs == null || programs.length == 0) {
                    continue;
                }

                String id = channelEPG.getId();
                if (id == null) {
                    continue;
                }

                id = id.toLowerCase();
                // Skips channels that were never requested in any batch.
                Integer channelIndex = mChannelsIndexMap.get(id);
                if (channelIndex == null) {
                    continue;
                }

                for (ChannelProgram program : programs) {
                    if (StringUtil.isBlankSpace(program.getId())) {
                        continue;
                    }

                    // Times that fail to parse keep -1, and the program is dropped; so are times
                    // before the epoch.
                    long start = -1;
                    long end = -1;
                    try {
                        start = dateFormat.parse(program.getStart()).getTime();
                        end = dateFormat.parse(program.getEnd()).getTime();
                    } catch (Exception ignored) {
                    }

                    if (start < 0 || end < 0) {
                        continue;
                    }

                    program.setStartTimeMillis(start);
                    program.setEndTimeMillis(end);

                    // Finds midnight of the program's start day in the guide zone; clear zeroes
                    // the hours, minutes, seconds and milliseconds. A program at 21:15 gets a
                    // start offset of 76500 seconds from that midnight.
                    calendar.setTimeInMillis(start);
                    final int year = calendar.get(Calendar.YEAR);
                    final int month = calendar.get(Calendar.MONTH);
                    final int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
                    calendar.clear();   // resetting to zero-millisecond
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_YEAR, dayOfYear);
                    long dayMillis = calendar.getTimeInMillis();

                    // Groups first by day, then by row index, creating each map and list on first
                    // use.
                    HashMap<Integer, ChannelEpgItemsList> epgEntry = channelEpgs.get(dayMillis);
                    ChannelEpgItemsList epgItemsList;
                    if (epgEntry == null) {
                        epgEntry = new HashMap<Integer, ChannelEpgItemsList>();
                        channelEpgs.put(dayMillis, epgEntry);

                        epgItemsList = new ChannelEpgItemsList(channelIndex);
                        epgEntry.put(channelIndex, epgItemsList);
                    } else {
                        epgItemsList = epgEntry.get(channelIndex);
                        if (epgItemsList == null) {
                            epgItemsList = new ChannelEpgItemsList(channelIndex);
                            epgEntry.put(channelIndex, epgItemsList);
                        }
                    }

                    // Offsets are relative to the start day, so a program crossing midnight
                    // appears only on that day, its end clamped.
                    epgItemsList.add(new ChannelEpgItem(channelIndex, program, dayMillis));
                }
            }

            if (channelEpgs.isEmpty()) {
                android.util.Log.d("BaseTabbedHolder", "compute data: " + (System.currentTimeMillis() - timeMillis));
                return null;
            }

            // Layout of every list runs here, before the result returns to the view thread.
            for (HashMap<Integer, ChannelEpgItemsList> listMap : channelEpgs.values()) {
                for (ChannelEpgItemsList list : listMap.values()) {
                    list.invalidate(context);
                }
            }

            // The result holds the zone used for days and the day-to-row map, read back in that
            // order by onPostExecute.
            Object[] result = new Object[2];
            result[0] = timeZone;
            result[1] = channelEpgs;
            android.util.Log.d("BaseTabbedHolder", "compute data: " + (System.currentTimeMillis() - timeMillis));

            return result;
        }

        @Override
        protected void onError(TaskError error, boolean refresh) {
            mIsRunning = false;
            mLoading_Epg.setVisibility(View.GONE);

            if (mCalendarView.getSize() <= 0) {
                showError(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mLoading_Page.setVisibility(View.VISIBLE);
                        mRefresh_Page.setVisibility(View.GONE);
                        mContent_Page.setVisibility(View.GONE);

                        if (!isDestroyed()) {
                            mChannelGuideTask.run();
                        }
                    }
                });
            }
        }

        @Override
        protected void onPostExecute(Object[] result, boolean refresh) {
            mIsRunning = false;
            mCurrentChannelsCount += mCount;

            TimeZone timeZone = (TimeZone) result[0];
            HashMap<Long, HashMap<Integer, ChannelEpgItemsList>> channelEpgs =
                    (HashMap<Long, HashMap<Integer, ChannelEpgItemsList>>) result[1];
            ChannelEpgItemsList[] epgItemsLists;

            final int channelCount = mChannels.length;
            for (Long time : channelEpgs.keySet()) {
                epgItemsLists = mChannelEpgs.get(time);
                if (epgItemsLists == null) {
                    epgItemsLists = new ChannelEpgItemsList[channelCount];
                    mChannelEpgs.put(time, epgItemsLists);
                }

                HashMap<Integer, ChannelEpgItemsList> listMap = channelEpgs.get(time);
                for (ChannelEpgItemsList epgItemsList : listMap.values()) {
                    epgItemsLists[epgItemsList.index] = epgItemsList;
                }
            }

            // Only the first successful load sets up the calendar and its listener; later batches
            // reuse them.
            if (mCalendarView.getSize() <= 0) {
                // Shows the indicator of the focused row and highlights the time bar while a cell
                // has focus; clicks do nothing here.
                final KylinTvEpgView.OnEpgEventListener onEpgEventListener = new KylinTvEpgView.OnEpgEventListener() {
                    @Override
                    public void onFocusChange(int index, boolean hasFocus) {
                        if (index >= 0 && index < mChannelsList.getChildCount()) {
                            ((View) mChannelsList.getChildAt(index).getTag()).setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
                        }
                        mTimeBar_Panel.setBackgroundResource(hasFocus ? R.drawable.epg_time_bar_bg_focused : R.drawable.epg_time_bar_bg);
                    }

                    @Override
                    public void onClick(int index, String start) {
                    }
                };

                mCalendarView.setData(channelEpgs.keySet(), timeZone);
                mCalendarView.check(false);
                mCalendarView.setOnCheckedListener(new KylinTvCalendar.OnCheckedListener() {
                    @Override
                    public void onChecked(long time) {

                        try {
                            boolean hasShow = false;
                            int childCount = mEgpList.getChildCount();
                            for (int i = 0; i < childCount; i++) {
                                KylinTvEpgView epgView = (KylinTvEpgView) mEgpList.getChildAt(i);
                                if (epgView.time == time) {
                                    hasShow = true;
                                    epgView.setData(mChannelEpgs.get(time), mCurrentChannelsCount);
                                    epgView.setVisibility(View.VISIBLE);
                                } else {
                                    epgView.setVisibility(View.GONE);
                                }
                            }

                            if (!hasShow) {
                                KylinTvEpgView epgView = new KylinTvEpgView(getContext(), time, sTimeBarTotal_Width, mItemHeight);
                                epgView.setVisibility(View.VISIBLE);
                                epgView.setOnEpgEventListener(onEpgEventListener);
                                epgView.setData(mChannelEpgs.get(time), mCurrentChannelsCount);
                                mEgpList.addView(epgView);
                            }
                        } catch (AlreadyDestroyedException e) {
                            // Didn't care
                        }
                    }
                }, false);
            }

            mLoading_Epg.setVisibility(View.GONE);

            // Switches from the loading or refresh page to the guide.
            mLoading_Page.setVisibility(View.GONE);
            mRefresh_Page.setVisibility(View.GONE);
            mContent_Page.setVisibility(View.VISIBLE);

            appendChannels();
            // Re-runs the checked listener for the current day so the new batch is drawn.
            mCalendarView.notifyOnCheckedListener();

            // Posting waits for the new rows to be laid out before scrolling the grid down a page
            // to reveal them.
            if (mMoreButton.hasFocus()) {
                mEpgScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        mEpgScroll.pageScroll(View.FOCUS_DOWN);
                    }
                });
            }

            // Hides the more button once every channel is loaded.
            if (mCurrentChannelsCount >= mChannels.length) {
                mMoreButton.setVisibility(View.GONE);
            }
        }
    }


}

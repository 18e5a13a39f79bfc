/*
 * Tabbed page for channel holders that fetches the full channel list with a background task. The
 * task publishes a status, and the data when the load succeeds, into the shared map, then
 * broadcasts MSG_CHANNELS_ALL_CHECK_STATUS so holders read the map again. Back and media keys go
 * to the current holder. When a ChannelsHolder is checked, D-pad down from every tab is pointed at
 * the last focused channel.
 */
package com.garlavo.android.kylintv.activity;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garlavo.android.common.exception.ConnectionException;
import com.garlavo.android.common.exception.NotFoundException;
import com.garlavo.android.common.exception.ParserException;
import com.garlavo.android.common.parser.CommonParser;
import com.garlavo.android.common.task.TaskError;
import com.garlavo.android.framework.activity.BaseActivity;
import com.garlavo.android.kylintv.bean.Channel;
import com.garlavo.android.kylintv.bean.ChannelAll;
import com.garlavo.android.kylintv.bean.CustomData;
import com.garlavo.android.kylintv.holder.BaseTabbedHolder;
import com.garlavo.android.kylintv.holder.tabbed.channel.ChannelsHolder;
import com.garlavo.android.tablet.kylintv.R;

import java.util.HashMap;

public class ChannelActivity extends BaseTabbedActivity {

    /**
     * Shared-map keys. When the status key is absent, a load is in progress.
     */
    public static final String KEY_CHANNELS_ALL_DATA = "KEY_CHANNELS_ALL_DATA";
    public static final String KEY_CHANNELS_ALL_STATUS = "KEY_CHANNELS_ALL_STATUS";

    /**
     * Broadcast after every status change, including the clearing at the start of a load.
     */
    public static final int MSG_CHANNELS_ALL_CHECK_STATUS = 0;

    public static final int STATUS_DATA_READY = 0;
    public static final int STATUS_DATA_NOT_FOUND = 1;
    public static final int STATUS_CONNECTION_ERROR = 2;

    private AllChannelsTask mAllChannelsTask;

    @Override
    protected void onCreate() {
        // The superclass builds tabs and holders first, so they exist to receive the task's
        // messages.
        super.onCreate();
        refreshData();
    }

    @Override
    public void restart() {
        // The superclass clears the shared map and rebuilds the holders, then a new fetch refills
        // the map.
        super.restart();
        refreshData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back is consumed only when the current holder says so, and not at all when there are no
     * tabs.
     */
    @Override
    public boolean interceptBackEvent() {
        BaseTabbedHolder holder = getCurrentHolder();
        return holder != null ? holder.interceptBackEvent() : false;
    }

    public boolean interceptMediaKey(int keyCode) {
        BaseTabbedHolder holder = getCurrentHolder();
        return holder != null ? holder.interceptMediaKey(keyCode) : false;
    }

    /**
     * A single task object is created once and reused for every refresh.
     */
    public void refreshData() {
        if (mAllChannelsTask == null) {
            mAllChannelsTask = new AllChannelsTask();
        }
        mAllChannelsTask.execute();
    }

    @Override
    protected void setCurrentTabId(View v) {
        super.setCurrentTabId(v);
        int tabId = v == null ? -1 : v.getId();
        BaseTabbedHolder holder = getCurrentHolder();
        if (holder instanceof ChannelsHolder) {
            ((ChannelsHolder) holder).setCurrentTabId(tabId);
        }
    }

    @Override
    protected void onHolderChecked(BaseTabbedHolder holder) {
        // -1 equals View.NO_ID, so tabs of other holders get no explicit down target. With a
        // ChannelsHolder current, down from any tab goes to the view with id
        // _last_focused_channel.
        int lastFocusId = -1;
        if (holder instanceof ChannelsHolder) {
            lastFocusId = R.id._last_focused_channel;
        }

        ViewGroup tabContainer = getTabsContainer();
        int count = tabContainer.getChildCount();

        for (int i = 0; i < count; i++) {
            tabContainer.getChildAt(i).setNextFocusDownId(lastFocusId);
        }
    }

    private class AllChannelsTask extends BaseActivity.Task<ChannelAll> {

        private String mFeedUrl;

        @Override
        protected boolean onPreExecute(boolean network) {
            mFeedUrl = null;
            try {
                String feedUrl = null;
                CustomData.Account a = ((CustomData)getCustomData()).account;
                // The uid placeholder gets an empty string when the account is not signed in. If
                // any step throws, mFeedUrl stays null.
                feedUrl = getConfigManager().getValue("channelAllUrl", null,
                        new String[][] { { "uid", a.hasSignIn() ? a.getUid() : "" } });
                // The lock hands the URL from this step to doInBackground, which reads it under
                // the same lock.
                synchronized (this) {
                    mFeedUrl = feedUrl;
                }
            } catch (Exception e) {
            }
            HashMap<String, Object> sharedData = getSharedData();
            if (sharedData != null) {
                // Old status and data are dropped before the broadcast, so holders see the missing
                // status as loading.
                sharedData.remove(KEY_CHANNELS_ALL_STATUS);
                sharedData.remove(KEY_CHANNELS_ALL_DATA);
            }
            sendMessage(MSG_CHANNELS_ALL_CHECK_STATUS);
            return true;
        }

        @Override
        protected ChannelAll doInBackground() throws NotFoundException, ConnectionException, ParserException {
            String feedUrl;
            synchronized (this) {
                feedUrl = mFeedUrl;
            }
            // Without a URL, or when the parsed list holds no channels, null is returned rather
            // than an empty result.
            if (feedUrl == null) {
                return null;
            }
            ChannelAll result = (ChannelAll) CommonParser.parse(feedUrl, new ChannelAll());
            if (result != null) {
                Channel[] channels = result.getChannels();
                if (channels != null && channels.length > 0) {
                    return result;
                }
            }
            return null;
        }

        @Override
        protected void onError(TaskError error, boolean network) {
            HashMap<String, Object> sharedData = getSharedData();
            if (sharedData != null) {
                // A null error or DATA_NOT_FOUND maps to not-found, and any other error maps to a
                // connection error.
                if (error == null || error == TaskError.DATA_NOT_FOUND) {
                    sharedData.put(KEY_CHANNELS_ALL_STATUS, STATUS_DATA_NOT_FOUND);
                } else {
                    sharedData.put(KEY_CHANNELS_ALL_STATUS, STATUS_CONNECTION_ERROR);
                }
            }
            sendMessage(MSG_CHANNELS_ALL_CHECK_STATUS);
        }

        @Override
        protected void onPostExecute(ChannelAll result, boolean network) {
            HashMap<String, Object> sharedData = getSharedData();
            if (sharedData != null) {
                // Status and data are stored together before the broadcast, so holders find both.
                sharedData.put(KEY_CHANNELS_ALL_STATUS, STATUS_DATA_READY);
                sharedData.put(KEY_CHANNELS_ALL_DATA, result);
            }
            sendMessage(MSG_CHANNELS_ALL_CHECK_STATUS);
        }
    }
}

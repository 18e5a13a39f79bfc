/*
 * Single-holder channel page that builds its tabs like any tabbed page and then hides the tab
 * strip. A background task fetches the full channel list, publishes a status and, on success, the
 * data into the shared map. It then broadcasts MSG_CHANNELS_ALL_CHECK_STATUS so holders read the
 * map. Back and media keys go to the current holder.
 */
package com.garlavo.android.kylintv.activity;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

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
import com.garlavo.android.kylintv.holder.tabbed.channel.TVChannelsHolder;

import java.util.HashMap;

public class TVChannelActivity extends BaseTabbedActivity {

    /**
     * Shared-map keys. When the status key is absent, a load is in progress.
     */
    public static final String KEY_CHANNELS_ALL_DATA = "KEY_CHANNELS_ALL_DATA";
    public static final String KEY_CHANNELS_ALL_STATUS = "KEY_CHANNELS_ALL_STATUS";

    public static final int MSG_CHANNELS_ALL_CHECK_STATUS = 0;

    public static final int STATUS_DATA_READY = 0;
    public static final int STATUS_DATA_NOT_FOUND = 1;
    public static final int STATUS_CONNECTION_ERROR = 2;

    private AllChannelsTask mAllChannelsTask;

    @Override
    protected void onCreate() {
        // Tabs and holders are built before the fetch starts, so holders receive its messages. The
        // strip is hidden after that.
        super.onCreate();
        refreshData();
        hideTabsContainer();
        Log.i("onCreate","onCreate: TVChannelActivity");
    }

    @Override
    public void restart() {
        // The superclass clears the shared map and rebuilds the holders, and refreshData then
        // loads the list again.
        super.restart();
        refreshData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean interceptBackEvent() {
        // Returns false when there is no current holder, leaving back handling to the caller.
        BaseTabbedHolder holder = getCurrentHolder();
        return holder != null ? holder.interceptBackEvent() : false;
    }

    public boolean interceptMediaKey(int keyCode) {
        BaseTabbedHolder holder = getCurrentHolder();
        return holder != null ? holder.interceptMediaKey(keyCode) : false;
    }

    /**
     * One task object is kept and executed again on each refresh.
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
        // A null view is passed on as -1.
        int tabId = v == null ? -1 : v.getId();
        BaseTabbedHolder holder = getCurrentHolder();
        // Only a TVChannelsHolder receives the id. Because this runs before the base class updates
        // mCurrentTab, the holder here is the one that was current before the check.
        if (holder instanceof TVChannelsHolder) {
            ((TVChannelsHolder) holder).setCurrentTabId(tabId);
        }
    }

    @Override
    protected void onHolderChecked(BaseTabbedHolder holder) {
        if (holder instanceof TVChannelsHolder) {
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
                // The uid placeholder becomes an empty string for a signed-out account. Any
                // exception leaves mFeedUrl null.
                feedUrl = getConfigManager().getValue("channelAllUrl", null,
                        new String[][] { { "uid", a.hasSignIn() ? a.getUid() : "" } });
                // Written and read under the same lock because doInBackground reads it on another
                // thread.
                synchronized (this) {
                    mFeedUrl = feedUrl;
                }
            } catch (Exception e) {
            }
            HashMap<String, Object> sharedData = getSharedData();
            if (sharedData != null) {
                // Old results are removed before broadcasting, so holders treat the missing status
                // as loading.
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
            // A missing URL or an empty channel array gives null instead of a result.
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
                // A null error or DATA_NOT_FOUND becomes STATUS_DATA_NOT_FOUND, and every other
                // error becomes STATUS_CONNECTION_ERROR.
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
                // Both entries are set before the broadcast.
                sharedData.put(KEY_CHANNELS_ALL_STATUS, STATUS_DATA_READY);
                sharedData.put(KEY_CHANNELS_ALL_DATA, result);
            }
            sendMessage(MSG_CHANNELS_ALL_CHECK_STATUS);
        }
    }
}

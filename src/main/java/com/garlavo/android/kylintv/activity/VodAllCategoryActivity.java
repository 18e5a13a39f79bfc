/*
 * Tabbed page that loads the category list named by its category param in a background task.
 * Holders learn the load state from the message code itself, and only the parsed result is placed
 * in the shared map under VOD_MAP_KEY.
 */
package com.garlavo.android.kylintv.activity;

import com.garlavo.android.common.exception.ConnectionException;
import com.garlavo.android.common.exception.NotFoundException;
import com.garlavo.android.common.exception.ParserException;
import com.garlavo.android.common.parser.CommonParser;
import com.garlavo.android.common.task.TaskError;
import com.garlavo.android.common.util.StringUtil;
import com.garlavo.android.framework.activity.BaseActivity;
import com.garlavo.android.kylintv.bean.Categories;
import com.garlavo.android.kylintv.bean.Category;

import java.util.HashMap;

public class VodAllCategoryActivity extends BaseTabbedActivity {
    /**
     * Only onPostExecute writes this entry, and a load that starts leaves an earlier value in
     * place.
     */
    public static final String VOD_MAP_KEY = "VOD_MAP_KEY";

    /**
     * Message codes broadcast to holders: loading before the fetch, then one outcome.
     */
    public static final int MSG_VOD_LOADING = 0;
    public static final int MSG_VOD_DATA_READY = 1;
    public static final int MSG_VOD_DATA_NOT_FOUND = 2;
    public static final int MSG_VOD_CONNECTION_ERROR = 3;
    /**
     * Set from the page's "category" param by BaseActivity's fillValues. When it is blank, no URL
     * is built and the background step returns null.
     */
    private String category;


    private AllCategoryTask mAllCategoryTask;

    @Override
    protected void onCreate() {
        // Holders are built first so they receive MSG_VOD_LOADING.
        super.onCreate();
        refreshData();
    }

    @Override
    public void restart() {
        super.restart();
        refreshData();
    }

    public void refreshData() {
        // Created once and executed again on each refresh or restart.
        if (mAllCategoryTask == null) {
            mAllCategoryTask = new AllCategoryTask();
        }
        mAllCategoryTask.execute();
    }

    public class AllCategoryTask extends BaseActivity.Task<Categories> {

        private String mFeedUrl;

        @Override
        protected boolean onPreExecute(boolean network) {
            mFeedUrl = null;
            try {
                String feedUrl = null;

                if (!StringUtil.isBlankSpace(category))
                feedUrl = getConfigManager().getValue("baseCategoryUrl", null,
                        new String[][]{{"category", category}});
                // The lock pairs with the read in doInBackground, which runs on another thread.
                synchronized (this) {
                    mFeedUrl = feedUrl;
                }
            } catch (Exception e) {
            }
            sendMessage(MSG_VOD_LOADING);
            return true;
        }

        @Override
        protected Categories doInBackground() throws NotFoundException, ConnectionException, ParserException {
            String feedUrl;
            synchronized (this) {
                feedUrl = mFeedUrl;
            }
            // A null URL or a result with no categories gives null instead of an empty list.
            if (feedUrl == null) {
                return null;
            }
            Categories result = (Categories) CommonParser.parse(feedUrl, new Categories());

            if (result != null) {
                Category[] category = result.getCategories();
                if (category != null && category.length > 0) {
                    return result;
                }
            }
            return null;
        }

        @Override
        protected void onError(TaskError error, boolean network) {
            // A null error or DATA_NOT_FOUND sends not-found, and every other error sends
            // connection error.
            if (error == null || error == TaskError.DATA_NOT_FOUND) {
                sendMessage(MSG_VOD_DATA_NOT_FOUND);
            } else {
                sendMessage(MSG_VOD_CONNECTION_ERROR);
            }
        }

        @Override
        protected void onPostExecute(Categories result, boolean network) {
            HashMap<String, Object> sharedData = getSharedData();
            if (sharedData != null) {
                // Stored before MSG_VOD_DATA_READY goes out, so holders can read it when they get
                // the message.
                sharedData.put(VOD_MAP_KEY, result);
            }
            sendMessage(MSG_VOD_DATA_READY);
        }
    }
}

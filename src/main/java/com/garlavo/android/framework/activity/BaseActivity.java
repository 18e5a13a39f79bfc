package com.garlavo.android.framework.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garlavo.android.AppConfig;
import com.garlavo.android.R;
import com.garlavo.android.common.exception.ConnectionException;
import com.garlavo.android.common.exception.NotFoundException;
import com.garlavo.android.common.exception.ParserException;
import com.garlavo.android.common.extra.Extras;
import com.garlavo.android.common.task.TaskError;
import com.garlavo.android.common.task.TaskResult;
import com.garlavo.android.common.util.Log;
import com.garlavo.android.common.util.ReflectUtil;
import com.garlavo.android.common.util.ResourceUtil;
import com.garlavo.android.framework.K;
import com.garlavo.android.framework.activity.components.AudioService;
import com.garlavo.android.framework.bean.Token;
import com.garlavo.android.framework.config.ConfigManager;
import com.garlavo.android.framework.image.ImageFetchTask;
import com.garlavo.android.framework.providers.IAdProvider;
import com.garlavo.android.framework.providers.IAnalyticsFactoryProvider;
import com.garlavo.android.framework.providers.IVideoFactoryProvider;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * This class extends from <code>{@link FragmentActivity}</code>.<br>
 * <p/>
 * This class implements some common functions for the classes which expose the
 * whole screen of the device.
 */
public abstract class BaseActivity extends FragmentActivity {

    /**
     * Ad config value meaning the ad is loaded in onResume from the activity's own R.id.Ad view.
     */
    public static final int AD_FIXED = -1;

    /**
     * Ad config value that turns ads off; it is the default for the ad field.
     */
    public static final int AD_NONE = -2;

    protected LayoutInflater mLayoutInflater;
    private ConfigManager mConfigManager;
    private BaseApplication.ICustomData mCustomData;
    private IAdProvider mAdProvider;
    private IAnalyticsFactoryProvider.AnalyticsTracker mAnalyticsTracker;

    private String mPageId;
    private String[] mPageParentIds;
    private boolean mIsBlank;
    private boolean mPaused;
    private boolean mDestroyed;
    private String adUrl;
    private Handler mRefreshHandler;
    private Set<Task<?>> mRefreshingTasks;
    private Token mImageToken;
    private boolean mIsBackKeyDown;
    /**
     * Set by fillValues from the configuration when a param named "ad" exists; otherwise stays
     * AD_NONE.
     */
    private int ad = AD_NONE;

    public BaseActivity() {
        mImageToken = new Token();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * @param savedInstanceState If the activity is being re-initialized after previously
     *                           being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle).
     *                           Note: Otherwise it is null.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // If the application has not initialized, the page closes before any field is set, so
        // onCreate() and readExtras never run for it.
        super.onCreate(savedInstanceState);
        Log.w("baseActivity", this.getClass().getSimpleName());
        BaseApplication app = getBaseApplication();
        if (!app.hasInitialized()) {
            finishThoroughly();
            return;
        }
        mDestroyed = false;
        mLayoutInflater = LayoutInflater.from(this);
        mConfigManager = app.getConfigManager();
        mCustomData = app.getCustomData();
        mAdProvider = app.getAdProvider();
        // Extras must be read before fillValues, because the page params are looked up by mPageId.
        readExtras(savedInstanceState, getIntent().getExtras());
        fillValues();
        IAnalyticsFactoryProvider factoryProvider = app.getAnalyticsFactoryProvider();
        if (factoryProvider != null) {
            mAnalyticsTracker = factoryProvider.createAnalyticsTracker(this);
            if (mAnalyticsTracker != null) {
                mAnalyticsTracker.start(this);
                mAnalyticsTracker.trackPageCreated(this);
            }
        }
        // Subclasses see the config manager, extras and configured field values already in place
        // here.
        onCreate();
    }

    /**
     * Called at the end of <code>{@link #onCreate(Bundle)}</code>, after the extras
     * and the configured values have been read.
     */
    protected abstract void onCreate();

    @Override
    protected void onResume() {
        mPaused = false;
        // Resetting here stops a back press that went down before the pause from finishing the
        // page when it comes back up.
        mIsBackKeyDown = false;
        super.onResume();
        updateAd();
    }

    @Override
    protected void onPause() {
        mPaused = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mDestroyed = true;
        super.onDestroy();
        // Refresh tasks are destroyed without recycling, since the set itself is cleared and
        // dropped right after.
        if (mRefreshingTasks != null) {
            for (Task<?> refreshTask : mRefreshingTasks) {
                refreshTask.destroy(false);
            }
            mRefreshingTasks.clear();
            mRefreshingTasks = null;
        }
        if (mAnalyticsTracker != null) {
            mAnalyticsTracker.end(this);
        }
        // A new token marks image requests made for this page as stale.
        mImageToken.newToken();
    }

    @Deprecated
    //use BaseActivity.finishThoroughly()
    @Override
    public final void finish() {
        super.finish();
    }

    /**
     * Don't use <code>{@link #finish()}</code> to close a page, instead use this.
     * Inside a <code>{@link BaseActivityGroup}</code> the current page is removed
     * from the group; otherwise the activity is finished.
     */
    public final void finishThoroughly() {
        // Inside a group only the current page may be removed; finishing any other child throws
        // IllegalStateException.
        BaseActivityGroup base = getHostActivity();
        if (base != null) {
            if (base.getCurrentActivity() == this) {
                base.removeCurrPage();
            } else {
                throw new IllegalStateException("The activity to be finished is not the current page in the BaseActivityGroup.");
            }
        } else {
            super.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Key events are handled only on blank pages; otherwise false goes back to the host, such
        // as a BaseActivityGroup.
        if (mIsBlank) {
            // Back is remembered on key down so onKeyUp acts only on a full press that started on
            // this page.
            mIsBackKeyDown = keyCode == KeyEvent.KEYCODE_BACK;
            handled = mIsBackKeyDown || super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (mIsBlank && mIsBackKeyDown) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (!interceptBackEvent()) {
                    finishThoroughly();
                    handled = true;
                }
            } else {
                handled = super.onKeyUp(keyCode, event);
            }
        }
        return handled;
    }

    /**
     * Starts the page configured for <code>pageId</code>.
     * <p/>
     * The page's starting intent gets the following keys:
     * <code>{@link K.COMMON#PAGE_ID}</code>,
     * <code>{@link K.COMMON#PAGE_PARENT_IDS}</code> and
     * <code>{@link K.COMMON#IS_BLANK}</code>.
     *
     * @param pageId the id of the page in the configuration.
     * @param extras null if no extra values should be passed to the next page.
     * @see #getIntent()
     * @see Extras
     */
    public void startActivity(String pageId, Bundle extras) {
        startActivity(pageId, extras, false);
    }

    /**
     * Unlike startActivity(String, Bundle, boolean), this always starts a separate activity and
     * leaves out the IS_BLANK extra.
     */
    public void startActivityForResult(String pageId, Bundle extras, int requestCode) {
        String className = mConfigManager.getPageClass(pageId);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(getPackageName(), className));
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The new page's parents are this page's parents plus this page, for example {"home"} on
        // page "list" gives {"home", "list"}.
        String[] parentIds = null;
        if (mPageParentIds != null) {
            int len = mPageParentIds.length;
            parentIds = new String[len + 1];
            for (int i = 0; i < len; i++) {
                parentIds[i] = mPageParentIds[i];
            }
            parentIds[len] = mPageId;
        } else {
            parentIds = new String[]{mPageId};
        }
        intent.putExtra(Extras.key(K.COMMON.PAGE_ID), pageId);
        intent.putExtra(Extras.key(K.COMMON.PAGE_PARENT_IDS), parentIds);
        super.startActivityForResult(intent, requestCode);

    }

    public void startActivity(String pageId, Bundle extras, boolean isBlank) {
        String className = mConfigManager.getPageClass(pageId);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(getPackageName(), className));
        if (extras != null) {
            intent.putExtras(extras);
        }
        String[] parentIds = null;
        if (mPageParentIds != null) {
            int len = mPageParentIds.length;
            parentIds = new String[len + 1];
            for (int i = 0; i < len; i++) {
                parentIds[i] = mPageParentIds[i];
            }
            parentIds[len] = mPageId;
        } else {
            parentIds = new String[]{mPageId};
        }
        intent.putExtra(Extras.key(K.COMMON.PAGE_ID), pageId);
        intent.putExtra(Extras.key(K.COMMON.PAGE_PARENT_IDS), parentIds);
        // Once a page is blank, every page it opens is blank too.
        intent.putExtra(Extras.key(K.COMMON.IS_BLANK), (isBlank |= mIsBlank));
        // A page that is not blank opens inside the host group when there is one, instead of as a
        // new activity.
        if (!isBlank) {
            BaseActivityGroup group = getHostActivity();
            if (group != null) {
                group.addPage(pageId, intent);
                return;
            }
        }
        super.startActivity(intent);
    }

    private void startActivity(Class<?> claz, Bundle extras) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(getPackageName(), claz.getName()));
        if (extras != null) {
            intent.putExtras(extras);
        }
        super.startActivity(intent);
    }

    @Deprecated
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    public final String getPageId() {
        return mPageId;
    }

    public final String[] getPageParentIds() {
        return mPageParentIds;
    }

    public final boolean isBlank() {
        return mIsBlank;
    }

    /**
     * @return the value can be <code>{@link #AD_FIXED}</code>, <code>{@link #AD_NONE}</code> or
     * a user-defined numeric value which should not be less than 0.
     * @see #getAdView(android.view.View)
     */
    public final int getAdConfig() {
        return ad;
    }

    public final boolean isPaused() {
        return mPaused;
    }

    @Override
    public final boolean isDestroyed() {
        return mDestroyed;
    }

    public final ConfigManager getConfigManager() {
        return mConfigManager;
    }

    public final IAdProvider getAdProvider() {
        return mAdProvider;
    }

    public IAnalyticsFactoryProvider.AnalyticsTracker getAnalyticsTracker() {
        return mAnalyticsTracker;
    }

    public final BaseApplication.ICustomData getCustomData() {
        return mCustomData;
    }

    public final BaseApplication getBaseApplication() {
        return (BaseApplication) getApplication();
    }

    public final LayoutInflater getInflater() {
        return mLayoutInflater;
    }

    /**
     * Null when this activity is not hosted by a BaseActivityGroup.
     */
    protected BaseActivityGroup getHostActivity() {
        Activity parent = getParent();
        parent = parent instanceof BaseActivityGroup ? parent : null;
        return (BaseActivityGroup) parent;
    }

    /**
     * Reads the page id, the parent page ids and the blank flag from the
     * intent Bundle.
     * <p/>
     * This function is called before <code>{@link #onCreate()}</code>.
     *
     * @param savedInstanceState null for the first load, can be used to read the value that
     *                           <code>{@link #onSaveInstanceState(android.os.Bundle)}</code>
     *                           saved.
     * @param extras             the extras of <code>{@link #getIntent()}</code>.
     */
    protected void readExtras(Bundle savedInstanceState, Bundle extras) {
        // extras must not be null, as every page is expected to be started with the page extras.
        mPageId = extras.getString(Extras.key(K.COMMON.PAGE_ID));
        mPageParentIds = extras.getStringArray(Extras.key(K.COMMON.PAGE_PARENT_IDS));
        // A missing IS_BLANK flag counts as blank, so the page handles the back key itself.
        mIsBlank = extras.getBoolean(Extras.key(K.COMMON.IS_BLANK), true);
    }

    // Sets every declared field, up to Activity, that has a configured value by its name.
    private void fillValues() {
        // Page params are added after the global params, so a page value overrides a global value
        // with the same key.
        HashMap<String, String> params = new HashMap<String, String>();
        params.putAll(mConfigManager.getParams());
        if (mConfigManager.getPageParams(mPageId) != null) {
            params.putAll(mConfigManager.getPageParams(mPageId));
        }
        Class<?> claz = this.getClass();
        // Each class is walked from the concrete class up to, but not including, Activity, so
        // framework fields are never set.
        while (claz != Activity.class) {
            Field[] fields = claz.getDeclaredFields();
            for (Field field : fields) {
                try {
                    field.setAccessible(true);
                    String key = field.getName();
                    // A field whose name has no configured value keeps its current value.
                    String value = mConfigManager.getValue(key, params);
                    if (value != null) {
                        ReflectUtil.setField(this, field, value);
                    }
                } catch (Exception e) {
                    //Ignore it.
                }
            }
            claz = claz.getSuperclass();
        }

    }

    /**
     * Returns true to stop the back key from closing a blank page.
     */
    protected boolean interceptBackEvent() {
        return false;
    }

    // ///////////////////////////////////////////////////////////
    // Advertisement
    // ///////////////////////////////////////////////////////////

    protected void updateAd() {
        // Fixed ads load on every resume; numbered ads (0 or above) load only through
        // updateAd(View).
        if (ad == AD_FIXED && AppConfig.NEED_SHOW_AD) {
            internalUpdateAd(null);
        }
    }

    protected final void updateAd(View baseContentView) {
        if (ad > -1 && baseContentView != null && AppConfig.NEED_SHOW_AD) {
            internalUpdateAd(baseContentView);
        }
    }

    /**
     * With a null view, the ad container is looked up in the activity's own layout.
     */
    protected final View getAdView(View baseContentView) {
        return baseContentView != null ? baseContentView.findViewById(R.id.Ad) : findViewById(R.id.Ad);
    }

    protected void internalUpdateAd(View baseContentView) {
        View container = getAdView(baseContentView);
        if (container != null) {
            // adUrl is never set in this class, so fillValues or a subclass has to provide it.
            mAdProvider.loadAdvertisement(adUrl, container);
        }
    }
    // ///////////////////////////////////////////////////////////

    public final Token getImageToken() {
        return mImageToken;
    }

    protected void loadImage(String path, View adViewOrImageView, ProgressBar bar) {
        ImageFetchTask task = new ImageFetchTask(path);
        ImageFetchTask.SimpleFetchListener listener = new ImageFetchTask.SimpleFetchListener(adViewOrImageView);
        task.setListener(listener);
        task.execute();
    }

    protected void loadImage(String path, View adViewOrImageView, ProgressBar bar, Animation animation) {
        ImageFetchTask task = new ImageFetchTask(path);
        ImageFetchTask.SimpleFetchListener listener = new ImageFetchTask.SimpleFetchListener(adViewOrImageView, animation);
        task.setListener(listener);
        task.execute();
    }

    // ///////////////////////////////////////////////////////////
    // Tasks
    // ///////////////////////////////////////////////////////////
    protected final static class LoadingHolder {
        public static final int ID_LOADING_PANEL = R.id.LoadingPanel;
        public static final int ID_LOADING_BAR = R.id.LoadingBar;
        public static final int ID_LOADING_INFO_TEXT = R.id.LoadingInfoText;
        private final View mContent;
        private final ProgressBar mBar;
        private final TextView mText;

        public LoadingHolder(View baseContentView) {
            mContent = baseContentView.findViewById(ID_LOADING_PANEL);
            mBar = (ProgressBar) baseContentView.findViewById(ID_LOADING_BAR);
            mText = (TextView) baseContentView.findViewById(ID_LOADING_INFO_TEXT);
        }

        public LoadingHolder(BaseActivity activity) {
            mContent = activity.findViewById(ID_LOADING_PANEL);
            mBar = (ProgressBar) activity.findViewById(ID_LOADING_BAR);
            mText = (TextView) activity.findViewById(ID_LOADING_INFO_TEXT);
        }

        public void showError(String msg) {
            mContent.setVisibility(View.VISIBLE);
            mBar.setVisibility(View.GONE);
            mText.setVisibility(View.VISIBLE);
            mText.setText(msg);
        }

        public void showLoading() {
            mContent.setVisibility(View.VISIBLE);
            mBar.setVisibility(View.VISIBLE);
            mText.setVisibility(View.GONE);
        }

        public void hide() {
            mContent.setVisibility(View.GONE);
        }
    }


    /**
     * Runs load work on an AsyncTask, with an optional repeating refresh that stops when the page
     * is destroyed.
     */
    public abstract class Task<Result> {
        private Task<Result>.RefreshHelper mRefreshHelper;
        private Task<Result>.InnerTask mCurrentTask;
        private boolean mRefreshAfterPaused;

        protected Task() {
        }

        public final void execute() {
            // A plain execute cancels any pending refresh and any running instance first.
            mRefreshAfterPaused = false;
            destroy();
            executeTask(false);
        }

        public final void refresh(long millis) {
            refresh(millis, false);
        }

        public final void refresh(long millis, boolean paused) {
            // When paused is true, refreshes keep running while the page is paused.
            mRefreshAfterPaused = paused;
            // A delay of 0 is allowed and means the refresh runs again as soon as the handler is
            // free.
            if (millis < 0) {
                throw new IllegalArgumentException("Error delayMillis.");
            }
            if (mRefreshHandler == null) {
                mRefreshHandler = new Handler();
            }
            if (mRefreshingTasks == null) {
                mRefreshingTasks = new HashSet<Task<?>>();
            }
            // destroy() takes this task out of the set, so it is added again afterwards.
            destroy();
            mRefreshingTasks.add(this);
            // The first run happens now; the delay applies only between later runs.
            mRefreshHelper = new RefreshHelper(millis);
            executeTask(false);
        }

        public void destroy() {
            destroy(true);
        }

        /**
         * isRecycle is false only when the page is being destroyed, so the set is not changed
         * while onDestroy iterates it.
         */
        private void destroy(boolean isRecycle) {
            if (mRefreshHelper != null) {
                mRefreshHelper.destroy();
                mRefreshHelper = null;
            }
            if (mCurrentTask != null) {
                if (mCurrentTask.getStatus() != AsyncTask.Status.FINISHED) {
                    mCurrentTask.cancel(true);
                }
                mCurrentTask = null;
            }
            if (isRecycle && mRefreshingTasks != null) {
                mRefreshingTasks.remove(this);
            }
        }

        private void executeTask(boolean refresh) {
            mCurrentTask = new InnerTask(refresh);
            // Each run gets a new InnerTask, because an AsyncTask can be executed only once.
            mCurrentTask.execute((Void) null);
        }

        /**
         * @param result the result could be <code>null</code>
         * @param error  the error could be <code>null</code>
         * @return true if the task should run again after the delay given to
         * <code>{@link #refresh(long)}</code> or <code>{@link
         * #refresh(long, boolean)}</code>
         */
        protected boolean refreshable(Result result, TaskError error) {
            return false;
        }

        /**
         * In this method, it can invoke <code>{@link #destroy()}</code>,
         * <code>{@link #execute()}</code>, <code>{@link #refresh(long)}</code>
         * and <code>{@link #refresh(long, boolean)}</code>.<br>
         *
         * @param fromRefresh true, if it is invoked by <code>{@link #refresh(long)}</code> or
         *                    <code>{@link #refresh(long, boolean)}</code>.<br>
         * @return false if the execution should be terminated, otherwise true.<br>
         */
        protected abstract boolean onPreExecute(boolean fromRefresh);

        /**
         * This method will be invoked on the worker thread,
         * <code>{@link #destroy()}</code> should not be invoked here, because
         * <code>{@link #destroy()}</code> will call
         * <code>AsyncTask.cancel(boolean)</code>.<br>
         *
         * @return the acquired data; <code>null</code> leads to <code>{@link #onError}</code>.
         * @throws NotFoundException   if nothing got from its implementations.
         * @throws ConnectionException if connection error happened in its implementations.
         * @throws ParserException     if parser error happened in its implementations.
         */
        protected abstract Result doInBackground() throws NotFoundException, ConnectionException, ParserException;

        /**
         * Only if the result returned by <code>{@link #doInBackground()}</code> is
         * not null, this method will be invoked. Otherwise,
         * <code>{@link #onError}</code>
         * will be invoked instead of this method.<br>
         * In this method, it can invoke <code>{@link #destroy()}</code>,
         * <code>{@link #execute()}</code>, <code>{@link #refresh(long)}</code>
         * and <code>{@link #refresh(long, boolean)}</code>.<br>
         *
         * @param result
         * @param fromRefresh
         */
        protected abstract void onPostExecute(Result result, boolean fromRefresh);

        /**
         * In this method, it can invoke <code>{@link #destroy()}</code>,
         * <code>{@link #execute()}</code>, <code>{@link #refresh(long)}</code>
         * and <code>{@link #refresh(long, boolean)}</code>.<br>
         *
         * @param error
         * @param fromRefresh
         */
        protected abstract void onError(TaskError error, boolean fromRefresh);

        /**
         * Test whether the fetched data is valid. Invalid data is reported
         * as <code>{@link TaskError#DATA_NOT_FOUND}</code>.
         *
         * @param data
         * @return true if the data is good.
         */
        protected boolean validate(Result data) {
            return true;
        }

        private class InnerTask extends AsyncTask<Void, Void, TaskResult<Result>> {
            private boolean mFromRefresh;

            private InnerTask(boolean fromRefresh) {
                mFromRefresh = fromRefresh;
            }

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread; a destroyed page or a false from the subclass cancels the
                // run before doInBackground.
                if (mDestroyed || !Task.this.onPreExecute(mFromRefresh)) {
                    Task.this.destroy();
                }
            }

            @Override
            protected TaskResult<Result> doInBackground(Void... arg0) {
                TaskResult<Result> taskResult;
                try {
                    Result result = Task.this.doInBackground();
                    // validate is also called with null results.
                    boolean isValidate = Task.this.validate(result);
                    if (isValidate) {
                        taskResult = new TaskResult<Result>(result);
                    } else {
                        // Data that is null or fails validate is reported as DATA_NOT_FOUND.
                        taskResult = new TaskResult<Result>(TaskError.DATA_NOT_FOUND);
                    }
                } catch (NotFoundException e) {
                    taskResult = new TaskResult<Result>(TaskError.DATA_NOT_FOUND);
                } catch (ConnectionException e) {
                    taskResult = new TaskResult<Result>(TaskError.CONNECTION_ERROR);
                } catch (ParserException e) {
                    taskResult = new TaskResult<Result>(TaskError.DATA_PARSE_ERROR);
                }
                return taskResult;
            }

            @Override
            protected void onPostExecute(TaskResult<Result> taskResult) {
                // No callbacks are made once the page is destroyed; the task is only torn down.
                if (!mDestroyed) {
                    if (taskResult.result != null) {
                        Task.this.onPostExecute(taskResult.result, mFromRefresh);
                    } else {
                        Task.this.onError(taskResult.error, mFromRefresh);
                    }
                    // A callback that started a new run or destroyed the task leaves it as it is.
                    if (mCurrentTask != this) {
                        return;
                    }
                    // The task is scheduled again only when refresh() was used and refreshable()
                    // agrees; otherwise it is destroyed.
                    if (mRefreshHelper != null && Task.this.refreshable(taskResult.result, taskResult.error)) {
                        mRefreshHelper.postExecute();
                        return;
                    }
                }
                Task.this.destroy();
            }

        }

        private class RefreshHelper implements Runnable {
            private final long mDelayMillis;


            private RefreshHelper(long delayMillis) {
                mDelayMillis = delayMillis;
            }

            private void postExecute() {
                if (mRefreshHandler != null) {
                    mRefreshHandler.postDelayed(this, mDelayMillis);
                }
            }

            private void destroy() {
                if (mRefreshHandler != null) {
                    mRefreshHandler.removeCallbacks(this);
                }
            }

            @Override
            public void run() {
                // A helper that was replaced by a newer refresh or destroy stops itself, so an old
                // post cannot start a run.
                if (mDestroyed || mRefreshHelper != this) {
                    destroy();
                    return;
                }
                if (mRefreshAfterPaused || !mPaused) {
                    executeTask(true);
                } else {
                    // While the page is paused, the run is put off by one more delay instead of
                    // being dropped.
                    postExecute();
                }
            }
        }
    }
    // ///////////////////////////////////////////////////////////

    // ///////////////////////////////////////////////////////////
    // Get Resources
    // ///////////////////////////////////////////////////////////
    public final int getIdResource(String name) {
        return getIdResource(this.getPackageName(), name);
    }

    public final int getLayoutResource(String name) {
        return getLayoutResource(this.getPackageName(), name);
    }

    public final int getIdResource(String packageName, String name) {
        return ResourceUtil.getResourceIdByName(packageName, "id", name);
    }

    public final int getLayoutResource(String packageName, String name) {
        return ResourceUtil.getResourceIdByName(packageName, "layout", name);
    }

    // ///////////////////////////////////////////////////////////

    /**
     * Stops the audio service and starts the activity of the
     * <code>{@link IVideoFactoryProvider.VideoPlayer}</code> created by the
     * video factory provider, with
     * <code>{@link IVideoFactoryProvider.VideoPlayer#playerParams}</code> as the
     * extras of the calling intent.<br>
     * If videos can't be played, the upgrade dialog is shown instead.
     *
     * @param videoUri    the video url; nothing happens if it is null.
     * @param videoExtras the name passed to the video factory provider.<br>
     * @see K.VIDEO
     */
    public final void openVideoPlayer(String videoUri, String videoExtras) {
        // When video playback is unavailable, the upgrade dialog is shown even for a null URI.
        if (AppConfig.CAN_PLAY_VIDEO) {
            if (videoUri != null) {
                // The audio service is stopped before the player starts, so the two never play at
                // once.
                AudioService.stop(this);
                BaseApplication baseApplication = getBaseApplication();
                IVideoFactoryProvider videoFactoryProvider = baseApplication.getVideoFactoryProvider();
                IVideoFactoryProvider.VideoPlayer player = videoFactoryProvider.createVideoPlayer(videoUri, videoExtras, mConfigManager);
                startActivity(player.activityClass, player.playerParams);
                Log.video(videoUri);
            }
        } else {
            showUpgradeDialog();
        }
    }

    public final void sendEmail(String[] receivers, String subject, String content, String dialogTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, receivers);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        if (dialogTitle != null) {
            // With no title, the send intent is started directly without a chooser.
            intent = Intent.createChooser(intent, dialogTitle);
        }
        super.startActivity(intent);
    }

    public final void showUpgradeDialog() {
        BaseApplication baseApplication = getBaseApplication();
        baseApplication.getDialogProvider().showUpgradeDialog(this, mConfigManager);
    }
}

/*
 * Hosts a stack of child activities inside one ActivityGroup window and gives subclasses a
 * background task helper that respects the group's lifecycle. A page ID is looked up in the
 * ConfigManager, the page is started through the LocalActivityManager, and its view is appended to
 * the layout passed to setMainContent. The child count of that layout is therefore the stack
 * depth, and only the top child is visible. Task objects read the group's mPaused and mDestroyed
 * flags and share one Handler and one set of refreshing tasks, so late results are dropped and
 * refresh loops stop once the group is destroyed.
 */
package com.garlavo.android.framework.activity;

import android.app.ActivityGroup;
import android.app.AlarmManager;
import android.app.LocalActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.garlavo.android.common.exception.ConnectionException;
import com.garlavo.android.common.exception.NotFoundException;
import com.garlavo.android.common.exception.ParserException;
import com.garlavo.android.common.extra.Extras;
import com.garlavo.android.common.task.TaskError;
import com.garlavo.android.common.task.TaskResult;
import com.garlavo.android.common.util.Log;
import com.garlavo.android.framework.K;
import com.garlavo.android.framework.activity.components.AudioService;
import com.garlavo.android.framework.config.ConfigManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Subclasses supply getMargin, which is read once in onCreate, and getLauncherClass, which is
 * relaunched when application state cannot be restored.
 */
public abstract class BaseActivityGroup extends ActivityGroup {

    /**
     * A Task can be run again and again, because each execute or refresh builds a fresh InnerTask
     * and destroy cancels the previous one. All hooks except doInBackground run on the UI thread.
     */
    public abstract class Task<Result> {
        private class InnerTask extends AsyncTask<Void, Void, TaskResult<Result>> {
            /**
             * Passed to every hook so subclasses can tell a scheduled re-run (true, started by
             * RefreshHelper.run) from the first run.
             */
            private boolean mFromRefresh;

            private InnerTask(boolean isFromRefresh) {
                mFromRefresh = isFromRefresh;
            }

            @Override
            protected void onPreExecute() {
                // When the group is already destroyed or the subclass declines, destroy() cancels
                // this InnerTask, and AsyncTask then does not deliver onPostExecute for it.
                if (mDestroyed || !Task.this.onPreExecute(mFromRefresh)) {
                    destroy();
                }
            }

            @Override
            protected TaskResult<Result> doInBackground(Void... params) {
                // Each checked failure is mapped to a TaskError, so the UI thread only ever
                // receives a TaskResult; unchecked exceptions are not caught here.
                TaskResult<Result> taskResult;
                try {
                    Result result = Task.this.doInBackground();
                    // validate returns true by default, so a null result is accepted here;
                    // onPostExecute below then sends it down the onError branch, not the success
                    // hook.
                    if (!Task.this.validate(result)) {
                        taskResult = new TaskResult<Result>(TaskError.DATA_NOT_FOUND);
                    } else {
                        taskResult = new TaskResult<Result>(result);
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
                // A run that finishes after the group is destroyed skips every callback and only
                // cleans up.
                if (!mDestroyed) {
                    if (taskResult.result != null) {
                        Task.this.onPostExecute(taskResult.result, mFromRefresh);
                    } else {
                        Task.this.onError(taskResult.error, mFromRefresh);
                    }

                    // The next run is scheduled only when refresh started this task (so
                    // mRefreshHelper exists) and refreshable accepts this outcome. Otherwise
                    // destroy ends the loop. Example: with refresh(5000) and refreshable returning
                    // true, each completion posts the next run 5 s later, so the period is 5 s
                    // plus the run time.
                    if (mRefreshHelper != null && Task.this.refreshable(taskResult.result, taskResult.error)) {
                        mRefreshHelper.postExecute();
                        return;
                    }
                }
                destroy();
            }
        }

        /**
         * A new helper is made on each refresh call. run compares itself with mRefreshHelper, so a
         * stale helper left from an earlier schedule does nothing.
         */
        private class RefreshHelper implements Runnable {
            private final long mDelayMillis;

            private RefreshHelper(long delayMillis) {
                mDelayMillis = delayMillis;
            }

            /**
             * Posts to the group's shared Handler, which is bound to the looper of the thread that
             * first called refresh.
             */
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
                if (mDestroyed || mRefreshHelper != this) {
                    destroy();
                } else {
                    // While the group is paused, the run is skipped and retried after another full
                    // delay, unless refresh was called with includePaused set to true.
                    if (mRefreshAfterPaused || !mPaused) {
                        executeTask(true);
                    } else {
                        postExecute();
                    }
                }
            }
        }

        /**
         * Holds the run in flight, or null; only this latest run is cancelled by destroy.
         */
        private InnerTask mCurrentTask;
        private RefreshHelper mRefreshHelper;
        private boolean mRefreshAfterPaused;

        protected Task() {}

        /**
         * destroy first cancels any pending run and refresh schedule, so execute gives exactly one
         * run with no repetition.
         */
        public final void execute() {
            mRefreshAfterPaused = false;
            destroy();
            executeTask(false);
        }

        public final void refresh(long delayMillis) {
            refresh(delayMillis, false);
        }

        /**
         * Runs at once, then repeats with delayMillis between runs for as long as refreshable
         * allows. A delay of zero is accepted and a negative one throws. The shared Handler and
         * set are created lazily on first use.
         */
        public final void refresh(long delayMillis, boolean includePaused) {
            mRefreshAfterPaused = includePaused;
            if (delayMillis < 0) {
                throw new IllegalArgumentException("Error delayMillis.");
            }
            if (mRefreshHandler == null) {
                mRefreshHandler = new Handler();
            }
            if (mRefreshingTasks == null) {
                mRefreshingTasks = new HashSet<Task<?>>();
            }

            // destroy(true) removes this task from mRefreshingTasks, so it must come before add or
            // the task would drop out of the set.
            destroy();
            mRefreshingTasks.add(this);
            mRefreshHelper = new RefreshHelper(delayMillis);
            executeTask(false);
        }

        public void destroy() {
            destroy(true);
        }

        /**
         * The schedule is stopped before the run is cancelled so that no pending RefreshHelper can
         * start a new run afterwards. cancel(true) may interrupt the background thread.
         */
        private void destroy(boolean removeFromRefreshSet) {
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

            if (removeFromRefreshSet && mRefreshingTasks != null) {
                mRefreshingTasks.remove(this);
            }
        }

        private void executeTask(boolean fromRefresh) {
            mCurrentTask = new InnerTask(fromRefresh);
            // AsyncTask.execute may be called only once per instance, which is why executeTask
            // builds a new InnerTask for every run.
            mCurrentTask.execute(new Void[]{null});
        }

        /**
         * Runs on the background thread; returning false reports the result as DATA_NOT_FOUND.
         */
        protected boolean validate(Result result) {
            return true;
        }

        /**
         * Called on the UI thread after the result or error has been delivered; returning true
         * keeps a refresh loop going.
         */
        protected boolean refreshable(Result result, TaskError error) {
            return false;
        }

        protected abstract Result doInBackground() throws NotFoundException, ConnectionException, ParserException;

        protected abstract boolean onPreExecute(boolean fromRefresh);

        protected abstract void onPostExecute(Result result, boolean fromRefresh);

        protected abstract void onError(TaskError error, boolean fromRefresh);
    }

    /**
     * Converts margins in density-independent units to pixels, rounding away from zero so a small
     * nonzero margin never becomes 0 px. Example: at density 1.5, 3.3 gives 4.95 and rounds to 5,
     * and -3.3 gives -5. It needs the group's resources, so it can be built only once the activity
     * exists.
     */
    public final class Margin {
        public final int left;
        public final int top;
        public final int right;
        public final int bottom;
        public final float density;

        public Margin(float l, float t, float r, float b) {
            density = getResources().getDisplayMetrics().density;
            left = px(l);
            top = px(t);
            right = px(r);
            bottom = px(b);
        }

        private int px(float f) {
            f = f * density;
            return (int)(f > 0 ? Math.ceil(f) : Math.floor(f));
        }
    }

    /**
     * Delay after the process exits before the restart alarm relaunches the launcher.
     */
    private static final long RESTART_MILLISECOND = 1000;

    private LinearLayout mBaseContent;

    private LayoutInflater mLayoutInflater;
    private ConfigManager mConfigManager;
    private BaseApplication.ICustomData mCustomData;

    /**
     * Set true in onPause and false in onResume; refresh runs read it to decide whether to skip a
     * run.
     */
    private boolean mPaused;
    /**
     * Set false in onCreate and true in onDestroy; tasks check it to drop results that arrive
     * late.
     */
    private boolean mDestroyed;

    private Handler mRefreshHandler;
    /**
     * Holds strong references to every task with an active refresh schedule; it is created lazily
     * in refresh.
     */
    private Set<Task<?>> mRefreshingTasks;

    private Margin mMargin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.w("baseActi", getClass().getSimpleName());
        BaseApplication application = getBaseApplication();
        // After process recreation the application may have lost its state, so it is restored from
        // the saved bundle when possible.
        if (!application.hasInitialized()) {
            application.initialize(savedInstanceState);
        }

        // When the state still cannot be restored, an alarm relaunches getLauncherClass about one
        // second later and the process exits, so setup starts fresh from the launcher.
        if (!application.hasInitialized()) {
            Intent intent = new Intent();
            intent.setClass(this, getLauncherClass());
            AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC, System.currentTimeMillis() + RESTART_MILLISECOND,
                PendingIntent.getActivity(this, 0, intent, 0));
            System.exit(0);
        }

        AudioService.startService(this);

        mDestroyed = false;
        mLayoutInflater = LayoutInflater.from(this);
        // getMargin is called once, and its result is reused for every page added.
        mMargin = getMargin();
        mConfigManager = application.getConfigManager();
        mCustomData = application.getCustomData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        BaseApplication application = getBaseApplication();
        // Saves the ConfigManager and custom data so that initialize(Bundle) can restore them in a
        // recreated process.
        application.backup(outState);
    }

    @Override
    protected void onResume() {
        mPaused = false;
        super.onResume();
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

        AudioService.stopService(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and never reaches the framework's default handling; removing pages is
        // left to removeCurrPage.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // super applies the system volume change first, then AudioService picks up the new
                // level.
                boolean supered = super.onKeyUp(keyCode, event);
                AudioService.updateVolume(this);
                return supered;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    public void startActivity(String pageId) {
        startActivity(pageId, false);
    }

    public void startActivity(String pageId, boolean isBlank) {
        startActivity(pageId, null, isBlank);
    }

    /**
     * isBlank true launches the page as an ordinary standalone activity; false embeds it as a new
     * page in this group. The page ID and isBlank extras are added after the caller's extras, so
     * they override keys with the same names.
     */
    public void startActivity(String pageId, Bundle extras, boolean isBlank) {
        if (pageId == null) {
            throw new IllegalArgumentException("Page ID should not be null.");
        }
        String pageClass = mConfigManager.getPageClass(pageId);
        if (pageClass == null) {
            throw new IllegalArgumentException("Cannot find the page: " + pageId);
        }

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(getPackageName(), pageClass));
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(Extras.key(K.COMMON.PAGE_ID), pageId);
        intent.putExtra(Extras.key(K.COMMON.IS_BLANK), isBlank);
        if (isBlank) {
            super.startActivity(intent);
        } else {
            addPage(pageId, intent);
        }
    }

    /**
     * Always launched as a standalone activity with IS_BLANK true, never embedded as a page.
     */
    public void startActivityForResult(String pageId, Bundle extras, int requestCode) {
        if (pageId == null) {
            throw new IllegalArgumentException("Page ID should not be null.");
        }
        String pageClass = mConfigManager.getPageClass(pageId);
        if (pageClass == null) {
            throw new IllegalArgumentException("Cannot find the page: " + pageId);
        }

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(getPackageName(), pageClass));
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(Extras.key(K.COMMON.PAGE_ID), pageId);
        intent.putExtra(Extras.key(K.COMMON.IS_BLANK), true);

        super.startActivityForResult(intent, requestCode);
    }

    @Deprecated
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    /**
     * Pushes a page by hiding every existing page view, starting the activity under pageId in the
     * LocalActivityManager, and appending its decor view (or the part that getSubView picks) with
     * the group margins. It does nothing until setMainContent has been called.
     */
    final void addPage(String pageId, Intent intent) {
        if (mBaseContent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            int count = mBaseContent.getChildCount();
            for (int i = 0; i < count; i++) {
                mBaseContent.getChildAt(i).setVisibility(View.GONE);
            }

            Window window = this.getLocalActivityManager().startActivity(pageId, intent);
            View view = getSubView(window.getDecorView());
            // The tag is how removeCurrPage recovers the activity ID of each page view.
            view.setTag(pageId);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
            lp.setMargins(mMargin.left, mMargin.top, mMargin.right, mMargin.bottom);
            view.setLayoutParams(lp);
            mBaseContent.addView(view);
            onPageAdded();
        }
    }

    /**
     * Hook that lets a subclass embed only part of a child's decor view; the returned view
     * receives the tag and layout params.
     */
    protected View getSubView(View view) {
        return view;
    }

    /**
     * Pops the top page. With no pages, the group finishes. Otherwise the last view is removed,
     * its activity destroyed, and the page below restarted with its stored intent and shown again.
     * Example: with pages A, B and C on top, C's view and activity go away, and B is restarted and
     * made visible. Removing the only page calls onLastPageRemoved instead.
     */
    public final void removeCurrPage() {
        int count = getPageCount();
        if (count <= 0) {
            this.finish();
        } else {
            final LocalActivityManager activityManager = getLocalActivityManager();
            View currView = mBaseContent.getChildAt(count - 1);
            String currId = (String)currView.getTag();
            mBaseContent.removeView(currView);
            activityManager.destroyActivity(currId, true);

            if (count != 1) {
                View prevView = mBaseContent.getChildAt(count - 2);
                String prevId = (String)prevView.getTag();
                // The cast requires every embedded page activity to be a BaseActivity.
                BaseActivity prevActi = (BaseActivity)activityManager.getActivity(prevId);
                Intent intent = prevActi.getIntent();
                // XOR flips the CLEAR_TOP bit that addPage set, so this restart runs without it.
                // The bit is then added back, leaving the stored intent as it was when the page
                // was pushed.
                intent.setFlags(intent.getFlags() ^ Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activityManager.startActivity(prevId, intent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mBaseContent.getChildAt(count - 2).setVisibility(View.VISIBLE);
            } else {
                onLastPageRemoved(currId);
            }
        }
    }

    /**
     * By default the group finishes; a subclass can override this to keep the group open.
     */
    public void onLastPageRemoved(String pageId) {
        finish();
    }

    /**
     * Called after each embedded page view is attached.
     */
    protected void onPageAdded() {

    }

    /**
     * Removes every page view and child activity but leaves the group running, so getPageCount
     * becomes 0.
     */
    public void clearAllPages() {
        if (mBaseContent != null) {
            mBaseContent.removeAllViews();
        }
        getLocalActivityManager().removeAllActivities();
    }

    /**
     * Returns 0 until setMainContent has been called.
     */
    public final int getPageCount() {
        return mBaseContent != null ? mBaseContent.getChildCount() : 0;
    }

    protected abstract Margin getMargin();

    protected abstract Class<?> getLauncherClass();

    /**
     * Only the first call takes effect, so the container cannot be replaced later.
     */
    protected final void setMainContent(LinearLayout mainContent) {
        if (mBaseContent == null) {
            mBaseContent = mainContent;
        }
    }

    public final BaseApplication.ICustomData getCustomData() {
        return mCustomData;
    }

    public final LinearLayout getBaseContent() {
        return mBaseContent;
    }

    public final ConfigManager getConfigManager() {
        return mConfigManager;
    }

    public final LayoutInflater getInflater() {
        return mLayoutInflater;
    }

    public final BaseApplication getBaseApplication() {
        return (BaseApplication)getApplication();
    }

    public final boolean isPaused() {
        return mPaused;
    }

    /**
     * Reports this group's own flag, which onDestroy sets before calling super.
     */
    @Override
    public final boolean isDestroyed() {
        return mDestroyed;
    }
}

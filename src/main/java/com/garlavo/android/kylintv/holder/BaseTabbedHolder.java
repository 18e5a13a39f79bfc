/*
 * Runs one tab page of a tabbed activity and any background loads that page starts. Each page
 * inflates its own layout into a shared root and keeps paused, stopped and destroyed flags. The
 * hosting activity drives those flags through setVisibility and onDestroy, and the page reaches
 * the activity only through getters that throw once it is destroyed. The nested Task runs work on
 * an AsyncTask, either once or repeatedly through a RefreshHelper posted on a shared Handler, and
 * every refreshing task sits in a set so onDestroy can cancel it. TabbedHolderFactory builds each
 * page and calls setup before returning it, which must happen before setVisibility because
 * inflation needs the inflater set there.
 */
package com.garlavo.android.kylintv.holder;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.garlavo.android.common.exception.ConnectionException;
import com.garlavo.android.common.exception.NotFoundException;
import com.garlavo.android.common.exception.ParserException;
import com.garlavo.android.common.task.TaskError;
import com.garlavo.android.common.task.TaskResult;
import com.garlavo.android.framework.image.LazyImageFetcher;
import com.garlavo.android.kylintv.activity.BaseTabbedActivity;
import com.garlavo.android.kylintv.holder.tabbed.channel.ChannelsHolder;
import com.garlavo.android.kylintv.holder.tabbed.channel.EPGHolder;
import com.garlavo.android.kylintv.holder.tabbed.channel.TVChannelsHolder;
import com.garlavo.android.kylintv.holder.tabbed.vod.CategoriesHolder;
import com.garlavo.android.kylintv.holder.tabbed.vod.SpotlightHolder;
import com.garlavo.android.kylintv.holder.tabbed.vod.TopChartHolder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public abstract class BaseTabbedHolder {

  private boolean mPaused;
  private boolean mStopped;
  private boolean mDestroyed;

  private String mId;
  private String mPackageName;
  private View mContainer;

  private Handler mRefreshHandler;
  private Set<Task<?>> mRefreshingTasks;
  private LazyImageFetcher mImageFetcher;

  private BaseTabbedActivity mContext;
  private LayoutInflater mLayoutInflater;
  private HashMap<String, Object> mSharedData;

  {
    // All three flags start true, so until onCreate runs the holder counts as destroyed and the
    // guarded getters throw.
    mPaused = true;
    mStopped = true;
    mDestroyed = true;
  }

  /**
   * The first visible call inflates the layout, tags it with the id and runs onCreate. With delay
   * set, onStart and onResume are skipped, so the caller has to run them later. Hiding runs
   * onPause and onStop but never onDestroy, and hiding before the first show does nothing.
   */
  public final void setVisibility(ViewGroup root, boolean visible, boolean delay) {
    if (visible) {
      if (mContainer == null) {
        // The root is passed only for layout params; attachToRoot is false because the view is
        // added by hand on the next lines.
        mContainer = mLayoutInflater.inflate(getLayout(), root, false);
        mContainer.setTag(mId);
        root.addView(mContainer);
        onCreate();
      }
      if (!delay) {
        onStart();
        onResume();
      }
      mContainer.setVisibility(View.VISIBLE);
    }
    else {
      if (mContainer != null) {
        onPause();
        onStop();
        mContainer.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Clears all three flags; an override that skips super leaves the guarded getters throwing.
   */
  public void onCreate() {
    if (DEBUG) Log.d(TAG, "onCreate: " + mId);
    if (DEBUG) Log.w(TAG, "onCreate: " + this.getClass().getSimpleName());
    mPaused = false;
    mStopped = false;
    mDestroyed = false;
  }

  public void onStart() {
    if (DEBUG) Log.d(TAG, "onStart: " + mId);
    mStopped = false;
  }

  public void onResume() {
    if (DEBUG) Log.d(TAG, "onResume: " + mId);
    mPaused = false;
  }

  public void onPause() {
    if (DEBUG) Log.d(TAG, "onPause: " + mId);
    mPaused = true;
  }

  public void onStop() {
    if (DEBUG) Log.d(TAG, "onStop: " + mId);
    mStopped = true;
  }

  /**
   * The mDestroyed guard makes repeated calls harmless. Context, shared data and container are
   * dropped, so the guarded getters throw from then on.
   */
  public void onDestroy() {
    if (!mDestroyed) {
      if (DEBUG) Log.d(TAG, "onDestroy: " + mId);
      mDestroyed = true;
      mContext = null;
      mSharedData = null;
      mContainer = null;
      if (mRefreshingTasks != null) {
        for (Task<?> task : mRefreshingTasks) {
          // Passing false keeps each task from removing itself from mRefreshingTasks while this
          // loop iterates the set, which would throw ConcurrentModificationException.
          task.destroy(false);
        }
        mRefreshingTasks.clear();
        mRefreshingTasks = null;
      }
      if (mImageFetcher != null) {
        mImageFetcher.destroy();
        mImageFetcher = null;
        System.gc();
      }
    }
  }

  public abstract void handleMessage(int what);

  public abstract int getLayout();

  public abstract String getTitle(Context context);

  public boolean interceptBackEvent() {
    return false;
  }

  public boolean interceptMediaKey(int keyCode) {
    return false;
  }

  public final String getId() {
    return mId;
  }

  public final String getPackageName() {
    return mPackageName;
  }

  /**
   * The map is the one handed to the factory, so every holder built by the same factory sees the
   * same instance.
   */
  public final HashMap<String, Object> getSharedData() throws AlreadyDestroyedException {
    if (mDestroyed) throw new AlreadyDestroyedException(mId);
    return mSharedData;
  }

  public final BaseTabbedActivity getContext() throws AlreadyDestroyedException {
    if (mDestroyed) throw new AlreadyDestroyedException(mId);
    return mContext;
  }

  public final LayoutInflater getLayoutInflater() {
    return mLayoutInflater;
  }

  public final View getContainer() throws AlreadyDestroyedException {
    if (mDestroyed) throw new AlreadyDestroyedException(mId);
    return mContainer;
  }

  public final boolean isPaused() {
    return mPaused;
  }

  public final boolean isStopped() {
    return mStopped;
  }

  public final boolean isDestroyed() {
    return mDestroyed;
  }

  public final void startActivity(String handlerId, Bundle extras) {
    startActivity(handlerId, extras, false);
  }

  /**
   * After destruction the request is dropped silently.
   */
  public final void startActivity(String handlerId, Bundle extras, boolean finishCurrent) {
    try {
      getContext().startActivity(handlerId, extras, finishCurrent);
    } catch (AlreadyDestroyedException ex) {
    }
  }

  public final void changeTab(String handlerId) {
    // A null id or this holder's own id does nothing, and any exception from the activity is
    // swallowed.
    if (handlerId != null && !handlerId.equals(mId)) {
      try {
        getContext().changeTab(handlerId);
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Returns null once the holder is destroyed.
   */
  public final String getString(int resId) {
    String txt = null;
    try {
      txt = getContext().getString(resId);
    } catch (AlreadyDestroyedException ex) {
    }
    return txt;
  }

  public final View findViewById(int id) throws AlreadyDestroyedException {
    if (mDestroyed) throw new AlreadyDestroyedException(mId);
    return mContainer.findViewById(id);
  }

  public final void loadImage(String url, View imageView) {
    loadImage(null, url, imageView, null);
  }

  public final void loadImage(String url, View imageView, ProgressBar progressBar) {
    loadImage(null, url, imageView, progressBar);
  }

  public final void loadImage(String id, String url, View imageView) {
    loadImage(id, url, imageView, null);
  }

  /**
   * The fetcher is created on first use with getImageOptions. After onDestroy clears it, a later
   * call builds a new one.
   */
  public final void loadImage(String id, String url, View imageView, ProgressBar progressBar) {
    if (mImageFetcher == null) {
      mImageFetcher = new LazyImageFetcher(getImageOptions());
    }
    LazyImageFetcher.ImageTask imageTask = getImageTask(id, url, imageView, progressBar);
    mImageFetcher.register(imageTask, 0);
  }

  private void setup(String id, BaseTabbedActivity context, LayoutInflater layoutInflater,
                     HashMap<String, Object> sharedData) {
    mId = id;
    mPackageName = context.getPackageName();
    mContext = context;
    mLayoutInflater = layoutInflater;
    mSharedData = sharedData;
  }

  /**
   * Subclasses override this to change the fetch limits; images are not cached by default.
   */
  protected LazyImageFetcher.ImageOptions getImageOptions() {
    LazyImageFetcher.ImageOptions imageOptions = new LazyImageFetcher.ImageOptions();
    imageOptions.maxExecutable = 10;
    imageOptions.maxImageSize = 40960;
    imageOptions.maxImageSize4Nexus = 40960;
    imageOptions.maxResample = 1;
    imageOptions.cacheImages = false;
    return imageOptions;
  }

  /**
   * The generated id is the caller's id, which the shorter overloads pass as null. hide clears the
   * old image only when taskId is set: the drawable of an ImageView, otherwise the background.
   * With a progress bar it shows the bar and makes the view INVISIBLE, which keeps its space.
   */
  protected LazyImageFetcher.ImageTask getImageTask(final String id, String url, View view, ProgressBar progressBar) {
    return new LazyImageFetcher.ImageTask(url, view, progressBar) {
      @Override
      public String generateId() {
        return id;
      }

      @Override
      public boolean hasPriority() {
        return true;
      }

      @Override
      public void hide() {
        if (taskId != null) {
          if (imageView instanceof ImageView) {
            ((ImageView) imageView).setImageDrawable(null);
          }
          else {
            imageView.setBackgroundDrawable(null);
          }
        }
        if (progressBar != null) {
          progressBar.setVisibility(View.VISIBLE);
          if (imageView.getVisibility() == View.VISIBLE) {
            imageView.setVisibility(View.INVISIBLE);
          }
        }
      }
    };
  }

  /**
   * The class is inner, so it shares the holder's flags, Handler and refreshing set. A Task holds
   * at most one InnerTask, because execute and refresh both destroy the current run first.
   */
  public abstract class Task<Result> {

    private RefreshHelper mRefreshHelper;
    private InnerTask mCurrentTask;
    private boolean mRefreshAfterPaused;

    protected Task() {
    }

    protected abstract boolean onPreExecute(boolean refreshing);

    protected abstract Result doInBackground() throws NotFoundException, ConnectionException, ParserException;

    protected abstract void onPostExecute(Result result, boolean refreshing) throws AlreadyDestroyedException;

    protected abstract void onError(TaskError error, boolean refreshing);

    protected boolean refreshable(Result result, TaskError error) {
      return false;
    }

    protected boolean validate(Result result) {
      return true;
    }

    /**
     * Runs once. destroy also drops any RefreshHelper and removes the task from the refreshing
     * set, so no repeat follows.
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
     * For example, refresh(30000) runs now with refreshing false. After each result that
     * refreshable accepts, it waits 30000 ms and runs again with refreshing true. The default
     * refreshable returns false, so without an override it runs only once. A negative delay
     * throws, though mRefreshAfterPaused is already set by then.
     */
    public final void refresh(long delayMillis, boolean refreshAfterPaused) {
      mRefreshAfterPaused = refreshAfterPaused;
      if (delayMillis < 0) {
        throw new IllegalArgumentException("Error delayMillis.");
      }
      if (mRefreshHandler == null) {
        mRefreshHandler = new Handler();
      }
      if (mRefreshingTasks == null) {
        mRefreshingTasks = new HashSet<Task<?>>();
      }
      // destroy removes this task from the set, so it is added back right after.
      destroy();
      mRefreshingTasks.add(this);
      mRefreshHelper = new RefreshHelper(delayMillis);
      executeTask(false);
    }

    public void destroy() {
      destroy(true);
    }

    /**
     * cancel(true) may interrupt the running background thread. The removeFromStack value false is
     * used only by onDestroy's loop over the set.
     */
    private void destroy(boolean removeFromStack) {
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
      if (removeFromStack && mRefreshingTasks != null) {
        mRefreshingTasks.remove(this);
      }
    }

    /**
     * fromRefresh is true only when RefreshHelper.run starts the run; the first run of refresh
     * passes false.
     */
    private void executeTask(boolean fromRefresh) {
      mCurrentTask = new InnerTask(fromRefresh);
      mCurrentTask.execute((Void) null);
    }

    private class InnerTask extends AsyncTask<Void, Void, TaskResult<Result>> {

      private boolean mFromRefresh;

      private InnerTask(boolean fromRefresh) {
        mFromRefresh = fromRefresh;
      }

      @Override
      protected void onPreExecute() {
        // When the holder is destroyed or the subclass declines, the whole Task is destroyed. That
        // cancels this AsyncTask, so its onPostExecute is not delivered.
        if (mDestroyed || !Task.this.onPreExecute(mFromRefresh)) {
          Task.this.destroy();
        }
      }

      @Override
      protected TaskResult<Result> doInBackground(Void... voids) {
        TaskResult<Result> result;
        try {
          Result data = Task.this.doInBackground();
          // Null or invalid data yields DATA_NOT_FOUND, the same as NotFoundException, and each
          // checked exception maps to one TaskError. Other exceptions are not caught here.
          if (data == null || !Task.this.validate(data)) {
            result = new TaskResult<Result>(TaskError.DATA_NOT_FOUND);
          } else {
            result = new TaskResult<Result>(data);
          }
        } catch (NotFoundException ex) {
          result = new TaskResult<Result>(TaskError.DATA_NOT_FOUND);
        } catch (ConnectionException ex) {
          result = new TaskResult<Result>(TaskError.CONNECTION_ERROR);
        } catch (ParserException ex) {
          result = new TaskResult<Result>(TaskError.DATA_PARSE_ERROR);
        }
        return result;
      }

      @Override
      protected void onPostExecute(TaskResult<Result> result) {
        // If the holder is destroyed, no callback runs and the Task is torn down below.
        if (!mDestroyed) {
          if (result.result != null) {
            try {
              Task.this.onPostExecute(result.result, mFromRefresh);
            } catch (AlreadyDestroyedException ex) {
              if (DEBUG) ex.printStackTrace();
            }
          } else {
            Task.this.onError(result.error, mFromRefresh);
          }
          // A callback that started a new run or destroyed the task leaves it as it is.
          if (mCurrentTask != this) {
            return;
          }
          // Reschedules only in refresh mode and only when refreshable accepts the result.
          // Otherwise it falls through to destroy, which also removes the task from the refreshing
          // set.
          if (Task.this.mRefreshHelper != null && Task.this.refreshable(result.result, result.error)) {
            Task.this.mRefreshHelper.postExecute();
            return;
          }
        }
        Task.this.destroy();
      }
    }

    /**
     * Posted on the holder's Handler. The mRefreshHelper == this check in run lets a helper left
     * over from an earlier refresh stop itself.
     */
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
        if (!mDestroyed && mRefreshHelper == this) {
          // While the holder is paused and refreshAfterPaused is off, the helper only reposts
          // itself. For example, with a 5000 ms delay it checks every 5000 ms and runs the next
          // time it finds the holder resumed.
          if (!mRefreshAfterPaused && mPaused) {
            postExecute();
          }
          else {
            executeTask(true);
          }
        }
        else {
          destroy();
        }
      }
    }
  }

  /**
   * All Tabbed Holders must use this class to create its instance.
   */
  public static class TabbedHolderFactory {

    public static final String ID_EPG = "EPG";
    public static final String ID_CHANNELS = "Channels";
    public static final String ID_CHANNELS_TV = "Channels_TV";
    public static final String ID_CATEGORIES = "Categories";
    public static final String ID_SPOTLIGHT = "Spotlight";
    public static final String ID_TOP_CHART = "Top Chart";

    private final BaseTabbedActivity context;
    private final LayoutInflater layoutInflater;
    private final HashMap<String, Object> sharedData;

    public TabbedHolderFactory(BaseTabbedActivity context, HashMap<String, Object> sharedData) {
      this.context = context;
      this.sharedData = sharedData;
      layoutInflater = LayoutInflater.from(context);
    }

    /**
     * A null or unknown id throws IllegalArgumentException. Each holder gets this factory's
     * activity, inflater and shared map before it is returned.
     */
    public BaseTabbedHolder createHolder(String handlerId) {
      BaseTabbedHolder holder;
      if (ID_EPG.equals(handlerId)) {
        holder = new EPGHolder();
      }
      else if (ID_CHANNELS.equals(handlerId)) {
        holder = new ChannelsHolder();
      }
      else if (ID_CHANNELS_TV.equals(handlerId)) {
        holder = new TVChannelsHolder();
      }
      else if (ID_CATEGORIES.equals(handlerId)) {
        holder = new CategoriesHolder();
      }
      else if (ID_SPOTLIGHT.equals(handlerId)) {
        holder = new SpotlightHolder();
      }
      else if (ID_TOP_CHART.equals(handlerId)) {
        holder = new TopChartHolder();
      }
      else {
        throw new IllegalArgumentException("ID: " + handlerId + "is not supported.");
      }
      holder.setup(handlerId, context, layoutInflater, sharedData);
      return holder;
    }
  }

  /**
   * The constructor is private, so only this class throws it. Building it logs the id, and
   * printStackTrace is overridden to print nothing.
   */
  public static class AlreadyDestroyedException extends Exception {

    private static final long serialVersionUID = -2881842799774410017L;

    private AlreadyDestroyedException(String handlerId) {
      Log.e(TAG, "Already destroyed: " + handlerId);
    }

    @Override
    public void printStackTrace() {
    }
  }

  /**
   * Turns on the lifecycle debug logging throughout the class.
   */
  public static final boolean DEBUG = true;
  public static final String TAG = "BaseTabbedHolder";
}

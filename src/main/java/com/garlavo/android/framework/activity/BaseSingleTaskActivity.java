/*
 * Shows a single parsed result. onCreate sets the layout, finds the loading and content views,
 * then getData either shows data returned by getOriginalData or runs a SingleTask that parses
 * feedUrl into an object from newInstance4Parser. A positive refreshMillis makes the screen
 * refreshable: getOriginalData is then skipped and the task is driven through
 * refresh(refreshMillis) instead of execute, and refresh runs neither show the spinner nor report
 * errors. toggleLoading and showError switch the screen between spinner, error text and content,
 * treating the scroll view as optional.
 */
package com.garlavo.android.framework.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garlavo.android.R;
import com.garlavo.android.common.exception.ConnectionException;
import com.garlavo.android.common.exception.NotFoundException;
import com.garlavo.android.common.exception.ParserException;
import com.garlavo.android.common.parser.CommonParser;
import com.garlavo.android.common.task.TaskError;

public abstract class BaseSingleTaskActivity<Result> extends BaseActivity {

	protected String mainLayout;

	protected String noDataMessage;

	protected String feedUrl;

	/**
	 * Zero or negative disables refreshing; any positive value enables it.
	 */
	protected long refreshMillis = -1L;

	protected View mLoadingPanel;
	protected ProgressBar mLoadingBar;
	protected TextView mLoadingInfoText;
	/**
	 * optional
	 */
	protected ScrollView mMainScroll;
	protected ViewGroup mMainContent;

	/**
	 * Created on first use by getData, reused afterward, and destroyed with the activity.
	 */
	private SingleTask mSingleTask;

	/**
	 * Holds preloaded data only until its first display, then is cleared.
	 */
	private Result mOriginalData;

	protected boolean mRefreshable;

	@Override
	public void onCreate() {
		setContentView(getContentViewResource());
		initComponents();
		getData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSingleTask != null) {
			mSingleTask.destroy();
			mSingleTask = null;
		}
	}

	public final void toggleLoading(boolean start) {
		if (start) {
			mLoadingPanel.setVisibility(View.VISIBLE);
			mLoadingBar.setVisibility(View.VISIBLE);
			mLoadingInfoText.setVisibility(View.GONE);
			mMainContent.setVisibility(View.GONE);
			if (mMainScroll != null) {
				mMainScroll.setVisibility(View.GONE);
			}
		} else {
			mLoadingPanel.setVisibility(View.GONE);
			mMainContent.setVisibility(View.VISIBLE);
			if (mMainScroll != null) {
				mMainScroll.setVisibility(View.VISIBLE);
			}
		}
	}

	public final void showError(String errorMsg) {
		mLoadingPanel.setVisibility(View.VISIBLE);
		mLoadingBar.setVisibility(View.GONE);
		mLoadingInfoText.setVisibility(View.VISIBLE);
		mLoadingInfoText.setText(errorMsg);
		mMainContent.setVisibility(View.GONE);
		if (mMainScroll != null) {
			mMainScroll.setVisibility(View.GONE);
		}
	}

	protected int getContentViewResource() {
		return getLayoutResource(getPackageName(), mainLayout);
	}

	protected void initComponents() {
		mLoadingPanel = findViewById(R.id.LoadingPanel);
		mLoadingBar = (ProgressBar) findViewById(R.id.LoadingBar);
		mLoadingInfoText = (TextView) findViewById(R.id.LoadingInfoText);
		mMainScroll = (ScrollView) findViewById(R.id.MainScroll);
		mMainContent = (ViewGroup) findViewById(R.id.MainContent);

		// The loading panel and MainContent are required; a missing MainScroll is allowed.
		if (mLoadingPanel == null) {
			throw new NullPointerException("Please include "
					+ "loading" + " in the layout xml");
		}

		if (mMainContent == null) {
			throw new NullPointerException("Please make sure "
					+ "you have a ViewGroup with id: " + "MainContent");
		}

		mRefreshable = (refreshMillis > 0L);

		if (!mRefreshable) {
			// Preloaded data is only consulted for non-refreshable screens.
			mOriginalData = getOriginalData();
		}
	}

	protected Result getOriginalData() {
		return null;
	}

	protected void getData() {
		if (mRefreshable) {
			if (mSingleTask == null) {
				mSingleTask = new SingleTask();
			}
			mSingleTask.refresh(refreshMillis);
		} else {
			if (mOriginalData != null) {
				toggleLoading(false);
				display(mOriginalData, false);
				// Cleared after use so a later getData call runs the task.
				mOriginalData = null;
			} else {
				if (mSingleTask == null) {
					mSingleTask = new SingleTask();
				}
				mSingleTask.execute();
			}
		}
	}

	protected abstract void display(Result result, boolean refreshable);

	protected abstract Object newInstance4Parser();

	protected boolean validate(Result result) {
		return true;
	}

	protected boolean refreshable(Result result) {
		return false;
	}

	protected class SingleTask extends Task<Result> {

		@Override
		protected boolean onPreExecute(boolean refreshing) {
			// A refresh run keeps the current content on screen rather than showing the spinner.
			if (!refreshing) {
				toggleLoading(true);
			}
			return true;
		}

		@Override
		protected Result doInBackground() throws NotFoundException, ConnectionException,
				ParserException {
			return (Result) CommonParser.parse(feedUrl, newInstance4Parser());
		}

		@Override
		protected boolean validate(Result result) {
			return BaseSingleTaskActivity.this.validate(result);
		}

		@Override
		protected void onError(TaskError error, boolean refreshing) {
			if (!refreshing) {
				// Not-found and parse errors show noDataMessage when set; every other error, or an
				// unset message, shows the connection error text.
				if ((error == TaskError.DATA_NOT_FOUND || (error == TaskError.DATA_PARSE_ERROR))
						&& (noDataMessage != null)) {
					showError(noDataMessage);
				} else {
					showError(getString(R.string.CONNECTION_ERROR));
				}
			}
		}

		@Override
		protected void onPostExecute(Result result, boolean refreshing) {
			toggleLoading(false);
			display(result, refreshing);
		}

		@Override
		protected boolean refreshable(Result result, TaskError error) {
			// True only when refreshing is enabled and either an error occurred or the subclass's
			// refreshable(result) returns true.
			return mRefreshable
					&& (error != null || BaseSingleTaskActivity.this.refreshable(result));
		}
	}
}

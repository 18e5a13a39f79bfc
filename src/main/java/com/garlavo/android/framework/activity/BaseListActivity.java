/*
 * Builds a scrolling list or grid screen from a parsed feed. onCreate inflates the main layout,
 * checks the column count, resolves item, grid and cell resources by name, creates the parser by
 * reflection, then starts a background task that parses the feed. When the task returns, each item
 * is inflated from the item layout and filled by the subclass, either one per row or grouped into
 * grid rows of `column` cells, with an ad view placed at the index getAdConfig gives. The
 * mFinished flag, set in onDestroy, keeps the task from touching views after the screen is gone.
 * Images load through one lazily created fetcher that is destroyed with the activity.
 */
package com.garlavo.android.framework.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garlavo.android.R;
import com.garlavo.android.common.util.ReflectUtil;
import com.garlavo.android.common.util.StringUtil;
import com.garlavo.android.framework.image.LazyImageFetcher;
import com.garlavo.android.framework.parser.IParser;

import java.util.ArrayList;

public abstract class BaseListActivity<Items, Item> extends BaseActivity {

	protected static final int COLUMN_NUM_DEFAULT = 1;
	protected static final int COLUMN_NUM_MAX = 3;
	protected static final String DEFAULT_MAIN_LAYOUT = "base_list";
	protected static final String DEFAULT_GRID_LAYOUT_X2 = "grid_row_x2";
	protected static final String PREFIX_COLUMN_DEFAULT = "rowColumn";

	protected LayoutInflater mLayoutInflater;
	protected LazyImageFetcher mImageFetcher;

	protected View mLoadingPanel;
	protected ProgressBar mLoadingBar;
	protected TextView mLoadingInfoText;
	protected ScrollView mMainScroll;
	protected LinearLayout mMainContent;

	protected String feedUrl;

	protected String noDataMessage;

	/**
	 * Number of cells per row; verifyConfig rejects anything outside 1..3 before init sizes arrays
	 * from it.
	 */
	protected int column = COLUMN_NUM_DEFAULT;

	/**
	 * dip
	 */
	protected float adHPad = 0F;

	protected String mainLayout = DEFAULT_MAIN_LAYOUT;
	protected String itemLayout;
	protected String gridLayout;

	protected String parserClassName;

	protected String detailPageId;

	/**
	 * The cell index 0..column-1 is appended to this prefix to find each grid cell id.
	 */
	protected String gridColumnPrefix = PREFIX_COLUMN_DEFAULT;

	/**
	 * Read by the list task on the UI thread to skip work once the activity is destroyed.
	 */
	protected boolean mFinished;

	protected int mMainResource;
	protected int mItemResource;
	protected int[] mGridColumnIds;
	protected int mGridResource;
	protected IParser<Items> mMainParser;
	/**
	 * adHPad converted from dip to whole pixels in init and applied as left and right padding of
	 * each ad view.
	 */
	protected int mHPadding;

	@Override
	public void onCreate() {
		mFinished = false;
		mLayoutInflater = LayoutInflater.from(this);
		// mainLayout is resolved by name here, so it must hold its final value before onCreate
		// runs.
		mMainResource = getLayoutResource(mainLayout);
		setContentView(mMainResource);
		// Runs before init so the column id array is never sized from an invalid count.
		verifyConfig();
		init();
		getData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set after super.onDestroy so a task still running sees it and leaves the views alone.
		mFinished = true;
		if (mImageFetcher != null) {
			mImageFetcher.destroy();
			mImageFetcher = null;
		}
		System.gc();
	}

	protected void init() {
		mLoadingPanel = findViewById(R.id.LoadingPanel);
		mLoadingBar = (ProgressBar) findViewById(R.id.LoadingBar);
		mLoadingInfoText = (TextView) findViewById(R.id.LoadingInfoText);
		mMainScroll = (ScrollView) findViewById(R.id.MainScroll);
		mMainContent = (LinearLayout) findViewById(R.id.MainContent);

		mMainParser = createParser();

		String pkgName = getPackageName();
		mItemResource = getLayoutResource(pkgName, itemLayout);

		// For two columns a blank gridLayout falls back to grid_row_x2; three columns have no
		// default, so gridLayout must be set then.
		if (column >= 2) {
			if (column == 2 && StringUtil.isBlankSpace(gridLayout)) {
				gridLayout = DEFAULT_GRID_LAYOUT_X2;
			}

			mGridResource = getLayoutResource(pkgName, gridLayout);

			mGridColumnIds = new int[column];

			for (int i = 0; i < mGridColumnIds.length; i++) {
				// With column 3 and the default prefix this looks up rowColumn0, rowColumn1 and
				// rowColumn2.
				mGridColumnIds[i] = getIdResource(pkgName, gridColumnPrefix + i);
			}
		}

		if (adHPad != 0F) {
			final float density = getResources().getDisplayMetrics().density;
			float pad = adHPad * density;
			// Rounds away from zero so a small non-zero pad never truncates to 0: 5 dip at density
			// 1.5 gives 7.5, which becomes 8 px, and -5 dip becomes -8 px.
			mHPadding = (int) (pad > 0 ? Math.ceil(pad) : Math.floor(pad));
		}
	}

	private void verifyConfig() {
		if (column <= 0 || column > COLUMN_NUM_MAX) {
			throw new IllegalStateException("Error column number ( <= 0 or > " + COLUMN_NUM_MAX
					+ ").");
		}
	}

	protected IParser<Items> createParser() {
		// Returns null when the created object is not an IParser.
		Object obj = ReflectUtil.getObjectByClassName(parserClassName);
		if (obj instanceof IParser) {
			try {
				return (IParser<Items>) obj;
			} catch (ClassCastException e) {
				throw new IllegalStateException("Error parser class.");
			}
		}
		return null;
	}

	protected void getData() {
		// Each call starts a new task, so calling it again reloads and redraws the whole list.
		new BaseListTask().execute();
	}

	protected class BaseListTask extends AsyncTask<Void, Void, Items> {

		protected Exception mException;

		@Override
		public void onPreExecute() {
			// Cancelling here, before the background step, keeps a destroyed screen from fetching.
			if (mFinished) {
				cancel(true);
			} else {
				mLoadingPanel.setVisibility(View.VISIBLE);
				mLoadingBar.setVisibility(View.VISIBLE);
				mLoadingInfoText.setVisibility(View.GONE);
				mMainScroll.setVisibility(View.GONE);
				mMainContent.setVisibility(View.GONE);
			}
		}

		@Override
		public Items doInBackground(Void... params) {
			try {
				// The parser receives getFeedOptions(), by default a one-element array holding
				// feedUrl.
				return mMainParser.parse(getFeedOptions());
			} catch (Exception e) {
				// A null result marks failure; the exception is kept so onPostExecute can pass it
				// to getErrorString.
				mException = e;
			}
			return null;
		}

		@Override
		public void onPostExecute(Items items) {
			if (!mFinished) {
				if (items == null) {
					// When noDataMessage is set it is shown for every null result, including parse
					// or connection failures.
					if (noDataMessage != null) {
						showError(noDataMessage);
					} else {
						showError(getErrorString(mException));
					}
				} else {
					mMainScroll.setVisibility(View.VISIBLE);
					mMainContent.setVisibility(View.VISIBLE);
					mLoadingPanel.setVisibility(View.GONE);
					display(items);
				}
			}
		}
	}

	protected void display(Items items) {
		// Resetting scroll and removing old views lets display run repeatedly without stacking old
		// content.
		mMainScroll.scrollTo(0, 0);
		mMainContent.removeAllViews();

		final ArrayList<Item> itemsList = getItemsList(items);
		if (itemsList == null || itemsList.isEmpty()) {
			// A null or empty list goes to display(boolean), which only tries to place an ad at
			// index 0.
			display(itemsList == null);
			return;
		}

		final int size = itemsList.size();

		if (size == 0 && noDataMessage != null) {
			showError(noDataMessage);
			return;
		}

		if (column == 1) {
			for (int i = 0; i < size; i++) {
				// Called before each item so an ad at index i sits above item i; the call after
				// the loop covers the end position.
				insertAd(i, size);

				Item item = itemsList.get(i);

				View itemView = mLayoutInflater.inflate(mItemResource, mMainContent, false);
				refreshItem(itemView, item);

				mMainContent.addView(itemView);

				View separator = getSeparator();
				if (separator != null) {
					mMainContent.addView(separator);
				}
			}
			insertAd(size, size);
		} else {
			// Each pass fills one grid row: 7 items with column 3 start rows at 0, 3 and 6, and
			// the last row fills only its first cell.
			for (int i = 0; i < size; i += column) {
				insertAd(i, size);

				View row = mLayoutInflater.inflate(mGridResource, mMainContent, false);

				for (int j = 0; j < mGridColumnIds.length && i + j < size; j++) {
					Item item = itemsList.get(i + j);

					LinearLayout group = (LinearLayout) row.findViewById(mGridColumnIds[j]);
					View itemView = mLayoutInflater.inflate(mItemResource, group, false);
					refreshItem(itemView, item);
					group.addView(itemView);
				}
				mMainContent.addView(row);
			}
			insertAd(size, size);
		}
	}

	protected void display(boolean isNull) {
		insertAd(0, 0);
	}

	protected void insertAd(int currIndex, int size) {
		// A negative value turns ads off.
		int base = getAdConfig();

		if (base < 0 || currIndex < 0 || size < 0 || currIndex > size) {
			return;
		}

		// Converts the row-based setting to an item index: base 2 with column 3 places the ad
		// before item 6, the start of the third row.
		base *= column;

		// Matches the exact index, or the end call when base is at or past the list size: base 10
		// with 4 items shows the ad at insertAd(4, 4), and an empty list calls insertAd(0, 0),
		// which matches any base of 0 or more.
		if ((base >= size && currIndex == size) || base == currIndex) {
			View adView = mLayoutInflater.inflate(R.layout.base_ad, mMainContent, false);
			if (adView != null) {
				if (mHPadding != 0) {
					adView.setPadding(mHPadding, adView.getPaddingTop(), mHPadding,
							adView.getPaddingBottom());
				}
				mMainContent.addView(adView);

				// Only list mode puts separators between rows, so the ad gets one too.
				if (column == 1) {
					View separator = getSeparator();
					if (separator != null) {
						mMainContent.addView(separator);
					}
				}

				updateAd(mMainContent);
			}
		}
	}

	/**
	 * Subclasses that override this must return a new view on each call, since every returned view
	 * is added to mMainContent.
	 */
	protected View getSeparator() {
		return null;
	}

	@Override
	protected final void loadImage(String imageURL, View imageView, ProgressBar loadingBar) {
		// Created once on first image request with getImageOptions, and destroyed in onDestroy.
		if (mImageFetcher == null) {
			mImageFetcher = new LazyImageFetcher(getImageOptions());
		}
		mImageFetcher.register(getImageTask(imageURL, imageView, loadingBar), 0);
	}

	protected LazyImageFetcher.ImageOptions getImageOptions() {
		LazyImageFetcher.ImageOptions options = new LazyImageFetcher.ImageOptions();
		options.maxExecutable = 10;
		options.maxImageSize = 40 * 1024;
		options.maxImageSize4Nexus = 40 * 1024;
		options.maxResample = 1;
		options.cacheImages = false;
		return options;
	}

	protected LazyImageFetcher.ImageTask getImageTask(String imageURL, View imageView,
			ProgressBar loadingBar) {
		return new LazyImageFetcher.ImageTask(imageURL, imageView, loadingBar) {
			@Override
			public void hide() {
				if (taskId != null) {
					// An ImageView's drawable is cleared; other views lose their background
					// instead.
					if (imageView instanceof ImageView) {
						((ImageView) imageView).setImageDrawable(null);
					} else {
						imageView.setBackgroundDrawable(null);
					}
				}
				// While loading, the bar shows and the image becomes INVISIBLE, which keeps its
				// layout space so rows do not shift.
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
					if (imageView.getVisibility() == View.VISIBLE) {
						imageView.setVisibility(View.INVISIBLE);
					}
				}
			}

			@Override
			public boolean hasPriority() {
				return true;
			}
		};
	}

	protected String[] getFeedOptions() {
		return new String[] { feedUrl };
	}

	protected abstract ArrayList<Item> getItemsList(Items items);

	protected abstract void refreshItem(View itemView, Item item);

	protected final void startDetailActivity(Bundle bundle) {
		startDetailActivity(bundle, false);
	}

	protected final void startDetailActivity(Bundle bundle, boolean back) {
		startActivity(detailPageId, bundle, back);
	}

	/**
	 * The loading panel stays visible but swaps its spinner for the message text.
	 */
	protected final void showError(String error) {
		mMainScroll.setVisibility(View.GONE);
		mMainContent.setVisibility(View.GONE);
		mLoadingPanel.setVisibility(View.VISIBLE);
		mLoadingBar.setVisibility(View.GONE);
		mLoadingInfoText.setVisibility(View.VISIBLE);
		mLoadingInfoText.setText(error);
	}

	protected String getErrorString(Exception e) {
		// The exception is ignored here; subclasses can override to map failures to other
		// messages.
		return getString(R.string.CONNECTION_ERROR);
	}
}

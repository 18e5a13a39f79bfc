/*
 * Factory contract for per-activity analytics trackers. Each tracker captures the page id and
 * parent page ids from a BaseActivity when it is built, and derives a cached page path from them.
 * Subclasses supply the tracking calls and may override the path separator.
 */
package com.garlavo.android.framework.providers;

import android.app.Activity;

import com.garlavo.android.framework.activity.BaseActivity;

public interface IAnalyticsFactoryProvider {

	/**
	 * Marker interface.
	 */
	public interface IAnalyticsParam {
	}

	abstract public class AnalyticsTracker {

		public static final String PAGE_ID_NONE = "NA";

		private String mPageId;

		private String[] mPrentePageIds;

		private String mPagePath;

		/**
		 * Activities that are not a BaseActivity leave both ids null, so their page path is just
		 * NA.
		 */
		public AnalyticsTracker(final Activity activity) {
			if (activity instanceof BaseActivity) {
				BaseActivity baseActivity = (BaseActivity) activity;
				mPageId = baseActivity.getPageId();
				mPrentePageIds = baseActivity.getPageParentIds();
			} else {
				mPageId = null;
				mPrentePageIds = null;
			}
		}

		/**
		 * Appends each parent id followed by the separator, then the page id, with null ids
		 * written as NA; parents {"home", null} and page "news" give "home/NA/news". A null
		 * separator becomes empty. The result is cached on the first call, so later changes to
		 * getPathSeparator have no effect.
		 */
		protected final String getPagePath() {
			if (mPagePath == null) {
				StringBuffer STRING_BUFFER = new StringBuffer();
				if (mPrentePageIds != null) {
					String pathSeparator = getPathSeparator();
					if (pathSeparator == null) {
						pathSeparator = new String();
					}
					for (String pageId : mPrentePageIds) {
						if (pageId == null) {
							pageId = PAGE_ID_NONE;
						}
						STRING_BUFFER.append(pageId).append(pathSeparator);
					}
				}
				STRING_BUFFER.append(mPageId != null ? mPageId : PAGE_ID_NONE);
				mPagePath = STRING_BUFFER.toString();
			}
			return mPagePath;
		}

		protected final String getPageId() {
			return mPageId;
		}

		protected final String[] getPrentePageIds() {
			return mPrentePageIds;
		}

		protected String getPathSeparator() {
			return "/";
		}

		abstract public void trackPageCreated(Activity activity);

		abstract public void start(Activity activity);

		abstract public void end(Activity activity);

		abstract public void trackAdClicked();

		abstract public void trackVideo(final IAnalyticsParam param);

		abstract public void trackEvent(final IAnalyticsParam param);

	}

	public AnalyticsTracker createAnalyticsTracker(final Activity activity);

}

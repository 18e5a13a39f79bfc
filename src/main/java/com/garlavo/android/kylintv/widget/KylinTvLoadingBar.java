/*
 * Stacks three inflated status panels (loading, refresh and error) in a LinearLayout and shows at
 * most one at a time. Each show method first hides all three, then reveals its own panel;
 * showError also writes the message into the error panel's text view.
 */
package com.garlavo.android.kylintv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlavo.android.tablet.kylintv.R;

public class KylinTvLoadingBar extends LinearLayout{
	
	private View mLoadingPanel;
	private View mRefreshPanel;
	private View mErrorPanel;
	private TextView mErrorText;

	public KylinTvLoadingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		// The get*Layout hooks run during construction, so subclass overrides must not rely on
		// subclass fields, which are not yet initialised then.
		appendLoading(inflater);
		appendRefresh(inflater);
		appendErrorText(inflater);
	}
	
	
	private void appendErrorText(LayoutInflater inflater) {
		mErrorPanel = inflater.inflate(getErrorLayout(), this, false);
		// The error layout must contain R.id.errorText; without it the lookup yields null and
		// showError only shows the panel.
		mErrorText = (TextView) mErrorPanel.findViewById(R.id.errorText);
		addView(mErrorPanel);
	}
	
	protected int getErrorLayout() {
		return R.layout.comp_error_panel;
	}
	
	private void appendRefresh(LayoutInflater inflater) {
		mRefreshPanel = inflater.inflate(getRefreshLayout(), this, false);
		addView(mRefreshPanel);
	}
	
	protected int getRefreshLayout() {
		return R.layout.comp_refresh_panel;
	}
	
	private void appendLoading(LayoutInflater inflater) {
		mLoadingPanel = inflater.inflate(getLoadingLayout(), this, false);
		addView(mLoadingPanel);
	}
	
	protected int getLoadingLayout() {
		return R.layout.comp_loading_panel;
	}
	
	public void showLoading() {
		hide();
		if (mLoadingPanel != null)
			mLoadingPanel.setVisibility(VISIBLE);
	}
	
	public void showRefresh() {
		hide();
		if (mRefreshPanel != null)
			mRefreshPanel.setVisibility(VISIBLE);
	}
	
	public void showError(String text) {
		hide();
		if (mErrorPanel != null) {
			if (mErrorText != null)
				mErrorText.setText(text);
			mErrorPanel.setVisibility(VISIBLE);
		}
	}
	
	public void hide() {
		if (mLoadingPanel != null)
			mLoadingPanel.setVisibility(GONE);
		if (mRefreshPanel != null)
			mRefreshPanel.setVisibility(GONE);
		if (mErrorPanel != null)
			mErrorPanel.setVisibility(GONE);
	}
}

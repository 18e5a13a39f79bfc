/*
 * Reports layout passes to one listener: a first-layout callback once the view gets a non-zero
 * size, and a layout-changed callback whenever the bounds change. The first size is stored so that
 * a listener attached later has it replayed at once.
 */
package com.garlavo.android.kylintv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class KylinTvRelativeLayout extends RelativeLayout {
	private OnLayoutListener mOnLayoutListener;
	private boolean mFirstLayout = true;
	private int mFirstLayoutWidth;
	private int mFirstLayoutHeight;

	public KylinTvRelativeLayout(Context context) {
		super(context);
	}

	public KylinTvRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KylinTvRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Only passes where the bounds changed notify anyone; e.g. a first pass at 0 x 0 fires
		// only onLayoutChanged, and a later pass at 1280 x 720 records that size, fires
		// onFirstLayout, then onLayoutChanged.
		if (changed) {
			if (mFirstLayout) {
				int width = getWidth();
				int height = getHeight();
				if (width > 0 || height > 0) {
					mFirstLayoutWidth = width;
					mFirstLayoutHeight = height;
					mFirstLayout = false;
					notifyFirstLayout(width, height);
				}
			}
			notifyLayoutChanged(left, top, right, bottom);
		}
	}

	public void setOnLayoutListener(OnLayoutListener listener) {
		// Setting a listener replaces the old one; null is accepted and silences both callbacks.
		mOnLayoutListener = listener;
		// first notify onFirstLayout event
		if (!mFirstLayout) {
			notifyFirstLayout(mFirstLayoutWidth, mFirstLayoutHeight);
		}
	}

	private void notifyFirstLayout(int width, int height) {
		if (mOnLayoutListener != null) {
			mOnLayoutListener.onFirstLayout(width, height);
		}
	}

	private void notifyLayoutChanged(int left, int top, int right, int bottom) {
		if (mOnLayoutListener != null) {
			mOnLayoutListener.onLayoutChanged(left, top, right, bottom);
		}
	}

	/**
	 * 同 OnGlobalLayoutListener 不同，不是在每一次布局改变都会触发，
	 * 而是在第一次布局完成及布局改变的时候才会触发。同时，在绑定 listener 时能自动通知第一次
	 */
	public interface OnLayoutListener {
		public void onFirstLayout(int width, int height);

		public void onLayoutChanged(int left, int top, int right, int bottom);
	}

}

/*
 * Lays out adapter-supplied views in one horizontal row inside a scrolling container and drives
 * D-pad navigation over them. bindLinearLayout appends adapter views to the inner LinearLayout,
 * wires each one to select itself on click, and hooks the last one so a right key press can click
 * the optional next button to load more. Every scroll change recomputes which of the external left
 * and right buttons are enabled. arrowScroll moves focus to the neighbouring child before falling
 * back to the platform focus search. The adapter must be set before any binding or selection call,
 * since those read mAdapter without a null check.
 */
package com.garlavo.android.kylintv.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.garlavo.android.kylintv.widget.adapter.KylinTvHScrollViewAdapter;

import java.util.ArrayList;

public class KylinTvHScrollView extends HorizontalScrollView {

	private KylinTvHScrollViewAdapter mAdapter;
	private LinearLayout mScrollContent;
	private Button mScrollLeftBtn;
	private Button mScrollRightBtn;
	private Button mNextBtn; // 信息墙添加该按钮处理添加的百合图

	/**
	 * Index in mScrollContent of the currently selected child; reset to 0 only when a bind clears
	 * the row.
	 */
	private int mSelectedViewIndex;
	private final int ONLY_LEFT_BTN_ON = 0;// 只有左按钮
	private final int ONLY_RIGHT_BTN_ON = 1;// 只有右按钮
	private final int BOTH_BTN_ON = 2;// 左右按钮都可用
	private final int BOTH_BTN_OFF = 3;// 左右按钮都不可用
	/**
	 * Starts as only-right so the right button is enabled before the first scroll event recomputes
	 * the state.
	 */
	private int mHScrollBtnState = ONLY_RIGHT_BTN_ON; // 按钮状态
	private boolean hasNext;// 是否有下一页查询 一般是在信息墙 加载更多用
	/**
	 * Set true once a bind's posted step runs and false after the last item's right key clicks
	 * mNextBtn, so one bind allows at most one such programmatic click.
	 */
	private boolean isAvailable;// 防止多次点击增加图片
	public KylinTvHScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setHorizontalFadingEdgeEnabled(false);
		setSmoothScrollingEnabled(true);
		setFocusableInTouchMode(true);
		initComponent(context);
	}

	public void initComponent(Context context) {
		mScrollContent = new LinearLayout(context);
		mScrollContent
				.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
		// Lets the row draw the focused or pressed state of whichever child has it.
		mScrollContent.setAddStatesFromChildren(true);
		addView(mScrollContent);
	}

	public void initState() {
		initButtonState();
	}

	private void initButtonState() {
		// Reuses the scroll callback with the current offset to refresh the button states without
		// an actual scroll; only the first argument matters to the state logic.
		onScrollChanged(getScrollX(), 0, 0, 0);
	}

	public LinearLayout getMainContainer() {
		return mScrollContent;
	}

	public void initScrollBtns(Button scrollLeftBtn, Button scrollRightBtn) {
		mScrollLeftBtn = scrollLeftBtn;
		mScrollRightBtn = scrollRightBtn;
	}

	public void initScrollBtns(Button scrollLeftBtn, Button scrollRightBtn,
			Button nextBtn) {
		mScrollLeftBtn = scrollLeftBtn;
		mScrollRightBtn = scrollRightBtn;
		mNextBtn = nextBtn;
	}

	public void initFocusView() {
		View v = mScrollContent.getChildAt(0);
		if (v != null)
			v.requestFocus();
	}

	public void initSelectedView() {
		initSelectedView(null, 0, false);
	}

	public void initSelectedView(final View view, int position,
			boolean forceClick) {
		// The previous selection is cleared first; on an empty row getChildAt returns null and the
		// adapter receives null.
		View v = mScrollContent.getChildAt(mSelectedViewIndex);
		mAdapter.unSelectView(v, mSelectedViewIndex);

		v = mScrollContent.getChildAt(position);
		// An out-of-range position falls back to highlighting child 0 without moving focus and
		// without updating mSelectedViewIndex.
		if (v == null) {
			v = mScrollContent.getChildAt(0);
			mAdapter.onSelectView(v, 0);
		} else {
			mSelectedViewIndex = position;
			// forceClick skips the focus request, so only the adapter's selection styling changes.
			if (!forceClick)
				v.requestFocusFromTouch();
			mAdapter.onSelectView(v, position);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Example: content 1000 px wide in a 400 px view gives a limit of 600; l = 300 enables
		// both buttons, l = 600 only the left one, and any other l, including 0, only the right
		// one. Content no wider than the view disables both.
		int scrollWidth = mScrollContent.getWidth();
		int viewWidth = getWidth();
		if (scrollWidth > viewWidth) {
			if (l > 0 && l < scrollWidth - viewWidth)
				mHScrollBtnState = BOTH_BTN_ON;
			else if (l == scrollWidth - viewWidth)
				mHScrollBtnState = ONLY_LEFT_BTN_ON;
			else
				mHScrollBtnState = ONLY_RIGHT_BTN_ON;
		} else {
			mHScrollBtnState = BOTH_BTN_OFF;
		}
		checkBtnState();
		super.onScrollChanged(l, t, oldl, oldt);
	}

	private void checkBtnState() {
		// Without both scroll buttons nothing changes, even if mNextBtn was supplied.
		if (mScrollLeftBtn == null || mScrollRightBtn == null)
			return;
		// Both are made visible first, so a right button hidden earlier for the next button
		// reappears unless a branch below hides it again.
		mScrollLeftBtn.setVisibility(View.VISIBLE);
		mScrollRightBtn.setVisibility(View.VISIBLE);
		switch (mHScrollBtnState) {
		case ONLY_LEFT_BTN_ON:
			mScrollLeftBtn.setEnabled(true);
			mScrollRightBtn.setEnabled(false);
			// At the right end, the next button takes the right button's place only while hasNext
			// is true.
			if (mNextBtn != null) {
				if (hasNext) { // 有下一页时才显示下一页按钮
					mNextBtn.setVisibility(View.VISIBLE);
					mScrollRightBtn.setVisibility(View.GONE);
				} else {
					mNextBtn.setVisibility(View.GONE);
					mScrollRightBtn.setVisibility(View.VISIBLE);
				}
			}
			break;
		case ONLY_RIGHT_BTN_ON:
			mScrollLeftBtn.setEnabled(false);
			mScrollRightBtn.setEnabled(true);
			if (mNextBtn != null) {
				mNextBtn.setVisibility(View.GONE);
			}
			break;
		case BOTH_BTN_ON:
			mScrollLeftBtn.setEnabled(true);
			mScrollRightBtn.setEnabled(true);
			int scrollx = getScrollX() + getWidth();
			if (scrollx >= computeHorizontalScrollRange()) {
				Log.i("mScrollLeftBtn", "checkBtnState: done");
			}
			Log.i("mScrollLeftBtn", "checkBtnState: " + scrollx);
			Log.i("mScrollLeftBtn", "computeHorizontalScrollRange: " + computeHorizontalScrollRange());
			if (mNextBtn != null) {
				mNextBtn.setVisibility(View.GONE);
			}
			break;
		case BOTH_BTN_OFF:
			mScrollLeftBtn.setEnabled(false);
			mScrollRightBtn.setEnabled(false);
			// When everything fits on screen the same swap applies, so a short first page can
			// still request more.
			if (mNextBtn != null) {
				if (hasNext) { // 有下一页时才显示下一页按钮
					mNextBtn.setVisibility(View.VISIBLE);
					mScrollRightBtn.setVisibility(View.GONE);
				} else {
					mNextBtn.setVisibility(View.GONE);
					mScrollRightBtn.setVisibility(View.VISIBLE);
				}
			}
			break;

		default:
			break;
		}
	}

	public void bindLinearLayout(boolean isReset) {
		// A reset empties the row and the selection index; otherwise new adapter items are
		// appended after the existing children.
		if (isReset) {
			mScrollContent.removeAllViews();
			mSelectedViewIndex = 0;
		}
		bindLinearLayout();
	}

	public void bindLinearLayout() {
		// Appends every adapter item to the row, so calling this twice without a reset adds the
		// whole adapter again.
		int count = mAdapter.getCount();
		int childCount = mScrollContent.getChildCount();
		boolean hasFoucuesChild = false;
		View hasFocusChildView = null;
		if (childCount > 0) {
			// The previous last child and its focusables lose the paging key listener, since only
			// the newest last item should page; whether one of them held focus decides where focus
			// goes afterwards.
			View lastChild = mScrollContent.getChildAt(childCount - 1);
		    lastChild.setOnKeyListener(null);
			if (lastChild.isFocused()) {
				hasFoucuesChild = true;
			} else {
				ArrayList<View> focusableViews = lastChild
						.getFocusables(0);
				for (View view : focusableViews) {
					if (view.isFocused()) {
						hasFoucuesChild = true;
					}
					view.setOnKeyListener(null);
				}
			}
		}
		for (int i = 0; i < count; i++) {
			View v = mAdapter.getView(i, null, mScrollContent);
			// A null view is skipped; later views still take consecutive child positions.
			if (v == null)
				continue;
			final int tempcount = childCount;
			// index counts views added in this call, so childCount + index is the append slot;
			// e.g. with 5 old children the third new view gets index 2 and lands at position 7,
			// which its click handler then selects.
			final int index = mScrollContent.getChildCount() - childCount;
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					initSelectedView(v, tempcount + index, false);
				}
			});
			// Focus is handed to the first new view when the old last item held it.
			if (hasFoucuesChild && i == 0) {
				hasFocusChildView = v;
			}
			if (i == count - 1) {
				// On the last item every right press that is not a key-up is consumed, so focus
				// never leaves the row to the right; it also clicks mNextBtn when paging is armed
				// and the button is clickable.
				v.setOnKeyListener(new OnKeyListener() {                          //翻页监听
					
					@Override
					public boolean onKey(View v, int KeyCode, KeyEvent event) {
						if (event.getAction() != KeyEvent.ACTION_UP
								&& KeyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
							if (isAvailable) {
								if (mNextBtn != null) {
									if (mNextBtn.isClickable()) {
										mNextBtn.performClick();
										isAvailable = false;
									}
								}
							}
							return true;
						}
						return false;
					}
				});
			}
			mScrollContent.addView(v, childCount + index);
		}

		final View handleView = hasFocusChildView;
		// Posted so focus and button state are applied after the new views are laid out. When the
		// view is not attached yet, View.post holds this step until it is, so isAvailable is still set.
		post(new Runnable() {
			@Override
			public void run() {
				// Focus goes to the new view itself or to its first focusable descendant; with no
				// handover the button states are refreshed instead.
				if (handleView != null) {
					if (handleView.isFocusable()) {
						handleView.requestFocusFromTouch();
					} else {
						ArrayList<View> views = handleView
								.getFocusables(0);
						for (View view : views) {
							if (view.isFocusable()) {
								view.requestFocusFromTouch();
								break;
							}
						}

					}
				} else {
					initState();
				}
				isAvailable = true;
				mScrollContent.invalidate();
			}
		});
	}

	public KylinTvHScrollViewAdapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(KylinTvHScrollViewAdapter adapter, boolean isReset) {
		mAdapter = adapter;
		bindLinearLayout(isReset);
	}

	/**
	 * The isReset overload can clear the row first; this one appends to whatever is already shown.
	 */
	public void setAdapter(KylinTvHScrollViewAdapter adapter) {
		mAdapter = adapter;
		bindLinearLayout();
	}

	/**
	 * 设置是否有下一页查询 一般用于信息墙 添加图片监听 完成之后显示为最后一张图时 会直接加载下一页图片
	 * 
	 * @param isNext
	 */
	public void setHasNext(boolean isNext) {
		this.hasNext = isNext;
	}

	/**
	 * Shared scratch rect for arrowScroll and isWithinDeltaOfScreen; arrowScroll fills it only
	 * after the distance check, because that check overwrites it.
	 */
	private final Rect tempRect = new Rect();

	/**
	 * Replaces the platform arrow handling: focus first moves to the adjacent sibling when the
	 * focused view is a direct child of the row, while nested focus or another direction uses
	 * FocusFinder.
	 */
	public boolean arrowScroll(int direction) {

		View currentFocused = findFocus();
		if (currentFocused == this)
			currentFocused = null;
		View nextFocused = null;

		if (currentFocused != null) {
			int index = mScrollContent.indexOfChild(currentFocused);
			if (index >= 0) {
				if (direction == View.FOCUS_LEFT)
					index -= 1;
				else if (direction == View.FOCUS_RIGHT)
					index += 1;
				else
					index = -1;
				if (index >= 0 && index < mScrollContent.getChildCount()) {
					nextFocused = mScrollContent.getChildAt(index);
				}
			}
		}
		if (nextFocused == null) {
			nextFocused = FocusFinder.getInstance().findNextFocus(this,
					currentFocused, direction);
		}
		int maxJump = this.getMaxScrollAmount();
		// A target within maxJump of the visible area is scrolled fully into view and then
		// focused.
		if (nextFocused != null && isWithinDeltaOfScreen(nextFocused, maxJump)) {
			nextFocused.getDrawingRect(tempRect);
			offsetDescendantRectToMyCoords(nextFocused, tempRect);
			int scrollDelta = computeScrollDeltaToGetChildRectOnScreen(tempRect);
			doScrollX(scrollDelta);
			nextFocused.requestFocus(direction);
		} else {
			// no new focus
			int scrollDelta = maxJump;

			// With no reachable target the view scrolls by up to maxJump, clamped at the edges:
			// e.g. scrollX 100 with maxJump 300 scrolls left by 100, and content ending 200 px
			// past the screen's right edge scrolls right by 200.
			if (direction == View.FOCUS_LEFT && getScrollX() < scrollDelta) {
				scrollDelta = getScrollX();
			} else if (direction == View.FOCUS_RIGHT && getChildCount() > 0) {

				int daRight = getChildAt(0).getRight();

				int screenRight = getScrollX() + getWidth();

				if (daRight - screenRight < maxJump) {
					scrollDelta = daRight - screenRight;
				}
			}
			// At an edge nothing scrolls and the key is reported as unhandled.
			if (scrollDelta == 0) {
				return false;
			}
			doScrollX(direction == View.FOCUS_RIGHT ? scrollDelta : -scrollDelta);
		}

		if (currentFocused != null && currentFocused.isFocused()
				&& isOffScreen(currentFocused)) {
			// previously focused item still has focus and is off screen, give
			// it up (take focus to ourself)
			int descendantFocusability = getDescendantFocusability();
			// Letting this view take focus before its descendants makes requestFocus land on the
			// scroll view itself; the old mode is restored right after.
			setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
			requestFocus();
			setDescendantFocusability(descendantFocusability);
		}
		return true;
	}

	private void doScrollX(int delta) {
		// A zero delta does nothing; otherwise the flag set in the constructor picks an animated
		// scroll.
		if (delta != 0) {
			if (isSmoothScrollingEnabled()) {
				smoothScrollBy(delta, 0);
			} else {
				scrollBy(delta, 0);
			}
		}
	}
	
	private boolean isOffScreen(View descendant) {
		return !isWithinDeltaOfScreen(descendant, 0);
	}
	
	private boolean isWithinDeltaOfScreen(View descendant, int delta) {
		// The rect is mapped into this view's coordinates, which include the scroll offset, then
		// compared with the visible span scrollX to scrollX + width widened by delta on both
		// sides; a delta of 0 tests plain visibility.
		descendant.getDrawingRect(tempRect);
		offsetDescendantRectToMyCoords(descendant, tempRect);

		return (tempRect.right + delta) >= getScrollX()
				&& (tempRect.left - delta) <= (getScrollX() + getWidth());
	}
	

}

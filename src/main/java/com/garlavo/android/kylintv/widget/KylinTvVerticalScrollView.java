/*
 * A vertical ScrollView for TV remote navigation whose single LinearLayout holds item views built
 * by a KylinTvHScrollViewAdapter. bindLinearLayout appends the adapter's views after any children
 * already present. It also makes each click call initSelectedView and gives the last item a
 * DPAD_RIGHT handler that clicks the optional next button. The selected position lives in
 * mSelectedViewIndex, while the adapter's onSelectView and unSelectView callbacks apply the visual
 * change. The isAvailable flag links the last item's key handler to the runnable posted at the end
 * of each bind.
 */
package com.garlavo.android.kylintv.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.garlavo.android.kylintv.widget.adapter.KylinTvHScrollViewAdapter;

public class KylinTvVerticalScrollView extends ScrollView {

	/**
	 * The only direct child of this ScrollView, since a ScrollView accepts just one; every item
	 * view is added here, not to the scroll view itself.
	 */
	private LinearLayout mScrollContent;

	private Button mScrollLeftBtn;

	private Button mScrollRightBtn;

	private Button mNextBtn;

	/**
	 * Child index in mScrollContent of the selected item; reset to 0 when bindLinearLayout(true)
	 * clears the children.
	 */
	private int mSelectedViewIndex;

	/**
	 * Must be set before any bind or selection call, because bindLinearLayout and initSelectedView
	 * dereference it without a null check.
	 */
	private KylinTvHScrollViewAdapter mAdapter;

	private final int ONLY_LEFT_BTN_ON = 0;

	private final int ONLY_RIGHT_BTN_ON = 1;

	private final int BOTH_BTN_ON = 2;

	private final int BOTH_BTN_OFF = 3;

	private int mHScrollBtnState = ONLY_RIGHT_BTN_ON;
	
	/**
	 * Starts false, so the DPAD_RIGHT handler does nothing until the first bind's posted runnable
	 * has run; it is cleared after each next-button click and set again only by that runnable.
	 */
	private boolean isAvailable;
	
	private boolean hasNext;

	private final Rect tempRect = new Rect();


	public KylinTvVerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setVerticalFadingEdgeEnabled(false);
		setVerticalScrollBarEnabled(false);
		setSmoothScrollingEnabled(true);
		setFocusableInTouchMode(true);

		// Runs after the scroll setup so the container becomes the scroll view's one child before
		// any items are bound.
		initComponent(context);
	}

	public void initComponent(Context context){

		mScrollContent = new LinearLayout(context);
		mScrollContent.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		// The container takes on its children's drawable states, such as focused or pressed, so a
		// background on it can follow item focus.
		mScrollContent.setAddStatesFromChildren(true);
		mScrollContent.setOrientation(LinearLayout.VERTICAL);
		mScrollContent.setGravity(Gravity.CENTER);

		addView(mScrollContent);
	}

	public void initState() {
		initButtonState();
	}

	private void initButtonState(){
		// Passes the current horizontal offset to onScrollChanged with zeros for the other
		// arguments, so scroll-dependent state is refreshed without any actual scroll.
		onScrollChanged(getScrollX(), 0, 0, 0);
	}

	public LinearLayout getMainContainer(){
		return mScrollContent;
	}

	/**
	 * Stores the scroll buttons.
	 */
	public void initScrollBtns(Button l, Button r){
		this.mScrollLeftBtn = l;
		this.mScrollRightBtn = r;
	}
	
	public void initScrollBtns(Button l, Button r, Button n){
		this.mScrollLeftBtn = l;
		this.mScrollRightBtn = r;
		this.mNextBtn = n;
	}

	public void initFocusView(){
		// Focuses the first item; with no children nothing happens.
		View view = mScrollContent.getChildAt(0);
		if(view != null){
			view.requestFocus();
		}
	}

	public void initSelectedView(){
		initSelectedView(null, 0, false);
	}

	/**
	 * Unselects the old child, then selects the child at index. With index 2 and three children,
	 * child 2 takes focus unless isJustRefresh, and onSelectView(child, 2) runs. If index is past
	 * the end, child 0 is shown as selected but mSelectedViewIndex keeps its old value. The v
	 * argument is not read.
	 */
	public void initSelectedView(View v, int index, boolean isJustRefresh){
		// Reads the old selection before the index is overwritten; with an empty container this
		// child is null and is passed to unSelectView as null.
		View selectedView = mScrollContent.getChildAt(mSelectedViewIndex);
		mAdapter.unSelectView(selectedView, mSelectedViewIndex);

		View willSelectView = mScrollContent.getChildAt(index);
		if(willSelectView == null){
			willSelectView = mScrollContent.getChildAt(0);
			mAdapter.onSelectView(willSelectView, 0);
		}else{
			mSelectedViewIndex = index;
			
			if(!isJustRefresh)
				willSelectView.requestFocusFromTouch();
			mAdapter.onSelectView(willSelectView, index);
		}
	}

	/**
	 * With alreadyHas true the old items are removed and the index reset, so the new views are
	 * numbered from 0; with false they are appended after the current ones.
	 */
	public void bindLinearLayout(boolean alreadyHas){
		if(alreadyHas){
			mScrollContent.removeAllViews();
			mSelectedViewIndex = 0;
		}
		bindLinearLayout();
	}
	
	public void bindLinearLayout() {
		View handleView = null;
		int count = mAdapter.getCount();
		// Number of children already present, which new views are numbered from: with 5 existing
		// children and an adapter count of 3, their click indexes are 5, 6 and 7.
		final int servIndex = mScrollContent.getChildCount();
		boolean needRequestFocus = false;

		// The old last item, and each of its focusable descendants, loses its DPAD_RIGHT handler
		// because it is no longer last; if any of them held focus, focus later moves to the first
		// new view.
		if(servIndex > 0){
			View lastView = mScrollContent.getChildAt(servIndex - 1);
			lastView.setOnKeyListener(null);
			if(lastView.isFocused()){
				needRequestFocus = true;
			}else {
				for(View v : lastView.getFocusables(0)){
					if(v.isFocused()){
						needRequestFocus = true;
					}
					v.setOnKeyListener(null);
				}
			}
		}

		for (int i = 0; i < count; i++) {
			final int index = i;
			final View view = mAdapter.getView(i, null, mScrollContent);
			
			// A null view is skipped, yet the indexes of the following views still count it, so
			// later click positions assume no gaps.
			if(view == null)
				continue;
			
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					initSelectedView(v, servIndex + index, false);
				}
			});

			// Set only when focus sat on the old last item; otherwise handleView stays null and
			// the posted step calls initState instead.
			if(needRequestFocus && i == 0){
				handleView = view;
			}

			// The last item consumes DPAD_RIGHT and triggers the "next" button once per bind
			if(i == count-1){
				view.setOnKeyListener(new OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if(event.getAction() == KeyEvent.ACTION_UP){
							return false;
						}else{
							if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
								if(isAvailable && mNextBtn != null && mNextBtn.isClickable()){
									mNextBtn.performClick();                
									isAvailable = false;
								}                       
								return true;
							}
							return false;
						}
					}
				});
			}
            mScrollContent.addView(view, mScrollContent.getChildCount());
		}

		final View outView = handleView;
		// Posted so focus is requested after the new children are laid out. When the view is not
		// attached yet, View.post holds this step until it is, so isAvailable is still set.
		post(new Runnable() {
			@Override
			public void run() {
				if(outView != null){
					// When the first new view cannot take focus itself, focus goes to the first
					// focusable view among its descendants.
					if(!outView.isFocusable()){
						for(View tmp : outView.getFocusables(0)){
							if(tmp.isFocusable()){
								tmp.requestFocusFromTouch();
								break;
							}
						}
					}else{                          
						outView.requestFocusFromTouch();
					}
				}else {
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

	public void setAdapter(KylinTvHScrollViewAdapter adapter, boolean alreadyBind) {
		this.mAdapter = adapter;
		bindLinearLayout(alreadyBind);
	}

	public void setAdapter(KylinTvHScrollViewAdapter adapter) {
		this.mAdapter = adapter;
		bindLinearLayout();
	}
	
	public void setHasNext(boolean status){
		hasNext = status;
	}
	
	private void doScrollX(int dx) {
		if(dx != 0) {
			if(this.isSmoothScrollingEnabled()) {
				this.smoothScrollBy(dx, 0);
			}else {
				this.scrollBy(dx, 0);
			}
		}    
	}
	
	private boolean isOffScreen(final View descendant) {
        return !isWithinDeltaOfScreen(descendant, 0);
    }
	private boolean isWithinDeltaOfScreen(View descendant, int delta) {
        descendant.getDrawingRect(tempRect);
        offsetDescendantRectToMyCoords(descendant, tempRect);

        return (tempRect.right + delta) >= getScrollX()
                && (tempRect.left - delta) <= (getScrollX() + getWidth());
    }
}

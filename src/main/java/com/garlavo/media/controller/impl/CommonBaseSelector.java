/*
 * A LinearLayout that acts as a button opening a PopupWindow above itself, with its checked state
 * mirroring whether the popup is open. A click calls showPopup; if content exists, the popup
 * opens, the selector becomes checked and the listener gets onStartSelecting. Dismissal, by the
 * user or by an orientation change, unchecks the selector and reports onFinishSelecting. Popup
 * content comes from a layout resource, from an explicit view, or lazily from createPopupContent
 * in subclasses. The checked state is pushed to every Checkable child.
 */
package com.garlavo.media.controller.impl;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.media.controller.BaseVideoController;

public abstract class CommonBaseSelector extends LinearLayout
        implements BaseVideoController.Selector,
        Checkable {

    /**
     * Sentinel popup width. Any width that is not positive makes showPopup use the selector's own
     * width.
     */
    private static final int MATCH_TARGET = -1;

    /**
     * Merged into the drawable state while checked, so state-list backgrounds can show an open
     * selector.
     */
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    private int mButtonId;

    private View mButton;

    private PopupWindow mPopupWindow;

    private View mPopupContent;

    private int mPopupContentResource;

    private int mPopupWidth;

    private int mScreenOrientation;

    private OnSelectorChangeListener mOnSelectorChangeListener;

    private boolean mChecked;

    public CommonBaseSelector(Context context) {
        super(context);
        initialize(context, null);
    }

    public CommonBaseSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    /**
     * Applies only when a button id was given in XML. The click target becomes that descendant, or
     * the selector itself if no inflated child has the id.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (mButtonId != View.NO_ID) {
            mButton = findViewById(mButtonId);
            if (mButton == null) {
                mButton = this;
            }
            mButton.setOnClickListener(mOnClickListener);
        }
    }

    private void initialize(Context context, AttributeSet attrs) {
        // The popup must exist before initStyleable runs, because initStyleable may set its
        // animation, background and content.
        mPopupWindow = createPopup(context, mOnDismissListener);
        mButtonId = View.NO_ID;
        mPopupWidth = MATCH_TARGET;
        mButton = this;
        initStyleable(context, attrs);
        mButton.setOnClickListener(mOnClickListener);
        int orientation = getResources().getConfiguration().orientation;
        // Passing true only records the starting orientation and dismisses nothing.
        setScreenOrientation(orientation, true);
    }

    private void initStyleable(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Styleable indices read here are 0 for the button id, 1 for the popup animation
            // style, 2 for the popup background, 3 for the popup content layout and 4 for the
            // popup width in pixels. Absent values keep the defaults set in initialize.
            TypedArray array = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.M_CommonBaseSelector,
                    0,
                    0);

            mButtonId = array.getResourceId(
                    0,
                    mButtonId);
            mPopupWidth = array.getDimensionPixelSize(
                    4,
                    mPopupWidth);

            int resId = array.getResourceId(
                    1,
                    -1);
            if (resId != -1) {
                setPopupAnimationStyle(resId);
            }

            Drawable drawable = array.getDrawable(
                    2);
            if (drawable != null) {
                setPopupBackground(drawable);
            }

            resId = array.getResourceId(
                    3,
                    -1);
            if (resId != -1) {
                setPopupContent(resId);
            }

            array.recycle();
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // A newly added Checkable child adopts the current checked state before it is attached, so
        // it stays in step with later setChecked calls.
        onAddingView(child);
        super.addView(child, index, params);
    }

    private void onAddingView(View child) throws IllegalStateException {
        if (child instanceof Checkable) {
            ((Checkable) child).setChecked(mChecked);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setScreenOrientation(newConfig.orientation, false);
    }

    /**
     * Only a real change counts; reporting the same orientation again does nothing.
     */
    private void setScreenOrientation(int orientation, boolean init) {
        if (mScreenOrientation != orientation) {
            mScreenOrientation = orientation;
            if (!init) {
                //noinspection WrongConstant
                onScreenOrientationChanged(orientation == Configuration.ORIENTATION_LANDSCAPE);
            }
        }
    }

    protected void onScreenOrientationChanged(boolean landscape) {
        dismissPopup();
    }

    @Override
    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            // Rebuilds the drawable state so that onCreateDrawableState adds or drops
            // state_checked.
            refreshDrawableState();
            int c = getChildCount();
            for (int i = 0; i < c; i++) {
                View child = getChildAt(i);
                if (child instanceof Checkable) {
                    ((Checkable) child).setChecked(checked);
                }
            }
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for the merged state_checked entry.
        int[] states = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(states, CHECKED_STATE_SET);
        }
        return states;
    }

    @Override
    public void setOnSelectorChangeListener(OnSelectorChangeListener listener) {
        mOnSelectorChangeListener = listener;
    }

    public View getButton() {
        return mButton;
    }

    public void setPopupContent(int resource) {
        // Passing the same resource again does nothing, and 0 clears the content. Inflating with a
        // null root drops the layout params of the layout's root.
        if (mPopupContentResource != resource) {
            mPopupContentResource = resource;
            if (resource != 0) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                View view = inflater.inflate(resource, null);
                onPopupContentChanged(view);
            } else {
                onPopupContentChanged(null);
            }
        }
    }

    public void setPopupAnimationStyle(int style) {
        mPopupWindow.setAnimationStyle(style);
    }

    public void setPopupBackground(Drawable background) {
        mPopupWindow.setBackgroundDrawable(background);
    }

    public void setPopupContent(View view) {
        if (mPopupContent != view) {
            // Resetting the resource id means a later setPopupContent(int) call with the previous
            // id inflates the layout again instead of being skipped.
            mPopupContentResource = 0;
            onPopupContentChanged(view);
        }
    }

    public View getPopupContent() {
        return mPopupContent;
    }

    protected void onPopupContentChanged(View content) {
        mPopupContent = content;
        mPopupWindow.setContentView(content);
    }

    protected PopupWindow createPopup(Context context, final PopupWindow.OnDismissListener dismissListener) {
        PopupWindow popup = new PopupWindow(context);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setOnDismissListener(dismissListener);
        return popup;
    }

    protected boolean showPopup(PopupWindow popup) {
        boolean shown = false;
        View content = mPopupContent;
        // When content is missing, createPopupContent is asked for it. With the default null
        // nothing opens, and the click has no effect.
        if (content == null) {
            content = createPopupContent();
            if (content != null) {
                onPopupContentChanged(content);
            }
        }
        if (content != null) {
            popup.setWidth(mPopupWidth > 0 ? mPopupWidth : getWidth());
            // left alignment.
            int[] locations = new int[2];
            getLocationOnScreen(locations);
            int xoff = locations[0];
            // With BOTTOM gravity the y offset counts up from the window's bottom edge, so the
            // popup's bottom lands on the selector's top. Example: a root height of 1080 and a
            // selector top at 1000 give a yoff of 80.
            int yoff = getRootView().getHeight() - locations[1];
            popup.showAtLocation(this, Gravity.BOTTOM | Gravity.LEFT, xoff, yoff);
            shown = true;
        }
        return shown;
    }

    protected void dismissPopup() {
        // Only an open popup is dismissed, which then runs mOnDismissListener.
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    protected View createPopupContent() {
        return null;
    }

    private final OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The selector is checked and the listener notified only when showPopup actually
            // opened the popup.
            if (showPopup(mPopupWindow)) {
                setChecked(true);
                if (mOnSelectorChangeListener != null) {
                    mOnSelectorChangeListener.onStartSelecting(CommonBaseSelector.this);
                }
            }
        }
    };

    private final PopupWindow.OnDismissListener mOnDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            setChecked(false);
            if (mOnSelectorChangeListener != null) {
                mOnSelectorChangeListener.onFinishSelecting(CommonBaseSelector.this);
            }
        }
    };
}

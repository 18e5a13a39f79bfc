/*
 * Shows a FrameLayout as the content of its own PopupWindow and places that window next to a
 * target rectangle. The target can be the parent view's on-screen bounds, a region or point set by
 * the caller, or the visible screen frame minus padding. Each showPopup call reads the
 * configuration, then runs prepareTarget, preparePopup and preparePosition. These fill the shared
 * preferred and alternative Position objects, may measure the view, and flip an axis to the
 * roomier side when the content does not fit. The result is a gravity plus x/y offsets that are
 * reported to the listener, used to pick the background level, and given to PopupWindow.update or
 * showAtLocation. Chained setters only store values, so they take effect on the next showPopup or
 * updatePopup.
 */
package com.garlavo.media.controller.impl;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.garlavo.media.nlplayer.R;

import java.lang.ref.WeakReference;

/**
 * The view is the content of the PopupWindow built in its constructor, so one instance always owns
 * exactly one window.
 */
public class CommonPopupLayout extends FrameLayout {
    public static final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
    public static final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;

    // align mode
    public static final int ALIGN_AUTO = 0x00;
    /**
     * Align values hold two 2-bit fields: the low bits pick which popup edge anchors, and bits 4-5
     * pick which point of the target it anchors to. For example, ALIGN_TARGET_END |
     * ALIGN_POPUP_START = 0x21 puts the popup's left edge on the target's right edge. Zero in a
     * field means auto for that field.
     */
    public static final int ALIGN_POPUP_START = 0x01;
    public static final int ALIGN_POPUP_END = 0x02;
    public static final int ALIGN_POPUP_MIDDLE = 0x03;
    public static final int ALIGN_TARGET_START = ALIGN_POPUP_START << 4;
    public static final int ALIGN_TARGET_END = ALIGN_POPUP_END << 4;
    public static final int ALIGN_TARGET_MIDDLE = ALIGN_POPUP_MIDDLE << 4;
    /**
     * MASK_ALIGN_TARGET is 0x30 and MASK_ALIGN is 0x33; the align setters drop every bit outside
     * them.
     */
    public static final int MASK_ALIGN_POPUP = 0x03;
    public static final int MASK_ALIGN_TARGET = ALIGN_TARGET_MIDDLE;
    public static final int MASK_ALIGN = MASK_ALIGN_POPUP | MASK_ALIGN_TARGET;

    // direction mode
    public static final int DIRECTION_AUTO = 0x00;
    /**
     * DIRECTION_START means the popup grows toward left or top from its anchor, and DIRECTION_END
     * toward right or bottom. DIRECTION_AUTO is resolved per show by comparing free space on both
     * sides of the target.
     */
    public static final int DIRECTION_START = 0x01;
    public static final int DIRECTION_END = 0x02;

    // target mode
    public static final int TARGET_MODE_PARENT = 0x00;
    /**
     * REGION keeps whatever mTarget holds in screen coordinates, while PARENT and SCREEN overwrite
     * mTarget on every show.
     */
    public static final int TARGET_MODE_REGION = 0x01;
    public static final int TARGET_MODE_SCREEN = 0x02;

    // adjust config changes mode
    public static final int ADJUST_CONFIG_CHANGES_NONE = 0x00;
    /**
     * Chooses what onConfigurationChanged does when the orientation changes while the popup is
     * showing.
     */
    public static final int ADJUST_CONFIG_CHANGES_UPDATE = 0x01;
    public static final int ADJUST_CONFIG_CHANGES_DISMISS = 0x02;

    // update background level mode
    public static final int UPDATE_BG_LEVEL_NONE = 0x00;
    /**
     * Bit flags read by getBackgroundLevel; BOTH is simply HORIZONTALLY | VERTICALLY.
     */
    public static final int UPDATE_BG_LEVEL_HORIZONTALLY = 0x01;
    public static final int UPDATE_BG_LEVEL_VERTICALLY = 0x02;
    public static final int UPDATE_BG_LEVEL_BOTH = 0x03;

    // no maximal limit
    public static final int MAXIMAL_NO_LIMIT = 0;

    // no resource
    public static final int RES_NONE = -1;

    // position object
    private static class Position {
        /**
         * Screen coordinate on the target where the popup's gravity edge is anchored, before
         * offsets.
         */
        int mTargetX;
        int mTargetY;
        /**
         * Gravity.LEFT or RIGHT, which decides the screen edge the final x offset is measured
         * from.
         */
        int mGravityX;
        int mGravityY;
        /**
         * Room between the anchor and the clipped screen edge in the direction the popup grows; it
         * can be negative when the anchor lies outside the clipped area.
         */
        int mAvailableWidth;
        int mAvailableHeight;
        /**
         * DIRECTION_START or DIRECTION_END for this candidate; preferred and alternative always
         * hold opposite values.
         */
        int mHorizontalDirection;
        int mVerticalDirection;
    }

    // listener
    public interface OnDismissListener {
        /**
         * Not called when the window is dismissed internally to re-show it with a new gravity or
         * parent.
         */
        void onDismiss(CommonPopupLayout popup);
    }

    public interface OnPositionChangeListener {
        /**
         * Receives the final x, y and gravity just before the window is updated or shown, on every
         * show and update.
         */
        void onPositionChanged(int x, int y, int gravity);
    }

    public interface OnConfigurationChangeListener {
        /**
         * inLayout is true when called from onConfigurationChanged and false when called from
         * showPopup.
         */
        void onConfigurationChanged(Configuration config, boolean inLayout);
    }

    /**
     * Created once per instance; its content view is this layout.
     */
    private final PopupWindow mPopup;

    /**
     * The cast is unchecked, so an inflated root of another type only fails where the result is
     * assigned. Inflating with a null root means the root's own layout params are not applied.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CommonPopupLayout> T from(Context context, int layout) {
        return (T) LayoutInflater.from(context).inflate(layout, null);
    }

    public CommonPopupLayout(Context context) {
        this(context, null);
    }

    /**
     * Captures the window's default animation style and background before styled attributes can
     * change them, so the setDefault methods can restore them later.
     */
    public CommonPopupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        PopupWindow popup = createPopup(context);
        mDefaultAnimationStyle = popup.getAnimationStyle();
        mDefaultBackground = popup.getBackground();

        mPopup = popup;
        initialize(context, attrs);
    }

    private static PopupWindow createPopup(Context context) {
        return new PopupWindow(context);
    }

    /**
     * The wrapped dismiss listener skips onDismiss while mBlockDismissing is set, which showPopup
     * does only around its own internal dismiss.
     */
    private void initialize(Context context, AttributeSet attrs) {
        PopupWindow popup = mPopup;
        popup.setContentView(this);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (!mBlockDismissing) {
                    CommonPopupLayout.this.onDismiss();
                }
            }
        });
        initStyleable(context, attrs);
    }

    /**
     * Each attribute falls back to the current field value, so missing attributes keep the field
     * defaults; only the screen paddings fall back to 0. setModal runs before the background
     * attribute, so a given background still passes through the modal filter. An animation id of
     * -1 means the attribute was absent.
     */
    private void initStyleable(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.M_CommonPopupLayout, 0, 0);
            setModal(a.getBoolean(R.styleable.M_CommonPopupLayout_m_modal, mModal));
            setHorizontalScreenPadding(a.getDimensionPixelSize(R.styleable.M_CommonPopupLayout_m_horizontalScreenPadding, 0));
            setVerticalScreenPadding(a.getDimensionPixelSize(R.styleable.M_CommonPopupLayout_m_verticalScreenPadding, 0));
            setOffsetX(a.getDimensionPixelSize(R.styleable.M_CommonPopupLayout_m_offsetX, mOffsetX));
            setOffsetY(a.getDimensionPixelSize(R.styleable.M_CommonPopupLayout_m_offsetY, mOffsetY));
            setPopupWidth(a.getLayoutDimension(R.styleable.M_CommonPopupLayout_m_popupWidth, mPopupWidth));
            setPopupHeight(a.getLayoutDimension(R.styleable.M_CommonPopupLayout_m_popupHeight, mPopupHeight));
            setMaximalWidth(a.getDimensionPixelSize(R.styleable.M_CommonPopupLayout_m_maxWidth, mMaximalWidth));
            setMaximalHeight(a.getDimensionPixelSize(R.styleable.M_CommonPopupLayout_m_maxHeight, mMaximalHeight));
            setHorizontalAlign(a.getInt(R.styleable.M_CommonPopupLayout_m_horizontalAlign, mHorizontalAlign));
            setVerticalAlign(a.getInt(R.styleable.M_CommonPopupLayout_m_verticalAlign, mVerticalAlign));
            setHorizontalPreferredDirection(a.getInt(R.styleable.M_CommonPopupLayout_m_horizontalPreferredDirection, mHorizontalPreferredDirection));
            setVerticalPreferredDirection(a.getInt(R.styleable.M_CommonPopupLayout_m_verticalPreferredDirection, mVerticalPreferredDirection));
            setMaximalListItems(a.getInt(R.styleable.M_CommonPopupLayout_m_maxListItems, mMaximalListItems));

            Drawable background = a.getDrawable(R.styleable.M_CommonPopupLayout_m_popupBackground);
            if (background != null) {
                setPopupBackground(background);
            }

            int animationStyle = a.getResourceId(R.styleable.M_CommonPopupLayout_m_popupAnimationStyle, -1);
            if (animationStyle != -1) {
                setPopupAnimationStyle(animationStyle);
            }

            setUpdateBackgroundLevel(a.getInt(R.styleable.M_CommonPopupLayout_m_updateBackgroundLevel, mUpdateBackgroundLevel));
            setAdjustConfigChanges(a.getInt(R.styleable.M_CommonPopupLayout_m_adjustConfigChanges, mAdjustConfigChanges));

            a.recycle();
        }
    }

    /**
     * Clearing the parent reference makes getCurrentParent return null and updatePopup return
     * false after a real dismissal. Overrides should call super to keep this behaviour.
     */
    protected void onDismiss() {
        mParentReference = null;
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(this);
        }
    }

    /**
     * Acts only when the orientation differs from the one recorded at the last show or
     * configuration change, and only while the window is showing. Values not matched by the switch
     * behave like NONE.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (setConfiguration(newConfig, true) && isShowingPopup()) {
            switch (mAdjustConfigChanges) {
                case ADJUST_CONFIG_CHANGES_NONE:
                    break;
                case ADJUST_CONFIG_CHANGES_UPDATE:
                    updatePopup();
                    break;
                case ADJUST_CONFIG_CHANGES_DISMISS:
                    dismissPopup();
                    break;
            }
        }
    }

    /**
     * Only the orientation is compared. The field starts at 0, so the first call with a portrait
     * or landscape configuration reports a change and notifies the listener.
     */
    private boolean setConfiguration(Configuration config, boolean inLayout) {
        boolean changed = false;

        if (mOrientationConfiguration != config.orientation) {
            mOrientationConfiguration = config.orientation;
            changed = true;
        }

        if (changed && mOnConfigurationChangeListener != null) {
            mOnConfigurationChangeListener.onConfigurationChanged(config, inLayout);
        }
        return changed;
    }

    public void showPopup(View parent) {
        showPopup(parent, false);
    }

    /**
     * force is passed unchanged to PopupWindow.update and has no effect when the window has to be
     * shown anew. The gravity from before prepare is kept so a gravity flip can be detected
     * afterwards.
     */
    @SuppressWarnings("WeakerAccess")
    public void showPopup(View parent, boolean force) {
        setConfiguration(getResources().getConfiguration(), false);

        //save previous props
        int previousGravity = mGravity;

        //calculate current settings
        prepare(parent);

        //update variables
        int positionX = mPositionX;
        int positionY = mPositionY;
        int width = mWidth;
        int height = mHeight;
        int gravity = mGravity;

        //fire event
        OnPositionChangeListener listener = mOnPositionChangeListener;
        // Fires before the window moves, on both the update path and the show path.
        if (listener != null) {
            listener.onPositionChanged(positionX, positionY, gravity);
        }

        //update background
        PopupWindow popup = mPopup;
        // The level is derived from the final gravity, so a level-aware background can change
        // shape when the popup flips sides.
        Drawable background = popup.getBackground();
        if (background != null) {
            background.setLevel(getBackgroundLevel(gravity));
        }

        // check if showing & should update or dismiss
        if (popup.isShowing()) {
            // PopupWindow.update moves and resizes the window but keeps the gravity and parent
            // given to showAtLocation. A change in either one therefore needs a dismiss followed
            // by a fresh show.
            WeakReference<View> parentRef = mParentReference;
            if (gravity == previousGravity && parentRef != null && parentRef.get() == parent) {
                popup.update(positionX, positionY, width, height, force);
                return;
            }

            // Blocking keeps the internal dismiss from clearing mParentReference and from reaching
            // the dismiss listener. The finally clause clears the flag even if dismiss throws.
            mBlockDismissing = true;
            try {
                popup.dismiss();
            } finally {
                mBlockDismissing = false;
            }
        }

        // Held weakly so the popup does not keep the anchor view alive; getCurrentParent returns
        // null once the view is collected.
        mParentReference = new WeakReference<>(parent);
        popup.setWidth(width);
        popup.setHeight(height);
        popup.showAtLocation(parent, gravity, positionX, positionY);
    }

    public boolean updatePopup() {
        return updatePopup(false);
    }

    /**
     * Recomputes the whole layout against the parent of the last show. It returns false without
     * doing anything when the window is hidden or that parent has been collected.
     */
    public boolean updatePopup(boolean force) {
        if (isShowingPopup()) {
            View parent = getCurrentParent();
            if (parent != null) {
                showPopup(parent, force);
                return true;
            }
        }
        return false;
    }

    /**
     * Goes through the window's dismiss listener, so onDismiss and the user listener both run.
     */
    public void dismissPopup() {
        mPopup.dismiss();
    }

    public boolean isShowingPopup() {
        return mPopup.isShowing();
    }

    public View getCurrentParent() {
        WeakReference<View> parentRef = mParentReference;
        return parentRef != null ? parentRef.get() : null;
    }

    /**
     * Value from the last show. Only MATCH_PARENT is resolved to pixels, so WRAP_CONTENT stays -2
     * here even when the view was measured.
     */
    public int getCurrentWidth() {
        return mWidth;
    }

    public int getCurrentHeight() {
        return mHeight;
    }

    public int getCurrentGravity() {
        return mGravity;
    }

    /**
     * Offset from the gravity edge, not an absolute left coordinate: with RIGHT gravity it is the
     * distance from the screen's right edge.
     */
    public int getCurrentX() {
        return mPositionX;
    }

    public int getCurrentY() {
        return mPositionY;
    }

    public final PopupWindow getPopup() {
        return mPopup;
    }

    // first ListView child, if any
    public ListView getList() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (view instanceof ListView) {
                return (ListView) view;
            }
        }
        return null;
    }

    public void setListAdapter(ListAdapter adapter) {
        ListView list = getList();
        if (list != null) {
            list.setAdapter(adapter);
        }
    }

    public ListAdapter getListAdapter() {
        ListView list = getList();
        return list != null ? list.getAdapter() : null;
    }

    /**
     * Modal makes the window focusable. A null background is replaced with the shared transparent
     * drawable, and leaving modal turns that drawable back into null. Other backgrounds are kept,
     * and an unchanged flag returns early without touching the window.
     */
    public CommonPopupLayout setModal(boolean modal) {
        if (mModal == modal) {
            return this;
        }
        mModal = modal;
        PopupWindow popup = mPopup;
        popup.setFocusable(modal);

        Drawable last = popup.getBackground();
        Drawable curr = getPopupBackground(modal, last);
        if (curr != last) {
            popup.setBackgroundDrawable(curr);
        }
        return this;
    }

    public boolean isModal() {
        return mModal;
    }

    public CommonPopupLayout setTargetByParent() {
        mTargetMode = TARGET_MODE_PARENT;
        return this;
    }

    public CommonPopupLayout setTargetByScreen() {
        mTargetMode = TARGET_MODE_SCREEN;
        return this;
    }

    public CommonPopupLayout setTargetByPoint(Point point) {
        return setTargetByPoint(point.x, point.y);
    }

    /**
     * A point becomes a zero-size region. With auto target align, both edges then coincide, so the
     * target step alone does not make the axis alterable.
     */
    public CommonPopupLayout setTargetByPoint(int x, int y) {
        return setTargetByRegion(x, y, x, y);
    }

    public CommonPopupLayout setTargetByRegion(int left, int top, int right, int bottom) {
        mTargetMode = TARGET_MODE_REGION;
        // Coordinates are in the screen space used by getLocationOnScreen. The rect is overwritten
        // on the next show if the mode is later switched to parent or screen.
        mTarget.set(left, top, right, bottom);
        return this;
    }

    public CommonPopupLayout setTargetByRegion(Rect rect) {
        mTargetMode = TARGET_MODE_REGION;
        mTarget.set(rect);
        return this;
    }

    public int getTargetMode() {
        return mTargetMode;
    }

    /**
     * Returns the internal rect itself, so changing it changes the target used by the next show.
     */
    public Rect getTarget() {
        return mTarget;
    }

    /**
     * Insets subtracted from the window's visible display frame to form the clipped screen. That
     * clipped screen bounds the available-space checks and becomes the target in SCREEN mode.
     */
    public CommonPopupLayout setScreenPadding(int left, int top, int right, int bottom) {
        mScreenPadding.set(left, top, right, bottom);
        return this;
    }

    public CommonPopupLayout setScreenPadding(Rect padding) {
        mScreenPadding.set(padding);
        return this;
    }

    public CommonPopupLayout setHorizontalScreenPadding(int horizontal) {
        mScreenPadding.left = horizontal;
        mScreenPadding.right = horizontal;
        return this;
    }

    public CommonPopupLayout setHorizontalScreenPaddingResource(int resId) {
        return setHorizontalScreenPadding(getResources().getDimensionPixelSize(resId));
    }

    public CommonPopupLayout setVerticalScreenPadding(int vertical) {
        mScreenPadding.top = vertical;
        mScreenPadding.bottom = vertical;
        return this;
    }

    public CommonPopupLayout setVerticalScreenPaddingResource(int resId) {
        return setVerticalScreenPadding(getResources().getDimensionPixelSize(resId));
    }

    public Rect getScreenPadding() {
        return mScreenPadding;
    }

    /**
     * Subtracted from the anchor before the gravity conversion, so a positive value moves the
     * popup left under either gravity. With RIGHT gravity, x = right - (targetX - offset), and
     * that larger distance from the right edge also moves it left.
     */
    public CommonPopupLayout setOffsetX(int x) {
        mOffsetX = x;
        return this;
    }

    public CommonPopupLayout setOffsetResourceX(int resId) {
        return setOffsetX(getResources().getDimensionPixelSize(resId));
    }

    public int getOffsetX() {
        return mOffsetX;
    }

    public CommonPopupLayout setOffsetY(int y) {
        mOffsetY = y;
        return this;
    }

    public CommonPopupLayout setOffsetResourceY(int resId) {
        return setOffsetY(getResources().getDimensionPixelSize(resId));
    }

    public int getOffsetY() {
        return mOffsetY;
    }

    /**
     * MATCH_PARENT means the target's width, not the screen's. WRAP_CONTENT is resolved only when
     * the view gets measured; any other value is used as pixels.
     */
    public CommonPopupLayout setPopupWidth(int width) {
        mPopupWidth = width;
        return this;
    }

    public CommonPopupLayout setPopupWidthResource(int resId) {
        return setPopupWidth(getResources().getDimensionPixelSize(resId));
    }

    public int getPopupWidth() {
        return mPopupWidth;
    }

    public CommonPopupLayout setPopupHeight(int height) {
        mPopupHeight = height;
        return this;
    }

    public CommonPopupLayout setPopupHeightResource(int resId) {
        return setPopupHeight(getResources().getDimensionPixelSize(resId));
    }

    public int getPopupHeight() {
        return mPopupHeight;
    }

    /**
     * Negative values become 0, meaning no limit. Besides clamping the size, a positive limit that
     * fits on the preferred side stops the axis from flipping.
     */
    public CommonPopupLayout setMaximalWidth(int maximalWidth) {
        mMaximalWidth = Math.max(maximalWidth, 0);
        return this;
    }

    public CommonPopupLayout setMaximalWidthResource(int resId) {
        return setMaximalWidth(getResources().getDimensionPixelSize(resId));
    }

    public int getMaximalWidth() {
        return mMaximalWidth;
    }

    public CommonPopupLayout setMaximalHeight(int maximalHeight) {
        mMaximalHeight = Math.max(maximalHeight, 0);
        return this;
    }

    public CommonPopupLayout setMaximalHeightResource(int resId) {
        return setMaximalHeight(getResources().getDimensionPixelSize(resId));
    }

    public int getMaximalHeight() {
        return mMaximalHeight;
    }

    /**
     * Bits outside MASK_ALIGN are dropped; for example, 0xFF becomes 0x33, which is target middle
     * with popup middle.
     */
    public CommonPopupLayout setHorizontalAlign(int align) {
        mHorizontalAlign = align & MASK_ALIGN;
        return this;
    }

    public int getHorizontalAlign() {
        return mHorizontalAlign;
    }

    public CommonPopupLayout setVerticalAlign(int align) {
        mVerticalAlign = align & MASK_ALIGN;
        return this;
    }

    public int getVerticalAlign() {
        return mVerticalAlign;
    }

    /**
     * Consulted only when the target align is auto or middle. Only DIRECTION_START is tested, so
     * any stored value other than START or AUTO acts as END.
     */
    public CommonPopupLayout setHorizontalPreferredDirection(int direction) {
        mHorizontalPreferredDirection = direction;
        return this;
    }

    public int getHorizontalPreferredDirection() {
        return mHorizontalPreferredDirection;
    }

    public CommonPopupLayout setVerticalPreferredDirection(int direction) {
        mVerticalPreferredDirection = direction;
        return this;
    }

    public int getVerticalPreferredDirection() {
        return mVerticalPreferredDirection;
    }

    /**
     * Negative values are clamped to 0.
     */
    public CommonPopupLayout setMaximalListItems(int maximal) {
        mMaximalListItems = Math.max(maximal, 0);
        return this;
    }

    public CommonPopupLayout setMaximalListItemsResource(int resId) {
        return setMaximalListItems(getResources().getInteger(resId));
    }

    public int getMaximalListItems() {
        return mMaximalListItems;
    }

    /**
     * Passes through the modal filter, so null under modal becomes the transparent placeholder,
     * and the placeholder outside modal becomes null.
     */
    public CommonPopupLayout setPopupBackground(Drawable background) {
        mPopup.setBackgroundDrawable(getPopupBackground(mModal, background));
        return this;
    }

    public CommonPopupLayout setDefaultPopupBackground() {
        return setPopupBackground(mDefaultBackground);
    }

    /**
     * A resource id of 0 clears the background.
     */
    public CommonPopupLayout setPopupBackgroundResource(int resId) {
        Drawable background = resId != 0 ? getResources().getDrawable(resId) : null;
        return setPopupBackground(background);
    }

    /**
     * Hides the internal transparent placeholder by reporting it as null.
     */
    public Drawable getPopupBackground() {
        Drawable background = mPopup.getBackground();
        return background == mTransparentBackground ? null : background;
    }

    public Drawable getDefaultPopupBackground() {
        return mDefaultBackground;
    }

    /**
     * The transparent drawable is created lazily once and reused, because it is recognised later
     * by identity comparison.
     */
    private Drawable getPopupBackground(boolean modal, Drawable background) {
        if (modal) {
            if (background == null) {
                background = mTransparentBackground;
                if (background == null) {
                    background = new ColorDrawable(Color.TRANSPARENT);
                    mTransparentBackground = background;
                }
            }
        } else if (background == mTransparentBackground) {
            background = null;
        }
        return background;
    }

    public CommonPopupLayout setPopupAnimationStyle(int resId) {
        mPopup.setAnimationStyle(resId);
        return this;
    }

    public CommonPopupLayout setDefaultPopupAnimationStyle() {
        setPopupAnimationStyle(mDefaultAnimationStyle);
        return this;
    }

    public int getPopupAnimationStyle() {
        return mPopup.getAnimationStyle();
    }

    public int getDefaultPopupAnimationStyle() {
        return mDefaultAnimationStyle;
    }

    /**
     * Masked to 0..3, so unknown bits are dropped.
     */
    public CommonPopupLayout setUpdateBackgroundLevel(int updateLevel) {
        mUpdateBackgroundLevel = updateLevel & UPDATE_BG_LEVEL_BOTH;
        return this;
    }

    public int getUpdateBackgroundLevel() {
        return mUpdateBackgroundLevel;
    }

    /**
     * With BOTH set, the level is 2 × (gravity has RIGHT) + (gravity has BOTTOM): RIGHT|BOTTOM
     * gives 1, shifted to 2, plus 1 for 3, and LEFT|TOP gives 0. With a single flag, the level is
     * 0 or 1 for that axis; for example, VERTICALLY with BOTTOM gives 0 shifted, plus 1, which is
     * 1.
     */
    public int getBackgroundLevel(int gravity) {
        int level = 0;
        int updateLevel = mUpdateBackgroundLevel;

        if ((updateLevel & UPDATE_BG_LEVEL_HORIZONTALLY) != 0 && (gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            level |= UPDATE_BG_LEVEL_HORIZONTALLY;
        }

        if ((updateLevel & UPDATE_BG_LEVEL_VERTICALLY) != 0) {
            level <<= 1;
            if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                level |= UPDATE_BG_LEVEL_HORIZONTALLY;
            }
        }
        return level;
    }

    /**
     * Stored without checks; values other than UPDATE and DISMISS behave like NONE.
     */
    public CommonPopupLayout setAdjustConfigChanges(int adjustConfigChanges) {
        mAdjustConfigChanges = adjustConfigChanges;
        return this;
    }

    public int getAdjustConfigChanges() {
        return mAdjustConfigChanges;
    }


    /**
     * Each listener setter keeps a single listener, replaces the previous one, and accepts null to
     * remove it.
     */
    public CommonPopupLayout setOnDismissListener(OnDismissListener listener) {
        mOnDismissListener = listener;
        return this;
    }

    public CommonPopupLayout setOnPositionChangeListener(OnPositionChangeListener listener) {
        mOnPositionChangeListener = listener;
        return this;
    }

    public CommonPopupLayout setOnConfigurationChangeListener(OnConfigurationChangeListener listener) {
        mOnConfigurationChangeListener = listener;
        return this;
    }

    /**
     * The target must be known first, because MATCH_PARENT sizes and every anchor position are
     * computed from it.
     */
    private void prepare(View parent) {
        prepareTarget(parent);
        preparePopup();
    }

    /**
     * For example, a frame of 0,0,1080,1920 with horizontal padding 16 gives a clipped left of 16
     * and right of 1064. In REGION mode the switch leaves mTarget as the caller set it.
     */
    private void prepareTarget(View parent) {
        //getting drawing boundary
        Rect screen = mOriginalScreen;
        parent.getWindowVisibleDisplayFrame(screen);
        Rect clipped = mClippedScreen;
        clipped.left = screen.left + mScreenPadding.left;
        clipped.top = screen.top + mScreenPadding.top;
        clipped.right = screen.right - mScreenPadding.right;
        clipped.bottom = screen.bottom - mScreenPadding.bottom;

        //create target
        switch (mTargetMode) {
            case TARGET_MODE_PARENT: {
                int[] location = mLocation;
                parent.getLocationOnScreen(location);
                int left = location[0];
                int top = location[1];
                int width = parent.getWidth();
                int height = parent.getHeight();
                mTarget.set(left, top, left + width, top + height);
            }
            break;
            case TARGET_MODE_SCREEN:
                mTarget.set(clipped);
                break;
        }
    }

    /**
     * Math.min with WRAP_CONTENT (-2) keeps -2, so the maximum only limits fixed and MATCH_PARENT
     * sizes here.
     */
    private void preparePopup() {
        mWidth = mPopupWidth == MATCH_PARENT ? mTarget.width() : mPopupWidth;
        if (mMaximalWidth > 0) {
            mWidth = Math.min(mWidth, mMaximalWidth);
        }
        mHeight = mPopupHeight == MATCH_PARENT ? mTarget.height() : mPopupHeight;
        if (mMaximalHeight > 0) {
            mHeight = Math.min(mHeight, mMaximalHeight);
        }
        preparePosition();
    }

    /**
     * Resets the per-pass flags and the resolved directions so nothing leaks from the previous
     * show. The order matters: target anchors set the directions that auto popup gravity reads,
     * space checks need both anchor and gravity, and the flip needs the measured size.
     */
    private void preparePosition() {
        mMiddleX = false;
        mMiddleY = false;
        mAlterableX = false;
        mAlterableY = false;
        mComputedHorizontalPreferredDirection = mHorizontalPreferredDirection;
        mComputedVerticalPreferredDirection = mVerticalPreferredDirection;

        prepareHorizontalTargetPosition();
        prepareVerticalTargetPosition();
        prepareHorizontalPopupPosition();
        prepareVerticalPopupPosition();
        prepareMeasureSize();
        preparePreferred();

        // Gravity combines exactly one horizontal and one vertical flag from the chosen candidate.
        mGravity = mPreferredPosition.mGravityX | mPreferredPosition.mGravityY;
        mPositionX = mPreferredPosition.mTargetX - mOffsetX;
        mPositionY = mPreferredPosition.mTargetY - mOffsetY;

        // right/bottom gravity positions are measured from the screen's far edge
        if (mPreferredPosition.mGravityX == Gravity.RIGHT) {
            // With RIGHT gravity the window's x is the distance from the screen's right edge. For
            // example, right 1080 and anchor 900 give x = 180, which puts the popup's right edge
            // at 900.
            mPositionX = mOriginalScreen.right - mPositionX;
        }
        if (mPreferredPosition.mGravityY == Gravity.BOTTOM) {
            mPositionY = mOriginalScreen.bottom - mPositionY;
        }

        // Middle alignment keeps LEFT or TOP gravity and pulls back by half the size. For example,
        // anchor 540 and width 300 give x = 390.
        if (mMiddleX) {
            mPositionX -= mComputedWidth / 2;
        }
        if (mMiddleY) {
            mPositionY -= mComputedHeight / 2;
        }
    }

    /**
     * Auto puts the preferred and alternative anchors on opposite edges and allows a flip only
     * when the target has width. The fixed start and end cases share one anchor and differ only in
     * direction. Middle uses integer division: left 100 and right 301 give 200.
     */
    private void prepareHorizontalTargetPosition() {
        switch (getTargetAlign(mHorizontalAlign)) {
            case ALIGN_AUTO: {
                mAlterableX = mTarget.width() != 0;
                if (computeHorizontalPreferredDirection() == DIRECTION_START) {
                    mPreferredPosition.mTargetX = mTarget.left;
                    mAlternativePosition.mTargetX = mTarget.right;

                    mPreferredPosition.mHorizontalDirection = DIRECTION_START;
                    mAlternativePosition.mHorizontalDirection = DIRECTION_END;
                } else {
                    mPreferredPosition.mTargetX = mTarget.right;
                    mAlternativePosition.mTargetX = mTarget.left;

                    mPreferredPosition.mHorizontalDirection = DIRECTION_END;
                    mAlternativePosition.mHorizontalDirection = DIRECTION_START;
                }
            }
            break;
            case ALIGN_TARGET_START: {
                mPreferredPosition.mTargetX = mTarget.left;
                mAlternativePosition.mTargetX = mTarget.left;

                mPreferredPosition.mHorizontalDirection = DIRECTION_START;
                mAlternativePosition.mHorizontalDirection = DIRECTION_END;
            }
            break;
            case ALIGN_TARGET_END: {
                mPreferredPosition.mTargetX = mTarget.right;
                mAlternativePosition.mTargetX = mTarget.right;

                mPreferredPosition.mHorizontalDirection = DIRECTION_END;
                mAlternativePosition.mHorizontalDirection = DIRECTION_START;
            }
            break;
            case ALIGN_TARGET_MIDDLE: {
                int middle = (mTarget.left + mTarget.right) / 2;
                mPreferredPosition.mTargetX = middle;
                mAlternativePosition.mTargetX = middle;

                if (computeHorizontalPreferredDirection() == DIRECTION_START) {
                    mPreferredPosition.mHorizontalDirection = DIRECTION_START;
                    mAlternativePosition.mHorizontalDirection = DIRECTION_END;
                } else {
                    mPreferredPosition.mHorizontalDirection = DIRECTION_END;
                    mAlternativePosition.mHorizontalDirection = DIRECTION_START;
                }
            }
            break;
        }
    }

    /**
     * Mirrors the horizontal step with top and bottom, using the vertical direction and vertical
     * align.
     */
    private void prepareVerticalTargetPosition() {
        switch (getTargetAlign(mVerticalAlign)) {
            case ALIGN_AUTO: {
                mAlterableY = mTarget.height() != 0;
                if (computeVerticalPreferredDirection() == DIRECTION_START) {
                    mPreferredPosition.mTargetY = mTarget.top;
                    mAlternativePosition.mTargetY = mTarget.bottom;

                    mPreferredPosition.mVerticalDirection = DIRECTION_START;
                    mAlternativePosition.mVerticalDirection = DIRECTION_END;
                } else {
                    mPreferredPosition.mTargetY = mTarget.bottom;
                    mAlternativePosition.mTargetY = mTarget.top;

                    mPreferredPosition.mVerticalDirection = DIRECTION_END;
                    mAlternativePosition.mVerticalDirection = DIRECTION_START;
                }
            }
            break;
            case ALIGN_TARGET_START: {
                mPreferredPosition.mTargetY = mTarget.top;
                mAlternativePosition.mTargetY = mTarget.top;

                mPreferredPosition.mVerticalDirection = DIRECTION_START;
                mAlternativePosition.mVerticalDirection = DIRECTION_END;
            }
            break;
            case ALIGN_TARGET_END: {
                mPreferredPosition.mTargetY = mTarget.bottom;
                mAlternativePosition.mTargetY = mTarget.bottom;

                mPreferredPosition.mVerticalDirection = DIRECTION_END;
                mAlternativePosition.mVerticalDirection = DIRECTION_START;
            }
            break;
            case ALIGN_TARGET_MIDDLE: {
                int middle = (mTarget.top + mTarget.bottom) / 2;
                mPreferredPosition.mTargetY = middle;
                mAlternativePosition.mTargetY = middle;

                if (computeVerticalPreferredDirection() == DIRECTION_START) {
                    mPreferredPosition.mVerticalDirection = DIRECTION_START;
                    mAlternativePosition.mVerticalDirection = DIRECTION_END;
                } else {
                    mPreferredPosition.mVerticalDirection = DIRECTION_END;
                    mAlternativePosition.mVerticalDirection = DIRECTION_START;
                }
            }
            break;
        }
    }

    /**
     * Auto popup align maps direction START to RIGHT gravity, so the popup's right edge sits on
     * the anchor and it grows leftward; the axis is then always alterable. Fixed aligns give both
     * candidates the same gravity, so a flip only changes the anchor.
     */
    private void prepareHorizontalPopupPosition() {
        switch (getPopupAlign(mHorizontalAlign)) {
            case ALIGN_AUTO: {
                mAlterableX = true;
                if (mPreferredPosition.mHorizontalDirection == DIRECTION_START) {
                    mPreferredPosition.mGravityX = Gravity.RIGHT;
                    mAlternativePosition.mGravityX = Gravity.LEFT;
                } else {
                    mPreferredPosition.mGravityX = Gravity.LEFT;
                    mAlternativePosition.mGravityX = Gravity.RIGHT;
                }
            }
            break;
            case ALIGN_POPUP_START: {
                mPreferredPosition.mGravityX = Gravity.LEFT;
                mAlternativePosition.mGravityX = Gravity.LEFT;
            }
            break;
            case ALIGN_POPUP_END: {
                mPreferredPosition.mGravityX = Gravity.RIGHT;
                mAlternativePosition.mGravityX = Gravity.RIGHT;
            }
            break;
            case ALIGN_POPUP_MIDDLE: {
                mMiddleX = true;
                mPreferredPosition.mGravityX = Gravity.LEFT;
                mAlternativePosition.mGravityX = Gravity.LEFT;
            }
            break;
        }
    }

    /**
     * Mirrors the horizontal step: START gives BOTTOM gravity, so the popup grows upward from the
     * anchor.
     */
    private void prepareVerticalPopupPosition() {
        switch (getPopupAlign(mVerticalAlign)) {
            case ALIGN_AUTO: {
                mAlterableY = true;
                if (mPreferredPosition.mVerticalDirection == DIRECTION_START) {
                    mPreferredPosition.mGravityY = Gravity.BOTTOM;
                    mAlternativePosition.mGravityY = Gravity.TOP;
                } else {
                    mPreferredPosition.mGravityY = Gravity.TOP;
                    mAlternativePosition.mGravityY = Gravity.BOTTOM;
                }
            }
            break;
            case ALIGN_POPUP_START: {
                mPreferredPosition.mGravityY = Gravity.TOP;
                mAlternativePosition.mGravityY = Gravity.TOP;
            }
            break;
            case ALIGN_POPUP_END: {
                mPreferredPosition.mGravityY = Gravity.BOTTOM;
                mAlternativePosition.mGravityY = Gravity.BOTTOM;
            }
            break;
            case ALIGN_POPUP_MIDDLE: {
                mMiddleY = true;
                mPreferredPosition.mGravityY = Gravity.TOP;
                mAlternativePosition.mGravityY = Gravity.TOP;
            }
            break;
        }
    }

    /**
     * An axis stays alterable only when no positive maximum already fits on the preferred side and
     * the alternative side offers strictly more room. Example: clipped width 0..1080 and a target
     * of 800..1000 preferring END give preferred room 1080-1000 = 80 and alternative room 800-0 =
     * 800. The axis is alterable and measuring is capped at 800.
     */
    private void prepareMeasureSize() {
        boolean alter = mMiddleX || mMiddleY;
        int width = mComputedWidth = mWidth, height = mComputedHeight = mHeight;

        prepareAvailableWidth(mPreferredPosition);
        prepareAvailableHeight(mPreferredPosition);

        int preferredWidth = mPreferredPosition.mAvailableWidth;
        int preferredHeight = mPreferredPosition.mAvailableHeight;

        if (mAlterableX) {
            mAlterableX = mMaximalWidth <= 0 || mMaximalWidth > preferredWidth;
            if (mAlterableX) {
                prepareAvailableWidth(mAlternativePosition);
                mAlterableX = preferredWidth < mAlternativePosition.mAvailableWidth;
                if (mAlterableX) {
                    alter = true;
                    preferredWidth = mAlternativePosition.mAvailableWidth;
                }
            }
        }

        if (mAlterableY) {
            mAlterableY = mMaximalHeight <= 0 || mMaximalHeight > preferredHeight;
            if (mAlterableY) {
                prepareAvailableHeight(mAlternativePosition);
                mAlterableY = preferredHeight < mAlternativePosition.mAvailableHeight;
                if (mAlterableY) {
                    alter = true;
                    preferredHeight = mAlternativePosition.mAvailableHeight;
                }
            }
        }

        // Measures only when a flip is possible or middle alignment needs a real size, and only
        // for WRAP_CONTENT dimensions. Middle alignment doubles the limit because the popup
        // extends half its size to each side of the anchor.
        if (alter && (width == WRAP_CONTENT || height == WRAP_CONTENT)) {
            int widthMeasureSpec = computeMeasureSpec(width, mMiddleX ? preferredWidth * 2 : preferredWidth);
            int heightMeasureSpec = computeMeasureSpec(height, mMiddleY ? preferredHeight * 2 : preferredHeight);
            measure(widthMeasureSpec, heightMeasureSpec);

            if (width == WRAP_CONTENT) {
                mComputedWidth = getMeasuredWidth();
            }
            if (height == WRAP_CONTENT) {
                mComputedHeight = getMeasuredHeight();
            }
        }
    }

    /**
     * Swaps every field of an axis between the two candidates only when a flip was allowed and the
     * content does not fit on the preferred side. The alternative then keeps the abandoned
     * placement.
     */
    private void preparePreferred() {
        if (mAlterableX && mPreferredPosition.mAvailableWidth < mComputedWidth) {
            int targetX = mPreferredPosition.mTargetX;
            int gravityX = mPreferredPosition.mGravityX;
            int availableWidth = mPreferredPosition.mAvailableWidth;
            int horizontalDirection = mPreferredPosition.mHorizontalDirection;

            mPreferredPosition.mTargetX = mAlternativePosition.mTargetX;
            mPreferredPosition.mGravityX = mAlternativePosition.mGravityX;
            mPreferredPosition.mAvailableWidth = mAlternativePosition.mAvailableWidth;
            mPreferredPosition.mHorizontalDirection = mAlternativePosition.mHorizontalDirection;

            mAlternativePosition.mTargetX = targetX;
            mAlternativePosition.mGravityX = gravityX;
            mAlternativePosition.mAvailableWidth = availableWidth;
            mAlternativePosition.mHorizontalDirection = horizontalDirection;
        }

        if (mAlterableY && mPreferredPosition.mAvailableHeight < mComputedHeight) {
            int targetY = mPreferredPosition.mTargetY;
            int gravityY = mPreferredPosition.mGravityY;
            int availableHeight = mPreferredPosition.mAvailableHeight;
            int verticalDirection = mPreferredPosition.mVerticalDirection;

            mPreferredPosition.mTargetY = mAlternativePosition.mTargetY;
            mPreferredPosition.mGravityY = mAlternativePosition.mGravityY;
            mPreferredPosition.mAvailableHeight = mAlternativePosition.mAvailableHeight;
            mPreferredPosition.mVerticalDirection = mAlternativePosition.mVerticalDirection;

            mAlternativePosition.mTargetY = targetY;
            mAlternativePosition.mGravityY = gravityY;
            mAlternativePosition.mAvailableHeight = availableHeight;
            mAlternativePosition.mVerticalDirection = verticalDirection;
        }
    }

    /**
     * LEFT gravity grows rightward, so the room runs from the anchor to the clipped right edge;
     * RIGHT gravity measures from the clipped left edge to the anchor.
     */
    private void prepareAvailableWidth(Position p) {
        p.mAvailableWidth = p.mGravityX == Gravity.LEFT ? mClippedScreen.right - p.mTargetX : p.mTargetX - mClippedScreen.left;
    }

    private void prepareAvailableHeight(Position p) {
        p.mAvailableHeight = p.mGravityY == Gravity.TOP ? mClippedScreen.bottom - p.mTargetY : p.mTargetY - mClippedScreen.top;
    }

    /**
     * Resolves AUTO by comparing the room left and right of the target, with ties going to END.
     * Storing the result keeps later calls in the same pass consistent.
     */
    private int computeHorizontalPreferredDirection() {
        switch (mComputedHorizontalPreferredDirection) {
            case DIRECTION_AUTO:{
                int dStart = mTarget.left - mClippedScreen.left;
                int dEnd = mClippedScreen.right - mTarget.right;
                return mComputedHorizontalPreferredDirection = dStart > dEnd ? DIRECTION_START : DIRECTION_END;
            }
            default:
                return mComputedHorizontalPreferredDirection;
        }
    }

    private int computeVerticalPreferredDirection() {
        switch (mComputedVerticalPreferredDirection) {
            case DIRECTION_AUTO:{
                int dStart = mTarget.top - mClippedScreen.top;
                int dEnd = mClippedScreen.bottom - mTarget.bottom;
                return mComputedVerticalPreferredDirection = dStart > dEnd ? DIRECTION_START : DIRECTION_END;
            }
            default:
                return mComputedVerticalPreferredDirection;
        }
    }

    /**
     * WRAP_CONTENT becomes AT_MOST the available room. Fixed sizes become EXACTLY that size;
     * MATCH_PARENT was already turned into pixels.
     */
    private int computeMeasureSpec(int measureSize, int availableSize) {
        int modeSize;
        int mode;
        if (measureSize == WRAP_CONTENT) {
            modeSize = availableSize;
            mode = View.MeasureSpec.AT_MOST;
        } else {
            modeSize = measureSize;
            mode = View.MeasureSpec.EXACTLY;
        }
        return View.MeasureSpec.makeMeasureSpec(modeSize, mode);
    }

    /**
     * For example, 0x21 gives 0x01.
     */
    public static int getPopupAlign(int mode) {
        return mode & MASK_ALIGN_POPUP;
    }

    /**
     * For example, 0x21 gives 0x20.
     */
    public static int getTargetAlign(int mode) {
        return mode & MASK_ALIGN_TARGET;
    }

    /**
     * Window defaults captured in the constructor before styled attributes apply, so the
     * setDefault methods can restore them.
     */
    private final int mDefaultAnimationStyle;

    private final Drawable mDefaultBackground;

    /**
     * Placeholder background that stands in for null while modal; it is compared by identity.
     */
    private Drawable mTransparentBackground;

    /**
     * Reused buffers so each show does not allocate. The original screen is kept for the RIGHT and
     * BOTTOM conversion, and the clipped screen for space checks.
     */
    private final int[] mLocation = new int[2];
    private final Rect mOriginalScreen = new Rect();
    private final Rect mClippedScreen = new Rect();

    //position attr
    private final Rect mTarget = new Rect();
    /**
     * Defaults to PARENT, so each show anchors to the view passed in.
     */
    private int mTargetMode = TARGET_MODE_PARENT;
    private final Rect mScreenPadding = new Rect();
    private int mOffsetX;
    private int mOffsetY;
    private int mPopupWidth = WRAP_CONTENT;
    private int mPopupHeight = WRAP_CONTENT;
    private int mMaximalWidth = MAXIMAL_NO_LIMIT;
    private int mMaximalHeight = MAXIMAL_NO_LIMIT;
    private int mHorizontalAlign = ALIGN_AUTO;
    private int mVerticalAlign = ALIGN_AUTO;
    /**
     * END by default, so the popup prefers to open to the right and below.
     */
    private int mHorizontalPreferredDirection = DIRECTION_END;
    private int mVerticalPreferredDirection = DIRECTION_END;
    private int mMaximalListItems = MAXIMAL_NO_LIMIT;

    //behavior attr
    private boolean mModal;
    private int mAdjustConfigChanges = ADJUST_CONFIG_CHANGES_NONE;
    private int mUpdateBackgroundLevel = UPDATE_BG_LEVEL_NONE;

    //listener
    private OnDismissListener mOnDismissListener;
    private OnPositionChangeListener mOnPositionChangeListener;
    private OnConfigurationChangeListener mOnConfigurationChangeListener;

    //other
    private int mOrientationConfiguration;
    /**
     * Set on each show, but not cleared by the internal re-show dismiss; null after a real
     * dismissal.
     */
    private WeakReference<View> mParentReference;

    //calculate value refresh on each popup
    private int mGravity;
    /**
     * Results of the last prepare, read by showPopup and the getCurrent methods.
     */
    private int mPositionX;
    private int mPositionY;
    private int mWidth;
    private int mHeight;

    //calculate value refresh on each computing, only for internal calculation
    private boolean mMiddleX;
    /**
     * Middle flags force measuring and trigger the half-size shift.
     */
    private boolean mMiddleY;
    /**
     * Alterable flags are set by the align steps and then narrowed by the space checks in
     * prepareMeasureSize.
     */
    private boolean mAlterableX;
    private boolean mAlterableY;
    /**
     * Size used for fit checks and middle shifts; it equals mWidth or mHeight unless measuring
     * replaced WRAP_CONTENT.
     */
    private int mComputedWidth;
    private int mComputedHeight;
    /**
     * Directions resolved for the current pass, reset from the configured values at the start of
     * each pass.
     */
    private int mComputedHorizontalPreferredDirection;
    private int mComputedVerticalPreferredDirection;

    //flag
    private boolean mBlockDismissing;

    /**
     * Scratch candidates reused on every pass; after preparePreferred, the preferred one holds the
     * placement that is shown.
     */
    private final Position mPreferredPosition = new Position();
    private final Position mAlternativePosition = new Position();
}

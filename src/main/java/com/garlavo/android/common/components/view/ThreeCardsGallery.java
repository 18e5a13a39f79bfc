/*
 * A horizontally paging view that shows a bounded or endless run of adapter positions while
 * reusing at most three card views. The constructor picks the mode from the adapter type and
 * builds Card/Content pairs, where each Content owns one adapter view and the position it
 * currently shows. Touches drag the scroll offset, and snapToScreen starts a Scroller animation
 * toward a screen. When that animation ends, computeScroll rotates mContents so the middle card
 * stays current, rebinds only the recycled view, and reports the new screen. mContents,
 * mCurrentScreen and mNextScreen are shared by drawing, touch, focus and animation code, and
 * destory must be the last call.
 */
package com.garlavo.android.common.components.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Cards are added as children in card order, so a screen index is both a child index and an mCards
 * index, and screen i sits at scroll X of i times the view width.
 */
public class ThreeCardsGallery extends ViewGroup {

    /**
     * In endless mode the three contents start at this value minus one, this value, and this value
     * plus one.
     */
    public static final int ENDLESS_INITIALIZE_POSITION = 0;

    /**
     * Minimum finger travel in pixels, from down to up, before a fast release counts as a fling to
     * the neighbouring screen.
     */
    private static final int MIN_LENGTH_FOR_FLING = 100;
    private static final int INVALID_SCREEN = -1;
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;

    /**
     * Pixels per second, because onTouchEvent computes velocity over 1000 ms units.
     */
    private static final int SNAP_VELOCITY = 500;
    /**
     * Snap time per screen crossed, so crossing two screens takes twice as long.
     */
    private static final int DEFAULT_DURATION = 300;

    private static final int INVALID_POINTER = -1;
    private static final int ACTION_MASK = 0xFF;
    private static final int ACTION_POINTER_UP = 0x6;

    // Scroll states used internally
    private static final int SCROLL_STATE_REST = 0;
    private static final int SCROLL_STATE_READY = 1; // mScrollDownMotionX is valid
    private static final int SCROLL_STATE_HORIZONTAL = 2;
    private static final int SCROLL_STATE_VERTICAL = 3;

    private VelocityTracker mVelocityTracker;
    private Scroller mScroller;

    private GalleryAdapter mGalleryAdapter;
    /**
     * Card i always hosts the view of mContents[i]; computeScroll reorders mContents, so which
     * view a card shows changes while the cards stay in place.
     */
    private Card[] mCards;
    private Content[] mContents;

    /**
     * Index of the card in view, from 0 to mCardsCount - 1; in endless mode it goes back to 1
     * after every settled snap.
     */
    private int mCurrentScreen;
    /**
     * Target screen of the running snap, or INVALID_SCREEN when none; computeScroll settles on it
     * and dispatchDraw uses it to choose which cards to draw.
     */
    private int mNextScreen;

    private float mLastMotionX;
    private float mLastMotionY;

    private int mPagingTouchSlop;
    private int mTouchSlop;

    private int mTouchState = TOUCH_STATE_REST;
    private int mActivePointerId = INVALID_POINTER;

    private float mDownMotionX;
    /**
     * Stays true until the first onMeasure has scrolled to the initial screen, and blocks scroll
     * listener callbacks until then.
     */
    private boolean mFirstLayout;

    private OnScrollChangedListener mOnScrollChangedListener;

    /**
     * Total number of positions in bounded mode; INVALID_SCREEN in endless mode.
     */
    private int mGalleriesCount;
    private int mCardsCount;
    private boolean mEndless;

    private float mScrollDownMotionY;
    private float mScrollDownMotionX;

    /**
     * One of the SCROLL_STATE_* values; used only while mLimitScrolling is set.
     */
    private int mScrollState;

    /**
     * Live gallery count: raised in the constructor and lowered in finalize.
     */
    private static int sInstanceCount;

    /**
     * When set, dispatchTouchEvent locks each gesture to the first axis that passes the paging
     * slop.
     */
    private boolean mLimitScrolling;
    /**
     * When set, moves made before an axis is chosen are dropped instead of passed on.
     */
    private boolean mSwallowMouseEvent;

    private int mDuration;

    public ThreeCardsGallery(final Context context, final GalleryAdapter adapter) {
        this(context, adapter, null);
    }

    public ThreeCardsGallery(final Context context,
                             final GalleryAdapter adapter,
                             final Interpolator interpolator) {
        super(context);

        sInstanceCount++;
        mGalleryAdapter = adapter;
        mFirstLayout = true;
        mLimitScrolling = false;
        mSwallowMouseEvent = true;
        mDuration = DEFAULT_DURATION;
        mNextScreen = INVALID_SCREEN;

        int initialPosition;

        if (adapter instanceof EndlessGalleryAdapter) {
            mGalleriesCount = INVALID_SCREEN;
            initialPosition = INVALID_SCREEN;
            mEndless = true;
            mCardsCount = 3;
        } else if (adapter instanceof NormalGalleryAdapter) {
            NormalGalleryAdapter<?> normalAdapter = (NormalGalleryAdapter<?>) adapter;
            mGalleriesCount = normalAdapter.getCount();
            initialPosition = normalAdapter.getInitialPosition();
            // Clamps the initial position into range, e.g. a count of 10 with initial 15 gives 9;
            // a count of 0 gives max(min(x, -1), 0) = 0.
            initialPosition = Math.max(Math.min(initialPosition, mGalleriesCount - 1), 0);
            mEndless = false;
            // Fewer than three positions means one card per position; zero positions means no
            // cards at all.
            mCardsCount = Math.min(mGalleriesCount, 3);
        } else {
            throw new IllegalArgumentException("Error IGalleryAdapter.");
        }

        mCards = new Card[mCardsCount];
        mContents = new Content[mCardsCount];

        mScroller = new Scroller(context, interpolator);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        // Paging slop is looked up by method name through ReflectionUtils, with 10 given as the
        // default value.
        mPagingTouchSlop = ReflectionUtils.callWithDefault(configuration, "getScaledPagingTouchSlop", 10);

        setHorizontalFadingEdgeEnabled(false);
        setHapticFeedbackEnabled(false);
        setLayoutParams(createLayoutParams());

        // Must run before notifyScreenChangedListener, which reads mCurrentScreen and the contents
        // built here.
        initGallery(context, initialPosition);

        notifyScreenChangedListener();
    }

    /**
     * Builds card i and content i together; card.refresh adds each card to the gallery in index
     * order, which keeps child index equal to card index.
     */
    private void initGallery(Context context, int initialPosition) {
        Content content;
        Card card;

        for (int i = 0; i < mCardsCount; i++) {
            card = new Card(context, i);
            mCards[i] = card;

            content = new Content(context, i, initialPosition);
            mContents[i] = content;

            card.refresh();
        }

        // Worked example with 10 positions: initial 0 gives window 0,1,2 on screen 0; initial 9
        // gives 7,8,9 on screen 2; initial 4 gives 3,4,5 on screen 1.
        mCurrentScreen = computeCurrScreen(initialPosition);
    }

    public static int getInstanceCount() {
        return sInstanceCount;
    }

    /**
     * Set the duration for snapping one screen.
     *
     * @param duration The duration, in milliseconds.
     */
    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void setLimitScrolling(boolean limitScrolling) {
        mLimitScrolling = limitScrolling;
    }

    public void setSwallowMouseEvent(boolean mSwallowMouseEvent) {
        this.mSwallowMouseEvent = mSwallowMouseEvent;
    }

    /**
     * The new listener gets the current scroll at once, but notifyOnScrollChangedListener drops
     * this before first layout or in bounded mode.
     */
    public void setOnScrollChangedListener(OnScrollChangedListener onScrollChangedListener) {
        mOnScrollChangedListener = onScrollChangedListener;

        notifyOnScrollChangedListener(getScrollX(), getScrollWidth());
    }

    public GalleryAdapter<?> getGalleryAdapter() {
        return mGalleryAdapter;
    }

    /**
     * Endless mode snaps to the left card (0) or the right card (2); bounded mode snaps to the
     * neighbouring screen only if it exists. A snap whose target is already underway is not
     * restarted.
     */
    public void translate(boolean prev) {
        if (mEndless) {
            int nextScreen = prev ? 0 : 2;
            if (nextScreen != mNextScreen) {
                snapToScreen(nextScreen);
            }
        } else {
            int nextScreen = mCurrentScreen + (prev ? -1 : 1);
            if (nextScreen != mNextScreen && mContents != null && nextScreen >= 0 && nextScreen < mContents.length) {
                Content content = mContents[nextScreen];
                if (content != null) {
                    snapToScreen(nextScreen);
                }
            }
        }
    }

    /**
     * Jumps to a position without animation by rebinding the whole window. For example, with 10
     * positions, position 5 gives contents 4,5,6 and screen 1. With fewer than three cards the
     * positions are left as they are and only the screen and scroll change.
     */
    public void translate(int position) {
        if (!mEndless && position != mContents[mCurrentScreen].mPosition) {
            for (int i = 0; i < mCardsCount; i++) {
                // Marking every content invalid makes Card.refresh ask the adapter to rebind each
                // view.
                mContents[i].mInvalid = true;
                if (mCardsCount == 3) {
                    if (position <= 0) {
                        mContents[i].mPosition = i;
                    } else if (position >= mGalleriesCount - 1) {
                        mContents[i].mPosition = mGalleriesCount + i - 3;
                    } else {
                        mContents[i].mPosition = position + i - 1;
                    }
                }
            }

            // Every content view is detached before any card re-adds one, because Card.refresh
            // calls addView and Android rejects a view that still has a parent.
            for (Card card : mCards) {
                card.removeAllViews();
            }

            for (Card card : mCards) {
                card.refresh();
            }

            mCurrentScreen = computeCurrScreen(position);
            // Moves the viewport to the new current screen with no animation.
            scrollTo(getScrollWidth() * mCurrentScreen, 0);

            notifyScreenChangedListener();
        }
    }

    /**
     * Endless mode only: rebinds every view at once, whether or not it is marked invalid.
     */
    public void refreshImmediately() {
        if (!mEndless || mContents == null) {
            return;
        }

        for (Content content : mContents) {
            content.refresh();
        }
    }

    /**
     * Hands each card's view back to the adapter through destoryView. Afterwards computeScroll and
     * touch handling would dereference the nulled scroller, so no further use may follow.
     */
    public void destory() {
        for (Card item : mCards) {
            item.destory();
        }

        mCards = null;
        mScroller = null;
        mVelocityTracker = null;
        mGalleryAdapter = null;
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, follow its offset and ask for another frame; computeScroll is
        // called again from drawing.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        } else if (mNextScreen != INVALID_SCREEN) {
            final int lastScreen = mCurrentScreen;
            final int currScreen = Math.max(0, Math.min(mNextScreen, getScreenCount() - 1));
            final int offScreen = lastScreen - currScreen;

            if (offScreen != 0) {
                // A squared difference of 1 means the snap moved exactly one screen, in either
                // direction.
                if (offScreen * offScreen == 1) {
                    final int lastPosition = mContents[lastScreen].mPosition;
                    final int currPosition = mContents[currScreen].mPosition;

                    // Rotates when endless, or when neither the old nor the new position is the
                    // first or last. Example with 10 positions: window 3,4,5, snap from screen 1
                    // to 2 gives offScreen -1. The loop picks old indices 1, 2, then 3, which
                    // wraps to 0. That content's position 3 becomes 3 + 3 = 6, so the window
                    // becomes 4,5,6.
                    if (mEndless
                            || (lastPosition > 0 && currPosition > 0
                            && lastPosition < mGalleriesCount - 1 && currPosition < mGalleriesCount - 1)) {
                        Content[] tempContents = new Content[mCardsCount];
                        for (int i = 0; i < mCardsCount; i++) {
                            int realIndex = i - offScreen;
                            if (realIndex < 0 || realIndex >= mCardsCount) {
                                realIndex += offScreen * mCardsCount;
                                // Only the wrapped content gets a new position and an invalid
                                // mark, so the adapter rebinds just that view.
                                mContents[realIndex].mInvalid = true;
                                mContents[realIndex].mPosition -= offScreen * mCardsCount;
                            }

                            tempContents[i] = mContents[realIndex];
                        }
                        mContents = tempContents;

                        // Detach all views before re-adding so each card can take the view of its
                        // rotated content.
                        for (Card card : mCards) {
                            card.removeAllViews();
                        }

                        for (Card card : mCards) {
                            card.refresh();
                        }
                    }

                    // After a rotation the new position is inner, so the screen is 1 and scrollTo
                    // re-centres the viewport on the same content. Without a rotation the scroll
                    // is already on the target card.
                    mCurrentScreen = computeCurrScreen(currPosition);
                    if (mCurrentScreen == 1) {
                        scrollTo(getScrollWidth(), 0);
                    }

                    notifyScreenChangedListener();
                } else {
                    // A jump of two screens rebinds the whole window around the new position.
                    translate(mContents[currScreen].mPosition);
                }
            }

            // Clearing the target makes later computeScroll calls do nothing and returns
            // dispatchDraw to its fast path.
            mNextScreen = INVALID_SCREEN;
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        notifyOnScrollChangedListener(l, getScrollWidth());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // At rest only the current card is drawn; during a drag or snap, the current and target
        // cards are drawn when they are adjacent, and every child otherwise.
        final boolean fastDraw = mTouchState != TOUCH_STATE_SCROLLING && mNextScreen == INVALID_SCREEN;
        if (fastDraw) {
            drawChild(canvas, mCards[mCurrentScreen], getDrawingTime());
        } else {
            final long drawingTime = getDrawingTime();
            if (mNextScreen >= 0 && mNextScreen < getScreenCount()
                    && Math.abs(mCurrentScreen - mNextScreen) == 1) {
                drawChild(canvas, mCards[mCurrentScreen], drawingTime);
                drawChild(canvas, mCards[mNextScreen], drawingTime);
            } else {
                final int count = getChildCount();
                for (int i = 0; i < count; i++) {
                    drawChild(canvas, getChildAt(i), drawingTime);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Each child is measured with the gallery's own exact specs, so every card is exactly one
        // gallery wide, which all screen-times-width arithmetic relies on.
        if (widthMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("The gallery can only be used in EXACTLY mode.");
        }

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("The gallery can only be used in EXACTLY mode.");
        }

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }

        // On first measure, move the viewport to the initial screen before anything is drawn.
        // mFirstLayout is cleared before notifying so the listener guard lets the report through.
        if (mFirstLayout) {
            setHorizontalScrollBarEnabled(false);
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int scrollX = mCurrentScreen * width;
            scrollTo(scrollX, 0);
            setHorizontalScrollBarEnabled(true);
            mFirstLayout = false;
            notifyOnScrollChangedListener(scrollX, width);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are laid side by side from left to right; GONE children take no space.
        int childLeft = 0;
        final int count = getChildCount();

        View child;
        int childWidth;

        for (int i = 0; i < count; i++) {
            child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                childWidth = child.getMeasuredWidth();
                child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
                childLeft += childWidth;
            }
        }

        // When the size changes, the width of a screen changes, so the viewport is re-aligned to
        // the current screen.
        if (!mFirstLayout && changed) {
            scrollTo(mCurrentScreen * getScrollWidth(), 0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mLimitScrolling) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mScrollState = SCROLL_STATE_READY;
                    mScrollDownMotionX = ev.getX();
                    mScrollDownMotionY = ev.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    final float x = ev.getX();
                    final float y = ev.getY();

                    switch (mScrollState) {
                        case SCROLL_STATE_READY:
                            float xDiff = Math.abs(mScrollDownMotionX - x);
                            float yDiff = Math.abs(mScrollDownMotionY - y);

                            // For example, with a touch slop of 8 and a paging slop of 16, a 10 px
                            // horizontal move passes the first check but not the second, so the
                            // gesture stays READY.
                            if (xDiff > mTouchSlop || yDiff > mTouchSlop) {
                                if (xDiff > mPagingTouchSlop) {
                                    mScrollState = SCROLL_STATE_HORIZONTAL;
                                    break;
                                } else if (yDiff > mPagingTouchSlop) {
                                    mScrollState = SCROLL_STATE_VERTICAL;
                                    break;
                                }
                            }

                            // Moves are dropped while no axis has been chosen.
                            if (mSwallowMouseEvent) {
                                return false;
                            }

                            break;
                        case SCROLL_STATE_HORIZONTAL:
                            // Horizontal lock pins y to the down point so children see only
                            // horizontal motion; the vertical case pins x.
                            ev.setLocation(x, mScrollDownMotionY);
                            break;
                        case SCROLL_STATE_VERTICAL:
                            ev.setLocation(mScrollDownMotionX, y);
                            break;
                    }
                    break;
                default:
                    mScrollState = SCROLL_STATE_REST;
                    break;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();

        // Once scrolling, every move is intercepted without being measured again.
        if ((action == MotionEvent.ACTION_MOVE) && (mTouchState != TOUCH_STATE_REST)) {
            return true;
        }

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                final float x = ev.getX();
                final float y = ev.getY();
                final int xDiff = (int) Math.abs(x - mLastMotionX);
                final int yDiff = (int) Math.abs(y - mLastMotionY);

                final boolean xMoved = xDiff > mTouchSlop;
                final boolean xPaged = xDiff > mPagingTouchSlop;

                // Dragging starts only when the horizontal distance passes the paging slop, so
                // mostly vertical moves reach the children.
                if ((xMoved || (yDiff > mTouchSlop)) && xPaged) {
                    mTouchState = TOUCH_STATE_SCROLLING;
                    mLastMotionX = x;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                mDownMotionX = mLastMotionX = ev.getX();
                mLastMotionY = ev.getY();
                // A down during a running snap is intercepted at once, so the finger catches the
                // moving page.
                mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mTouchState = TOUCH_STATE_REST;
                mActivePointerId = INVALID_POINTER;
                break;
            case ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
        }

        // Returning true routes the rest of the gesture to onTouchEvent.
        return mTouchState == TOUCH_STATE_SCROLLING;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Created lazily on the first event and recycled when a drag ends.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }

        mVelocityTracker.addMovement(ev);

        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }

                mLastMotionX = ev.getX();
                mDownMotionX = mLastMotionX;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    final float x = ev.getX();
                    final int deltaX = (int) (mLastMotionX - x);
                    mLastMotionX = x;

                    final int sx = getScrollX();

                    // Drags are clamped to the content. Moving right cannot scroll left of 0.
                    // Moving left is limited by the last child's right edge: with three 1000 px
                    // cards and sx 1500, 3000 - 1500 - 1000 leaves 500 px.
                    if (deltaX < 0) {
                        if (sx > 0) {
                            scrollBy(Math.max(-sx, deltaX), 0);
                        }
                    } else if (deltaX > 0) {
                        final int availableToScroll = getChildAt(getChildCount() - 1).getRight() - sx - getWidth();

                        if (availableToScroll > 0) {
                            scrollBy(Math.min(availableToScroll, deltaX), 0);
                        }
                    } else {
                        // A zero move only wakes the scroll bars, through a reflective call.
                        ReflectionUtils.tryInvoke(this, "awakenScrollBars");
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    final float x = ev.getX();
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    velocityTracker.computeCurrentVelocity(1000);
                    int velocityX = (int) velocityTracker.getXVelocity();
                    boolean enoughXLengthToFling = Math.abs(mDownMotionX - x) > MIN_LENGTH_FOR_FLING;
                    final int sx = getScrollX();
                    final int scrollWidth = getWidth();
                    // Rounds to the nearest screen: width 1000, sx 1400 gives (500 + 1400) / 1000
                    // = 1, and sx 1600 gives 2.
                    final int whichScreen = (scrollWidth / 2 + sx) / scrollWidth;
                    final float scrolledPos = (float) sx / scrollWidth;

                    // A fast fling to the right goes back one screen if the page was dragged that
                    // way. From screen 1 with sx 800: whichScreen 1, scrolledPos 0.8, so the
                    // result is min(1, 0) = 0. With sx 1200 the result is min(1, 1), so the page
                    // stays.
                    if (enoughXLengthToFling && velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
                        snapToScreen(Math.min(whichScreen, scrolledPos < whichScreen ? mCurrentScreen - 1
                                : mCurrentScreen));
                    } else if (enoughXLengthToFling && velocityX < -SNAP_VELOCITY
                            && mCurrentScreen < getChildCount() - 1) {
                        // Mirror case: a fast fling to the left moves forward one screen when the
                        // page was dragged past the nearest screen in that direction.
                        snapToScreen(Math.max(whichScreen, scrolledPos > whichScreen ? mCurrentScreen + 1
                                : mCurrentScreen));
                    } else {
                        // A slow or short release snaps to whichever screen is nearest.
                        snapToDestination();
                    }

                    if (mVelocityTracker != null) {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                }

                // The touch state is reset on every up, whether or not a drag was in progress.
                mTouchState = TOUCH_STATE_REST;
                mActivePointerId = INVALID_POINTER;
                break;
            case MotionEvent.ACTION_CANCEL:
                mTouchState = TOUCH_STATE_REST;
                mActivePointerId = INVALID_POINTER;
                break;
            case ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
        }

        // The gallery always consumes the event so that later events of the gesture keep arriving.
        return true;
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        // Pages to the card containing the child, and returns true whenever a snap is started.
        int screen = indexOfChild(child);
        if (screen != mCurrentScreen || !mScroller.isFinished()) {
            snapToScreen(screen);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onRequestFocusInDescendants(final int direction, final Rect previouslyFocusedRect) {
        int focusableScreen;
        // During a snap, focus goes to the target card rather than the one leaving view; false is
        // returned in all cases.
        if (mNextScreen != INVALID_SCREEN) {
            focusableScreen = mNextScreen;
        } else {
            focusableScreen = mCurrentScreen;
        }
        final View view = mCards[focusableScreen];
        if (view != null) {
            view.requestFocus(direction, previouslyFocusedRect);
        }
        return false;
    }

    @Override
    public boolean dispatchUnhandledMove(final View focused, final int direction) {
        // Left or right focus moves that find nothing inside a card page the gallery instead, as
        // long as a neighbour exists.
        if (direction == View.FOCUS_LEFT) {
            if (mCurrentScreen > 0) {
                snapToScreen(mCurrentScreen - 1);
                return true;
            }
        } else if (direction == View.FOCUS_RIGHT) {
            if (mCurrentScreen < getScreenCount() - 1) {
                snapToScreen(mCurrentScreen + 1);
                return true;
            }
        }
        return super.dispatchUnhandledMove(focused, direction);
    }

    @Override
    public void addFocusables(final ArrayList<View> views, final int direction) {
        // Only the current card's focusables are offered.
        if (mCurrentScreen >= 0 && mCurrentScreen < getScreenCount()) {
            mCards[mCurrentScreen].addFocusables(views, direction);
        }
        if (direction == View.FOCUS_LEFT) {
            if (mCurrentScreen > 0) {
                mCards[mCurrentScreen].addFocusables(views, direction);
            }
        } else if (direction == View.FOCUS_RIGHT) {
            if (mCurrentScreen < getScreenCount() - 1) {
                mCards[mCurrentScreen].addFocusables(views, direction);
            }
        }
    }

    @Override
    public void focusableViewAvailable(final View focused) {
        // Walks up from the focused view and forwards the callback only if the view lies inside
        // the current card; it stops at the gallery itself or at a parent that is not a View.
        View current = mCards[mCurrentScreen];
        View v = focused;
        while (true) {
            if (v == current) {
                super.focusableViewAvailable(focused);
                return;
            }
            if (v == this) {
                return;
            }
            final ViewParent parent = v.getParent();
            if (parent instanceof View) {
                v = (View) parent;
            } else {
                return;
            }
        }
    }

    @Override
    public void requestChildFocus(final View child, final View focused) {
        super.requestChildFocus(child, focused);
        int screen = indexOfChild(child);
        // Focus entering a card by key or trackball pages to that card; in touch mode it does not.
        if (screen >= 0 && !isInTouchMode()) {
            snapToScreen(screen);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        sInstanceCount--;
    }

    private int computeCurrScreen(int position) {
        // Endless mode always uses the middle card. Bounded mode uses card 0 for the first
        // position, the last card for the last position, and the middle otherwise; with 2
        // positions, position 1 gives mCardsCount - 1 = 1.
        return mEndless ? 1 : (position <= 0 ? 0
                : (position >= mGalleriesCount - 1 ? mCardsCount - 1 : 1));
    }

    private int getScreenCount() {
        return getChildCount();
    }

    private int getScrollWidth() {
        return getWidth();
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        // When the tracked id is 0, the motion reference restarts from the event's coordinates and
        // the accumulated velocity is discarded.
        if (mActivePointerId == 0) {
            mLastMotionX = mDownMotionX = ev.getX();
            mLastMotionY = ev.getY();
            if (mVelocityTracker != null) {
                mVelocityTracker.clear();
            }
        }
    }

    private void snapToDestination() {
        final int screenWidth = getScrollWidth();
        // Same rounding as a slow release: the screen whose centre is nearest the scroll offset.
        int whichScreen = (getScrollX() + screenWidth / 2) / screenWidth;
        snapToScreen(whichScreen);
    }

    /**
     * Clamps the target, records it in mNextScreen, takes focus off a card that is leaving view,
     * and starts the animation that computeScroll later settles.
     */
    private void snapToScreen(int whichScreen) {
        whichScreen = Math.max(0, Math.min(whichScreen, getScreenCount() - 1));
        final int screenDelta = Math.abs(whichScreen - mCurrentScreen);
        mNextScreen = whichScreen;

        View focusedChild = getFocusedChild();
        if (focusedChild != null && screenDelta != 0 && focusedChild == mCards[mCurrentScreen]) {
            focusedChild.clearFocus();
        }

        final int newX = whichScreen * getScrollWidth();
        final int sX = getScrollX();
        final int delta = newX - sX;
        // For example, with 300 ms per screen, going from 0 to 2 takes 600 ms. Snapping back to
        // the same screen uses the pixel distance as milliseconds, so 120 px off takes 120 ms.
        int duration = screenDelta * mDuration;

        ReflectionUtils.tryInvoke(this, "awakenScrollBars", new Class<?>[]{Integer.class},
                new Object[]{duration});

        duration = duration == 0 ? Math.abs(delta) : duration;

        // Any running animation is aborted so the new one starts from the current scroll X.
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }

        mScroller.startScroll(sX, 0, delta, 0, duration);
        // Invalidate starts the draw passes that call computeScroll.
        invalidate();
    }

    private void notifyScreenChangedListener() {
        // Reports the current card's content id, view and position to the adapter; nothing is
        // reported when there are no cards.
        if (mCardsCount > 0) {
            mCards[mCurrentScreen].fireScreenChanged();
        }
    }

    private void notifyOnScrollChangedListener(int sX, int screenWidth) {
        // Reports only in endless mode, only after first layout and only with a positive width,
        // and always gives a card count of 3.
        if (!mFirstLayout && screenWidth > 0 && mOnScrollChangedListener != null && mEndless) {
            mOnScrollChangedListener.onScrollChanged(sX, screenWidth, 3);
        }
    }

    private ViewGroup.LayoutParams createLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
    }

    /**
     * A container that hosts the view of mContents[mIndex]; its index is fixed, while the content
     * it shows rotates.
     */
    private class Card extends LinearLayout {
        final int mIndex;

        Card(final Context context, final int index) {
            super(context);
            mIndex = index;

            setClickable(false);
            setLayoutParams(createLayoutParams());
        }

        void refresh() {
            final Content content = mContents[mIndex];
            // Adds itself to the gallery the first time, then attaches its content's view, and
            // rebinds that view only when it is marked invalid.
            if (mEndless || (content.mPosition >= 0 && content.mPosition < mGalleriesCount)) {
                if (getParent() == null) {
                    ThreeCardsGallery.this.addView(this);
                }
                addView(content.mView);

                if (content.mInvalid) {
                    content.refresh();
                    content.mInvalid = false;
                }
            }
        }

        void fireScreenChanged() {
            final Content content = mContents[mIndex];
            mGalleryAdapter.onScreenChanged(content.mId, content.mView, content.mPosition);
        }

        void destory() {
            removeAllViews();
            mGalleryAdapter.destoryView(mContents[mIndex].mView);
        }
    }

    /**
     * Pairs one adapter view with the position it shows. mId is the creation index and stays with
     * the view across rotations, so the adapter sees it as a stable id.
     */
    private class Content {
        final View mView;
        final int mId;

        int mPosition;
        boolean mInvalid;

        Content(Context context, int index, int initialPosition) {
            mId = index;
            // Each view is created once per content and rebound to new positions instead of being
            // recreated.
            mView = mGalleryAdapter.createView(context);
            mInvalid = true;
            mView.setClickable(true);
            mView.setLayoutParams(createLayoutParams());
            initializePosition(index, initialPosition);
        }

        void initializePosition(int index, int initialPosition) {
            // Endless example: indices 0, 1 and 2 get positions -1, 0 and 1.
            if (mEndless) {
                mPosition = index + ENDLESS_INITIALIZE_POSITION - 1;
            } else {
                if (mCardsCount != 3) {
                    mPosition = index;
                } else {
                    if (initialPosition <= 0) {
                        mPosition = index;
                    } else if (initialPosition >= mGalleriesCount - 1) {
                        // Windows at the end are flush: with 10 positions and initial 9, indices 0
                        // to 2 get 7, 8 and 9.
                        mPosition = mGalleriesCount + index - 3;
                    } else {
                        mPosition = initialPosition + index - 1;
                    }
                }
            }
        }

        void refresh() {
            mGalleryAdapter.refreshView(mId, mView, mPosition);
        }
    }

    /**
     * Callbacks the gallery drives: createView once per card, refreshView to bind a position,
     * onScreenChanged after each settle, and destoryView from destory.
     */
    private interface GalleryAdapter<GalleryView extends View> {
        GalleryView createView(Context context);

        void refreshView(long id, GalleryView view, int position);

        void onScreenChanged(long id, GalleryView view, int position);

        void destoryView(GalleryView view);
    }

    /**
     * Bounded adapter: getCount fixes the number of positions, and getInitialPosition is clamped
     * into that range.
     */
    public interface NormalGalleryAdapter<GalleryView extends View> extends GalleryAdapter<GalleryView> {
        int getCount();

        int getInitialPosition();
    }

    /**
     * Marker type for unbounded mode, where positions have no limit in either direction and can be
     * negative.
     */
    public interface EndlessGalleryAdapter<GalleryView extends View> extends GalleryAdapter<GalleryView> {
    }

    /**
     * Receives the scroll X, the page width and the card count, which is always 3.
     */
    public interface OnScrollChangedListener {
        void onScrollChanged(int sX, int screenWidth, int cardsCount);
    }
}

/*
 * A frame layout that shows a pressed background, a frame animation and a running counter while it
 * is tapped over and over, then returns to its normal look after a quiet period. Callers feed
 * touch events into onContinueClicking. Each ACTION_DOWN adds 10 to the counter and reschedules a
 * delayed message on a handler created during inflation. When that message fires,
 * setForeground(false) puts back the normal drawable, zeroes the counter, clears the text and
 * rewinds and hides the animation. The handler and child views are only set in onFinishInflate, so
 * the view must be inflated before its public methods are called.
 */
package com.garlavo.media.controller.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.AttrRes;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garlavo.android.tablet.kylintv.R;

public class ProgressControlView extends FrameLayout {

    /**
     * Used as the delay in milliseconds before the normal background returns; each tap pushes the
     * reset back by this amount.
     */
    private static final int MSG_TIMEOUT = 2000;

    private static final int MSG_SET_BG_NORMAL = 10;

    private Drawable mNormalBgDrawable;

    private Drawable mClickingBgDrawable;

    private Handler mClickHandler;

    private TextView mPositionView;

    /**
     * Records which drawable is showing, so a repeated tap doesn't apply the clicking drawable
     * again.
     */
    private boolean isInClickBg;

    private AnimationDrawable mAnimViewAnim;

    /**
     * Counter shown in the position text; it grows by 10 per tap and resets to 0 whenever the
     * normal background is restored.
     */
    int position;

    public ProgressControlView(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public ProgressControlView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public ProgressControlView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProgressControlView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    protected void init(Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        if (attrs != null) {
            final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.M_ProgressControlView, defStyleAttr, defStyleRes);
            // index 1: normal background, index 0: clicking background
            mNormalBgDrawable = array.getDrawable(1);
            mClickingBgDrawable = array.getDrawable(0);
            array.recycle();
            // Applies the normal drawable and resets the counter state; the child views are still
            // null at this point, which setForeground allows for.
            setForeground(false);
            setClickable(true);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mClickHandler = new SerialClickHandler();
        // The cast requires this child's background to be an AnimationDrawable; a missing child or
        // any other background type throws here.
        mAnimViewAnim = (AnimationDrawable) (findViewById(R.id.m_progress_control_anim_view)).getBackground();
        mPositionView = (TextView) findViewById(R.id.m_progress_control_position_text);
    }

    /**
     * Lets the superclass process the event but always reports it as not consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        return false;
    }

    /**
     * Returning false from dispatch means this view never claims a gesture, so the parent stops
     * sending it the rest of that gesture; onContinueClicking is the public path for feeding it
     * events.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        super.dispatchTouchEvent(event);
        return false;
    }

    /**
     * Shows the clicking drawable and queues a single reset, removing any pending one first; the
     * counter and the animation are left unchanged.
     */
    public void setToClickingDrawable() {
        mClickHandler.removeMessages(MSG_SET_BG_NORMAL);
        setForeground(true);
        mClickHandler.sendEmptyMessageDelayed(MSG_SET_BG_NORMAL, MSG_TIMEOUT);
    }

    /**
     * Only ACTION_DOWN changes state; other actions are just passed to onTouchEvent. Example:
     * three downs, each within 2000 ms of the previous, keep pushing the reset back and leave the
     * text at "30 seconds".
     */
    public void onContinueClicking(MotionEvent event) {
        onTouchEvent(event);
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            mClickHandler.removeMessages(MSG_SET_BG_NORMAL);
            mClickHandler.sendEmptyMessageDelayed(MSG_SET_BG_NORMAL, MSG_TIMEOUT);
            if(!isInClickBg) {
                setForeground(true);
            }

            // Starts the animation only if it isn't already running, so a burst of taps doesn't
            // restart it from the first frame.
            if (mAnimViewAnim != null) {
                if (!mAnimViewAnim.isRunning()) {
                    mAnimViewAnim.setVisible(true, true);
                    mAnimViewAnim.start();
                }
            }

            position += 10;
            mPositionView.setText(position + " seconds");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the pending reset so the handler doesn't change a view that has left the window.
        mClickHandler.removeMessages(MSG_SET_BG_NORMAL);
    }

    private void setForeground(boolean clickBg) {
        // This calls the framework setForeground(Drawable) overload, not this method.
        setForeground(clickBg ? mClickingBgDrawable : mNormalBgDrawable);
        isInClickBg = clickBg;
        if(!clickBg) {
            position = 0;
            if (mPositionView != null) {
                mPositionView.setText("");
            }
            if (mAnimViewAnim != null) {
                mAnimViewAnim.selectDrawable(0);
                mAnimViewAnim.stop();
                mAnimViewAnim.setVisible(false, false);
            }
        }
    }

    private class SerialClickHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SET_BG_NORMAL:
                    setForeground(false);
                    break;
            }
        }
    }
}

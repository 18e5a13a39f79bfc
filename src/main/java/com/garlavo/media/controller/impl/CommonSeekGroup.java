/*
 * RelativeLayout that groups a seek bar with duration and position labels and keeps them in step
 * with the player's seek state. The child ids come from layout attributes; onFinishInflate passes
 * the found views to the setters, which can also be called directly. onStateChanged writes enabled
 * flags, text and progress into whichever children are held. A listener attached to a plain
 * SeekBar turns its callbacks into drag-phase notifications. Children that implement
 * SeekStateObserver are not held, and a seek bar that implements SeekStateProvider gets no
 * listener from this layout.
 */
package com.garlavo.media.controller.impl;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.media.controller.BaseVideoController;

/**
 * 可拖动的进度条组合布局。由进度条、播放时间、播放位置组成。如果其中的 View 没设置，则忽略实现。
 *
 */
public class CommonSeekGroup extends RelativeLayout implements BaseVideoController.SeekStateObserver, BaseVideoController.SeekStateProvider {
    /**
     * When false, the position label shows mediaPositionString during a drag instead of
     * positionString.
     */
    private boolean mUseSeekPosition;// 拖动时，标识是否显示拖动位置。
    private SeekBar mSeekBar;// 进度条。
    private TextView mDuration;// 播放时间。
    private TextView mPosition;// 播放位置。
    private OnSeekStateChangeListener mOnSeekStateChangeListener;

    /**
     * -1 means no id was given, and onFinishInflate then leaves that child unset.
     */
    private int mSeekBarId;
    private int mPositionId;
    private int mDurationId;

    public CommonSeekGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public CommonSeekGroup(Context context) {
        super(context);
        initialize(context, null);
    }

    private void initialize(Context context, AttributeSet attrs) {
        mUseSeekPosition = true;
        // 在布局中加载对应的 View，加载完成之后在 onFinishInflate 重新绑定。
        mSeekBarId = -1;
        mPositionId = -1;
        mDurationId = -1;

        initStyleable(context, attrs);
    }

    private void initStyleable(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.M_CommonSeekGroup, 0, 0);
            // Each index must match the attribute order of the M_CommonSeekGroup styleable; a
            // missing attribute keeps the -1 default.
            mSeekBarId = typedArray.getResourceId(2, mSeekBarId);
            mDurationId = typedArray.getResourceId(0, mDurationId);
            mPositionId = typedArray.getResourceId(1, mPositionId);

            typedArray.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (mSeekBarId != -1) {
            setSeekBar((SeekBar) findViewById(mSeekBarId));
        }
        if (mDurationId != -1) {
            setDuration((TextView) findViewById(mDurationId));
        }
        if (mPositionId != -1) {
            setPosition((TextView) findViewById(mPositionId));
        }
    }

    /****************************************************************************************************************
     * SeekStateProvider
     ****************************************************************************************************************/

    @Override
    public float getPercent() {
        if (mSeekBar != null) {
            // 这里，无论是否支持拖动，都要提供实际的进度值。
            return (float) mSeekBar.getProgress() / mSeekBar.getMax();
        } else {
            // With no seek bar held, for instance a bar that is a SeekStateObserver and was
            // dropped in setSeekBar, the fraction is 0.
            return 0.f;
        }
    }

    @Override
    public void setOnSeekStateChangeListener(OnSeekStateChangeListener onSeekStateChangeListener) {
        mOnSeekStateChangeListener = onSeekStateChangeListener;
    }

    /****************************************************************************************************************
     * SeekStateObserver
     ****************************************************************************************************************/

    @Override
    public void onStateChanged(BaseVideoController.SeekState seekState) {
        boolean seekEnabled = seekState.available;
        TextView duration = mDuration;
        TextView position = mPosition;
        SeekBar seekBar = mSeekBar;
        if (duration != null) {
            duration.setEnabled(seekEnabled);
            duration.setText(seekState.durationString);
        }
        if (position != null) {
            position.setEnabled(seekEnabled);
            // Shows positionString unless a drag is in progress and mUseSeekPosition is off.
            position.setText(mUseSeekPosition || !seekState.dragging ? seekState.positionString : seekState.mediaPositionString);
        }
        if (seekBar != null) {
            seekBar.setEnabled(seekEnabled);
            if (seekEnabled) {
                // Same mapping as in CommonSeekBar: max 1000 and percent 0.4 give progress 400.
                int newProgress = (int) (seekBar.getMax() * seekState.percent);
                seekBar.setProgress(newProgress);
            } else {
                seekBar.setProgress(seekState.live ? seekBar.getMax() : 0);
            }
        }
    }

    public void setSeekBar(SeekBar seekBar) {
        // 重置原来的监听。
        if (mSeekBar != seekBar) {
            if (mSeekBar != null) {
                mSeekBar.setOnSeekBarChangeListener(null);
            }
            // 自身提供拖动状态的 SeekBar 不设置监听。
            if (seekBar != null && !(seekBar instanceof BaseVideoController.SeekStateProvider)) {
                seekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
            }
            // 自身接收 SeekState 的 View 不由此布局更新。
            mSeekBar = (seekBar instanceof BaseVideoController.SeekStateObserver) ? null : seekBar;
        }
    }

    public void setDuration(TextView duration) {
        // Observer labels are not held, so onStateChanged never writes to them.
        mDuration = (duration instanceof BaseVideoController.SeekStateObserver) ? null : duration;
    }

    public void setPosition(TextView position) {
        mPosition = (position instanceof BaseVideoController.SeekStateObserver) ? null : position;
    }

    private void notifyDraggingStateChanged(int seekState) {
        if (mOnSeekStateChangeListener != null) {
            mOnSeekStateChangeListener.onSeekStateChanged(this, seekState);
        }
    }

    private final SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress set by onStateChanged is not from the user, so only touch drags report
            // state 2.
            if (fromUser) {
                notifyDraggingStateChanged(2);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            notifyDraggingStateChanged(1);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            notifyDraggingStateChanged(0);
        }
    };
}

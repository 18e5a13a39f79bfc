/*
 * AppCompat seek bar that both shows the player's seek state and reports the user's drag phases. A
 * controller pushes a SeekState into onStateChanged, which enables or disables the bar and maps
 * the state's fraction onto progress; getPercent maps progress back to a fraction. The bar
 * installs its own change listener on the base class and keeps any listener set from outside as a
 * stub. Each drag phase therefore goes to the OnSeekStateChangeListener before the outer listener
 * sees the same event. The default track drawable is tinted with the player's primary color at
 * construction.
 */
package com.garlavo.media.controller.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.media.controller.BaseVideoController;
import com.garlavo.media.core.NLMediaPlayer;
import com.garlavo.media.core.util.MediaUtil;

/**
 * 可拖动的进度条：显示播放进度，允许拖动。
 *
 */
public class CommonSeekBar extends AppCompatSeekBar implements BaseVideoController.SeekStateObserver, BaseVideoController.SeekStateProvider {
    /**
     * Attributes read in initStyleable. Index 1 of the typed array is progressDrawable because
     * that is its position in this array.
     */
    private static final int[] TINT_ATTRS = new int[]{android.R.attr.indeterminateDrawable, android.R.attr.progressDrawable};

    private BaseVideoController.SeekStateProvider.OnSeekStateChangeListener mOnSeekStateChangeListener;
    /**
     * Receives every base callback after the drag notification. When it is null, only the drag
     * notification is sent.
     */
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener_Stub;// 拦截外部OnSeekBarChangeListener的回调。

    // start基类方法所需的参数。
    private Drawable mThumb;// 进度条滑块。
    // end基类方法所需的参数。

    public CommonSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public CommonSeekBar(Context context) {
        super(context);
        initialize(context, null);
    }

    public CommonSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    /*
     * 初始化。
     */
    private void initialize(Context context, AttributeSet attrs) {
        initStyleable(context, attrs);
        // 这里不能使用 setOnSeekBarChangeListener，此组件重写了它。
        super.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
    }

    @SuppressLint("ResourceType")
    private void initStyleable(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, TINT_ATTRS, 0, 0);
            // 仅当 progressDrawable 为默认轨道资源时，才手动着色。
            if (attributes.hasValue(1) && attributes.getResourceId(1, 0) == R.drawable.m_seekbar_track_default) {
                // 手动设置 tintColor
                Drawable progressDrawable = getProgressDrawable();
                if (progressDrawable instanceof LayerDrawable) {
                    LayerDrawable layerDrawable = (LayerDrawable) progressDrawable;
                    // Only the progress layer is filtered; the other layers keep their colors. The
                    // drawable is then set back on the bar.
                    MediaUtil.setPorterDuffColorFilter(layerDrawable.findDrawableByLayerId(android.R.id.progress), NLMediaPlayer.getColorPrimary(context));
                    setProgressDrawable(layerDrawable);
                } else {
                    setProgressDrawable(progressDrawable);
                }
            }
            attributes.recycle();
        }
    }

    /****************************************************************************************************************
     * overrides
     ****************************************************************************************************************/

    @Override
    public void setThumb(Drawable thumb) {
        mThumb = thumb;
        super.setThumb(thumb);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener) {
        // 拦截设置监听，替换为该组件的。
        mOnSeekBarChangeListener_Stub = onSeekBarChangeListener;
    }

    /****************************************************************************************************************
     * SeekStateProvider
     ****************************************************************************************************************/

    @Override
    public float getPercent() {
        // Inverse of the mapping in onStateChanged: progress 250 of max 1000 gives 0.25.
        return (float) getProgress() / getMax();
    }

    @Override
    public void setOnSeekStateChangeListener(BaseVideoController.SeekStateProvider.OnSeekStateChangeListener onSeekStateChangeListener) {
        mOnSeekStateChangeListener = onSeekStateChangeListener;
    }

    /****************************************************************************************************************
     * SeekStateObserver
     ****************************************************************************************************************/

    @Override
    public void onStateChanged(BaseVideoController.SeekState seekState) {
        boolean isLive = seekState.live;

        {
            boolean seekEnabled = seekState.available;
            setEnabled(seekEnabled);
        }
        {
            if (seekState.available) {
                // The fraction is scaled by max and truncated: with max 1000 and percent 0.2567,
                // progress becomes 256.
                int newProgress = (int) (getMax() * seekState.percent);
                setProgress(newProgress);
            } else {
                // When seeking is unavailable, a live stream shows a full bar and anything else
                // shows an empty one.
                setProgress(isLive ? getMax() : 0);
            }
        }
    }

    /*
     * 获取进度条滑块的左侧坐标。
     */
    private int getProgressX() {
        return getAvailableLeft() + (int) (getPercent() * getAvailableWidth());
    }

    private int getAvailableLeft() {
        return getPaddingLeft();
    }

    private int getAvailableWidth() {
        // 参考 ProgressBar.refreshProgress。
        return (getWidth() + (getThumbOffset() * 2)) - (getPaddingLeft() + getPaddingRight()) - (mThumb == null ? 0 : mThumb.getIntrinsicWidth());
    }

    /*
     * 拖动状态发生改变时，请调用此方法。
     */
    private void notifyDraggingStateChanged(int seekState) {
        // Does nothing until setOnSeekStateChangeListener has been called.
        if (mOnSeekStateChangeListener != null) {
            mOnSeekStateChangeListener.onSeekStateChanged(this, seekState);
        }
    }

    /*
     * 内部触发 SeekBar 拖动的回调函数。
     */
    private final SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Only user-driven changes count as dragging, so the progress set in
                // onStateChanged does not send state 2.
                notifyDraggingStateChanged(2);
            }

            // 执行 setOnSeekBarChangeListener 对应的回调逻辑。
            if (mOnSeekBarChangeListener_Stub != null) {
                mOnSeekBarChangeListener_Stub.onProgressChanged(seekBar, progress, fromUser);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Over one drag the states arrive in this order: 1 on touch down, 2 for each user
            // move, 0 on release.
            notifyDraggingStateChanged(1);

            // 执行 setOnSeekBarChangeListener 对应的回调逻辑。
            if (mOnSeekBarChangeListener_Stub != null) {
                mOnSeekBarChangeListener_Stub.onStartTrackingTouch(seekBar);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            notifyDraggingStateChanged(0);

            // 执行 setOnSeekBarChangeListener 对应的回调逻辑。
            if (mOnSeekBarChangeListener_Stub != null) {
                mOnSeekBarChangeListener_Stub.onStopTrackingTouch(seekBar);
            }
        }
    };
}

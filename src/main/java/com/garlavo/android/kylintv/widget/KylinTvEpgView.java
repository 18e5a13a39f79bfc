/*
 * A ViewGroup that places EPG program cells at absolute pixel rectangles, one row of itemHeight
 * per channel, within a fixed totalWidth. setData stores the channel rows and their count and
 * requests layout. onLayout then creates and places child views only for rows it has not laid out
 * before, so calling setData again with a larger count appends rows. A null row gets one
 * full-width placeholder cell. Each cell paints its background by focus state and forwards clicks
 * and focus changes, with its index, to the shared OnEpgEventListener.
 */
package com.garlavo.android.kylintv.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlavo.android.kylintv.holder.tabbed.channel.EPGHolder;

import java.util.LinkedList;

public class KylinTvEpgView extends ViewGroup {

    final public long time;
    final private int totalWidth;
    final private int itemHeight;
    final private Context context;
    final private LayoutParams layoutParams;
    private int mLastWidthMeasureSpec;
    private int mLastHeightMeasureSpec;
    private int mTotalHeight;
    /**
     * Number of rows that already have child views; it is only raised, so existing children are
     * kept across layouts.
     */
    private int mLastLayoutCount;
    private int mChannelEpgItemsListCount;
    private OnEpgEventListener mOnEpgEventListener;
    private EPGHolder.ChannelEpgItemsList[] mChannelEpgItemsList;

    public KylinTvEpgView(Context context, long time, int width, int itemHeight) {
        super(context);
        this.time = time;
        this.totalWidth = width;
        this.itemHeight = itemHeight;
        this.context = context;
        this.layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        mLastLayoutCount = 0;
        mChannelEpgItemsListCount = 0;
        mChannelEpgItemsList = null;
    }

    public void setData(EPGHolder.ChannelEpgItemsList[] channelEpgItemsList, int iSize) {
        // Example: itemHeight 50 and 20 rows give a desired height of 1000 px.
        mTotalHeight = itemHeight * iSize;
        mChannelEpgItemsList = channelEpgItemsList;
        mChannelEpgItemsListCount = iSize;
        requestLayout();
    }

    public void setOnEpgEventListener(
            KylinTvEpgView.OnEpgEventListener listener) {
        mOnEpgEventListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are kept so that layoutItem can derive child specs during onLayout.
        mLastWidthMeasureSpec = widthMeasureSpec;
        mLastHeightMeasureSpec = heightMeasureSpec;

        // Under UNSPECIFIED the desired size is kept; under AT_MOST or EXACTLY the spec size is
        // used.
        setMeasuredDimension(
                getDefaultSize(totalWidth, widthMeasureSpec),
                getDefaultSize(mTotalHeight, heightMeasureSpec)
        );
    }

    private void layoutItem(View view, EPGHolder.ChannelEpgItem item) {
        // An exact child size gives an EXACTLY spec; an item spanning 100 to 340 is measured 240
        // px wide.
        final int widthMeasureSpec = getChildMeasureSpec(
                mLastWidthMeasureSpec, 0, item.right - item.left);
        final int heightMeasureSpec = getChildMeasureSpec(
                mLastHeightMeasureSpec, 0, item.bottom - item.top);
        view.measure(widthMeasureSpec, heightMeasureSpec);
        view.layout(item.left, item.top, item.right, item.bottom);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Returning once every row is done keeps later layout passes from adding duplicate
        // children. It also means rows already built are not repositioned.
        if(mLastLayoutCount >= mChannelEpgItemsListCount)
        {
            return;
        }

        if(mChannelEpgItemsList == null)
            return;

        final int startIndex = mLastLayoutCount;
        final int endIndex = mChannelEpgItemsListCount;
        // The count is advanced before the loop, so rows in this range are never built twice.
        mLastLayoutCount = mChannelEpgItemsListCount;

        for (int i = startIndex; i < endIndex; i++) {
            final EPGHolder.ChannelEpgItemsList channelEpgItemsList = mChannelEpgItemsList[i];
            if (channelEpgItemsList == null) {
                // Placeholder for row i: with i 3 and itemHeight 50 it spans top 150 to bottom
                // 200, across the full width.
                final EPGHolder.ChannelEpgItem epg = new EPGHolder.ChannelEpgItem(i);
                epg.left = 0;
                epg.top = itemHeight * i;
                epg.right = totalWidth;
                epg.bottom = epg.top + itemHeight;
                final KylinTvEpgTextView view = epg.createView(context, 0);
                view.setOnEpgEventListener(mOnEpgEventListener);
                // addViewInLayout adds the child without requesting another layout pass.
                this.addViewInLayout(view, -1, layoutParams);
                layoutItem(view, epg);
            } else {
                final LinkedList<EPGHolder.ChannelEpgItem> epgs = channelEpgItemsList.getEpgs();
                int j = 0;
                for (EPGHolder.ChannelEpgItem epg : epgs) {
                    // j numbers the cells within a row, starting from 0.
                    final KylinTvEpgTextView view = epg.createView(context, j++);
                    view.setOnEpgEventListener(mOnEpgEventListener);
                    this.addViewInLayout(view, -1, layoutParams);
                    layoutItem(view, epg);
                }
            }
        }
    }

    public static class KylinTvEpgTextView extends TextView implements View.OnClickListener,
            View.OnFocusChangeListener {

        private String mTimeString;
        private int mIndex;
        private int mColor_Normal;
        private int mColor_Focused;
        private KylinTvEpgView.OnEpgEventListener mOnEpgEventListener;

        public KylinTvEpgTextView(Context context) {
            super(context);
        }

        /**
         * Makes the cell clickable and focusable, and registers the cell itself for both its
         * clicks and its focus changes.
         */
        public void setData(int index, String timeString) {
            mIndex = index;
            mTimeString = timeString;
            setClickable(true);
            setFocusable(true);
            setOnClickListener(this);
            setOnFocusChangeListener(this);
        }

        public void setColor(int colorNormal, int colorFocused) {
            mColor_Normal = colorNormal;
            mColor_Focused = colorFocused;
        }

        public void setOnEpgEventListener(
                KylinTvEpgView.OnEpgEventListener listener) {
            mOnEpgEventListener = listener;
        }

        @Override
        public void draw(Canvas canvas) {
            final int bgColor;
            // The background is painted before super.draw, so the text is drawn on top of it.
            if (isFocused()) {
                bgColor = mColor_Focused;
            } else {
                bgColor = mColor_Normal;
            }
            canvas.drawColor(bgColor);
            super.draw(canvas);
        }

        @Override
        public void onClick(View v) {
            if (mOnEpgEventListener != null) {
                mOnEpgEventListener.onClick(mIndex, mTimeString);
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (mOnEpgEventListener != null) {
                mOnEpgEventListener.onFocusChange(mIndex, hasFocus);
            }
        }
    }

    public interface OnEpgEventListener {
        void onClick(int index, String timeString);

        void onFocusChange(int index, boolean hasFocus);
    }

}

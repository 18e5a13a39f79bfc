/*
 * Lists VideoAttributeData entries vertically for remote-control navigation, one row per entry
 * showing its display name. The row whose id matches the id given at construction gets a select
 * icon. Focus changes swap each row's text color and background. Each row stores its position as a
 * tag, so the shared click and key listeners and isLastView/isFirstItem can tell which row fired.
 * Listeners must be set before rows bind, since binding copies whatever is set at that moment.
 */
package com.garlavo.media.tv.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.media.tv.data.VideoAttributeData;

import java.util.ArrayList;

public class CommonVerticalViewAdapter extends RecyclerView.Adapter<CommonVerticalViewAdapter.VideoViewHolder> {

    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        TextView disPlayName;
        ImageView selectIcon;
        public VideoViewHolder(View view) {
            super(view);
            disPlayName = (TextView) view.findViewById(R.id.item_text);
            selectIcon = (ImageView) view.findViewById(R.id.item_select_icon);
        }
    }

    /**
     * Compared with TextUtils.equals, so a null id matches an entry whose id is also null.
     */
    private String mSelectId;
    private LayoutInflater mLayoutInflater;
    private View.OnClickListener mOnItemClickListener;
    private View.OnKeyListener mOnKeyListener;
    private ArrayList<VideoAttributeData> mVideoAttributeProxyList;

    public CommonVerticalViewAdapter(Context context, ArrayList<VideoAttributeData> videoAttributeDataArrayList, final String selectLanguageId) {
        mLayoutInflater = LayoutInflater.from(context);
        mVideoAttributeProxyList = videoAttributeDataArrayList;
        mSelectId = selectLanguageId;
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoViewHolder(mLayoutInflater.inflate(R.layout.item_video_attribute, parent, false));
    }

    @Override
    public void onBindViewHolder(final VideoViewHolder holder, int position) {
        final VideoAttributeData videoAttributeData = mVideoAttributeProxyList.get(position);
        // Holders are recycled, so the icon is hidden first; otherwise a row reused from the
        // selected entry would keep showing it.
        holder.selectIcon.setVisibility(View.INVISIBLE);

        holder.disPlayName.setText(videoAttributeData.getDisplayName());
        // A fresh focus listener is attached on each bind and captures this holder's text view.
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    holder.disPlayName.setTextColor(Color.parseColor("#201F1F"));
                    v.setBackgroundResource(R.drawable.item_video_focus);
                } else {
                    holder.disPlayName.setTextColor(Color.parseColor("#ffffff"));
                    v.setBackgroundColor(Color.parseColor("#000000"));
                }
            }
        });

        // The position is stored as an Integer tag, which isLastView and isFirstItem cast back.
        holder.itemView.setTag(Integer.valueOf(position));
        holder.itemView.setOnClickListener(mOnItemClickListener);
        holder.itemView.setOnKeyListener(mOnKeyListener);
        // Row 0 requests focus whenever it is bound, so directional focus starts at the top of the
        // list.
        if (position == 0) {
            holder.itemView.requestFocus();
        }
        if (TextUtils.equals(mSelectId,videoAttributeData.getId())) {
            holder.selectIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of failing.
        return mVideoAttributeProxyList == null ? 0 : mVideoAttributeProxyList.size();
    }


    public void setOnKeyListener(View.OnKeyListener onKeyListener) {
        mOnKeyListener = onKeyListener;
    }

    public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * The view must carry an Integer tag from onBindViewHolder, and the check uses the position
     * from its last bind.
     */
    public boolean isLastView(View view) {
        final int position = (Integer) view.getTag();
        return position == getItemCount() - 1;
    }

    public boolean isFirstItem(View view) {
        final int position = (Integer) view.getTag();
        return position == 0;
    }
}

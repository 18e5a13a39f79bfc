/*
 * Shows the playback tracks of one kind as a vertical list in a settings panel, under a header
 * whose text and top icon come from the subclass's getTitle and getIcon. onTracksLoaded runs the
 * incoming tracks through the filter set with setTrackFilter and binds them to a RecyclerView.
 * Later loads reuse the same adapter. onTrackChanged moves the highlight. Tapping a row that is
 * not highlighted highlights it and reports it to the track change listener. onReset drops the
 * adapter, so the next load builds a fresh one.
 */
package com.garlavo.media.controller.impl;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlavo.media.controller.BaseVideoController;
import com.garlavo.media.core.NLMediaPlayer;
import com.garlavo.media.core.model.BaseTrack;
import com.garlavo.media.nlplayer.R;

import java.util.List;

abstract class CommonSettingsTrackSelector<T extends BaseTrack> extends LinearLayout implements BaseVideoController.SettingsTrackSelector<T> {

    private TextView mTitle;

    private RecyclerView mRecyclerView;

    /**
     * Null until the first onTracksLoaded and again after onReset; onTrackChanged and the row
     * holders check it before use.
     */
    private ListAdapter mAdapter;

    protected BaseVideoController.Selector.OnSelectorChangeListener mOnSelectorChangeListener;

    private BaseVideoController.SettingsTrackSelector.OnTrackChangeListener<T> mTrackChangeListener;

    /**
     * Must be set before the first onTracksLoaded, because both loading and row binding call it
     * directly.
     */
    private CommonTrackFilter<T> mFilter;

    public CommonSettingsTrackSelector(Context context) {
        super(context);
    }

    public CommonSettingsTrackSelector(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonSettingsTrackSelector(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public CommonSettingsTrackSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Views looked up by id exist only after inflation, so the lookups and header setup happen
     * here rather than in the constructors. A view built without this layout leaves mTitle and
     * mRecyclerView null, and the methods that need them then do nothing.
     */
    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        mTitle = findViewById(R.id.m_track_title);
        mRecyclerView = findViewById(R.id.m_tracks_list);
        initialize();
    }

    /**
     * Clearing both the RecyclerView's adapter and the field makes the next onTracksLoaded build a
     * new adapter whose highlight starts at row 0.
     */
    @Override public void onReset() {
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
            mAdapter = null;
        }
    }

    @Override public void setOnSelectorChangeListener(BaseVideoController.Selector.OnSelectorChangeListener listener) {
        this.mOnSelectorChangeListener = listener;
    }

    @Override public void onTracksLoaded(List<T> list) {
        if (mRecyclerView != null) {
            list = mFilter.doFilter(list);
            if (mAdapter == null) {
                // The layout manager is installed only once, together with the first adapter.
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                mRecyclerView.setAdapter(mAdapter = new ListAdapter(getContext(), list));
            } else {
                // The existing adapter keeps its highlight unless a different list object is
                // passed.
                mAdapter.setList(list);
            }
        }
    }

    @Override public void onTrackChanged(T track) {
        if (mAdapter != null) {
            // Does nothing before the first load, since no adapter exists yet.
            mAdapter.setChecked(track);
        }
    }

    @Override public void setOnTrackChangeListener(BaseVideoController.SettingsTrackSelector.OnTrackChangeListener<T> listener) {
        this.mTrackChangeListener = listener;
    }

    public void setTrackFilter(CommonTrackFilter<T> filter) {
        this.mFilter = filter;
    }

    protected String getText(String identifier) {
        return NLMediaPlayer.getText(getContext(), identifier);
    }

    protected Drawable getDrawable(int id) {
        return ContextCompat.getDrawable(getContext(), id);
    }

    private void initialize() {
        if (mTitle != null) {
            mTitle.setText(getTitle());
            Drawable icon = getIcon();
            // setCompoundDrawables draws nothing without bounds, so the icon gets its intrinsic
            // size and is placed above the title text.
            icon.setBounds(new Rect(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight()));
            mTitle.setCompoundDrawables(null, icon, null, null);
        }
    }

    private void onItemClicked(T track) {
        if (mTrackChangeListener != null) {
            mTrackChangeListener.onTrackSelected(track);
        }
    }

    protected abstract Drawable getIcon();

    protected abstract String getTitle();

    public interface CommonTrackFilter<T extends BaseTrack> {
        List<T> doFilter(List<T> list);

        String getDisplayName(T track);
    }

    /**
     * Holds the filtered tracks and the index of the highlighted row. The highlight starts at 0,
     * so the first row shows as selected until onTrackChanged says otherwise.
     */
    private class ListAdapter extends RecyclerView.Adapter<ViewHolder> {

        private LayoutInflater mLayoutInflater;

        private List<T> mList;

        private int mCheckedPos;

        ListAdapter(Context context, List<T> list) {
            mLayoutInflater = LayoutInflater.from(context);
            mList = list;
            mCheckedPos = 0;
        }

        void setList(List<T> list) {
            // The list is replaced whenever a different object is passed, and the checked position
            // goes back to 0.
            if (mList != list) {
                mList = list;
                mCheckedPos = 0;
                notifyDataSetChanged();
            }
        }

        /**
         * Matches by reference (==), so a track that is equal but a distinct object is not found.
         * If no item matches, or the list is null, the highlight stays where it was.
         */
        void setChecked(T track) {
            if (mList != null) {
                for (T item : mList) {
                    if (item == track) {
                        setChecked(mList.indexOf(item));
                        return;
                    }
                }
            }
        }

        /**
         * All rows are rebound only when the index actually changes, so repeating the same
         * position costs nothing.
         */
        void setChecked(int position) {
            if (mCheckedPos != position) {
                mCheckedPos = position;
                notifyDataSetChanged();
            }
        }

        int getChecked() {
            return mCheckedPos;
        }

        private T getItem(int position) {
            return mList != null ? mList.get(position) : null;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mLayoutInflater.inflate(R.layout.m_selector_track_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.setData(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return mList != null ? mList.size() : 0;
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The highlighted row is drawn in the player's primary color and the others in the common
         * text color. The label text comes from the filter's getDisplayName.
         */
        void setData(int position) {
            if (mAdapter != null) {
                final T track = mAdapter.getItem(position);
                if (track != null) {
                    boolean checked = mAdapter.getChecked() == position;
                    TextView textView = (TextView) itemView;
                    textView.setTextColor(checked ? NLMediaPlayer.getColorPrimary(getContext()) : ContextCompat.getColor(getContext(), R.color.m_common_text_color));
                    textView.setText(mFilter.getDisplayName(track));
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // position is the one captured when the row was bound. A tap on the
                            // highlighted row is ignored. Otherwise the highlight moves here
                            // first, and then the listener is told, so the list updates even when
                            // no listener is set.
                            if (position != mAdapter.getChecked()) {
                                CommonSettingsTrackSelector.this.onTrackChanged(track);
                                CommonSettingsTrackSelector.this.onItemClicked(track);
                            }
                        }
                    });
                }
            }
        }
    }
}

/*
 * Shows a single-column list of audio tracks, subtitle tracks or quality levels under a title and
 * icon, hosted as a child of VideoControllerFragment. newLanguageInstance packs the list, the
 * preselected id, the title and the icon into the argument Bundle. onViewCreated binds the views,
 * then initComponent reads those arguments back, so the fragment needs to be built through the
 * factory. Clicking a row applies that item to the parent's video view and pops the parent's child
 * back stack to close the selector. Key handling closes the selector on back or escape and keeps
 * D-pad focus inside the list.
 */
package com.garlavo.media.tv.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v17.leanback.widget.VerticalGridView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.media.tv.data.VideoAttributeData;
import com.garlavo.media.tv.ui.adapter.CommonVerticalViewAdapter;

import java.util.ArrayList;

public class VideoAttributeFragment extends Fragment {
    /**
     * Bundle keys shared by newLanguageInstance and initComponent; a value is lost if its key is
     * renamed on one side only.
     */
    private static final String VIDEO_ATTRIBUTE_LIST = "com.garlavo.media.tv.fragment." +
            "VideoAttributeFragment.Attribute.List";
    private static final String VIDEO_ATTRIBUTE_DEFAULT_ID = "com.garlavo.media.tv.fragment." +
            "VideoAttributeFragment.Attribute.Default.Id";
    private static final String VIDEO_ATTRIBUTE_TITLE = "com.garlavo.media.tv.fragment." +
            "VideoAttributeFragment.Attribute.Title";
    private static final String VIDEO_ATTRIBUTE_ICON = "com.garlavo.media.tv.fragment." +
            "VideoAttributeFragment.Attribute.Icon";
    private VerticalGridView mSelectorVerticalGridView;
    private AppCompatTextView mSelectorTitle;
    private AppCompatImageView mSelectorIcon;
    private ArrayList<VideoAttributeData> mAttributeDataList;
    private String mDefaultAttributeId;
    private String mAttributeTitle;
    private int mAttributeIcon;
    private CommonVerticalViewAdapter mCommonVerticalViewAdapter;

    /**
     * Everything is stored in the fragment arguments rather than in fields, so the values survive
     * when the system recreates the fragment.
     */
    public static VideoAttributeFragment newLanguageInstance(String title, int iconDrawableId, String selectId, ArrayList<VideoAttributeData> videoAttributeDataArrayList) {
        VideoAttributeFragment videoAttributeFragment = new VideoAttributeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(VIDEO_ATTRIBUTE_LIST, videoAttributeDataArrayList);
        bundle.putString(VIDEO_ATTRIBUTE_DEFAULT_ID, selectId);
        bundle.putString(VIDEO_ATTRIBUTE_TITLE, title);
        bundle.putInt(VIDEO_ATTRIBUTE_ICON, iconDrawableId);
        videoAttributeFragment.setArguments(bundle);
        return videoAttributeFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_attribute, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views are looked up before initComponent because it fills them straight away.
        mSelectorVerticalGridView = (VerticalGridView) view.findViewById(R.id.selector_vertical_gridView);
        mSelectorTitle = (AppCompatTextView) view.findViewById(R.id.selector_title);
        mSelectorIcon = (AppCompatImageView) view.findViewById(R.id.selector_icon);
        initComponent();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // This override ignores transit and nextAnim and always picks the fixed enter or exit
        // animation.
        return enter ? AnimationUtils.loadAnimation(getContext(), R.anim.fragment_enter)
                : AnimationUtils.loadAnimation(getContext(), R.anim.fragment_out);
    }

    private void initComponent() {
        // Requires the arguments set by newLanguageInstance; without them getArguments() returns
        // null and this line throws.
        mAttributeDataList = (ArrayList<VideoAttributeData>) getArguments().getSerializable(VIDEO_ATTRIBUTE_LIST);

        mDefaultAttributeId = getArguments().getString(VIDEO_ATTRIBUTE_DEFAULT_ID);

        mAttributeTitle = getArguments().getString(VIDEO_ATTRIBUTE_TITLE);

        mAttributeIcon = getArguments().getInt(VIDEO_ATTRIBUTE_ICON);

        mSelectorIcon.setImageResource(mAttributeIcon);

        mSelectorTitle.setText(mAttributeTitle);

        // A single column plus a vertical LinearLayoutManager lays the rows out as a simple
        // top-to-bottom list.
        mSelectorVerticalGridView.setNumColumns(1);

        mSelectorVerticalGridView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // The adapter gets the list and the preselected id; its click and key listeners are
        // attached below.
        mCommonVerticalViewAdapter = new CommonVerticalViewAdapter(getContext(), mAttributeDataList, mDefaultAttributeId);

        mSelectorVerticalGridView.setAdapter(mCommonVerticalViewAdapter);

        mSelectorVerticalGridView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        mCommonVerticalViewAdapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on each row view carrying its list position as an Integer tag, which is
                // then used as the index into mAttributeDataList.
                int position = (Integer) v.getTag();
                // The choice is applied only when the parent is a VideoControllerFragment; under
                // any other parent type nothing is applied, but the selector still closes.
                if (getParentFragment() != null && getParentFragment() instanceof VideoControllerFragment) {
                    VideoControllerFragment videoControllerFragment = (VideoControllerFragment) getParentFragment();
                    VideoAttributeData videoAttributeData = mAttributeDataList.get(position);
                    // Checks the fields in the same audio, text, quality order as getId. Because
                    // each constructor sets a single field, one branch runs for an item built with
                    // a non-null value.
                    if (videoAttributeData.getAudioTrack() != null) {
                        videoControllerFragment.getTelevisionCommonVideoView().setAudioTrack(videoAttributeData.getAudioTrack());
                    } else if (videoAttributeData.getTextTrack() != null) {
                        videoControllerFragment.getTelevisionCommonVideoView().setTextTrack(videoAttributeData.getTextTrack());
                    } else if (videoAttributeData.getQualityLevel() != null) {
                        videoControllerFragment.getTelevisionCommonVideoView().setQuality(videoAttributeData.getQualityLevel());
                    }
                }
                // Pops the parent's child back stack synchronously, so this selector is removed
                // before onClick returns.
                getParentFragment().getChildFragmentManager().popBackStackImmediate();
            }
        });
        mCommonVerticalViewAdapter.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true consumes the key, so the default focus handling is skipped.
                boolean interceptor = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ESCAPE:
                    case KeyEvent.KEYCODE_BACK:
                        // Back and escape close the selector here instead of reaching the parent
                        // or the activity.
                        interceptor = true;
                        getParentFragment().getChildFragmentManager().popBackStackImmediate();
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        // Left and right are always consumed, so focus cannot leave the one-column
                        // list sideways.
                        interceptor = true;
                        break;
                    // Up and down are consumed only when the adapter's isFirstItem or isLastView
                    // reports true for the focused row; otherwise they return false and normal
                    // focus movement runs.
                    case KeyEvent.KEYCODE_DPAD_UP:
                        interceptor = mCommonVerticalViewAdapter.isFirstItem(v);
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        interceptor = mCommonVerticalViewAdapter.isLastView(v);
                        break;
                }
                // Any other key returns false, so the row's default key handling still runs.
                return interceptor;
            }
        });
    }
}

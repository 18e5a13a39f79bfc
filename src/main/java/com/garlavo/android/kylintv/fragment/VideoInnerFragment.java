/*
 * Embeds the channel player and keeps it in step with the shared TVChannelsHolder taken from
 * GlobalData. onViewCreated grabs the controls' primary action adapter, builds the row adapter,
 * registers the media listener and calls playVideo. playVideo shows a to-live action only when
 * settings report non-live playback, then opens the media with the current program's name and
 * description. The listener forwards prepare and release to the holder and, on completion,
 * advances the holder's program and list highlight. Clicking the to-live action restarts the
 * holder's video task on the channel of the current rank.
 */
package com.garlavo.android.kylintv.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v17.leanback.widget.Action;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.ClassPresenterSelector;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.PlaybackControlsRow;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.view.View;

import com.garlavo.android.kylintv.activity.components.GlobalData;
import com.garlavo.android.kylintv.bean.Channel;
import com.garlavo.android.kylintv.bean.ChannelProgram;
import com.garlavo.android.kylintv.holder.tabbed.channel.TVChannelsHolder;
import com.garlavo.android.kylintv.util.SettingsUtil;
import com.garlavo.android.kylintv.util.ToLiveAction;
import com.garlavo.android.kylintv.widget.MediaEventListenerImpl;
import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.media.core.MediaEventListener;
import com.garlavo.media.core.MediaRequest;
import com.garlavo.media.tv.callback.OnControlActionClickListener;
import com.garlavo.media.tv.fragment.VideoControllerFragment;

public class VideoInnerFragment extends VideoControllerFragment implements OnControlActionClickListener {
    private ArrayObjectAdapter arrayObjectAdapter;
    private boolean displayController;
    private String logUrl;
    private ToLiveAction mToLiveAction;
    private String videoUrl;
    private String VideoIds;
    private TVChannelsHolder tvChannelsHolder;

    /**
     * Every callback dereferences tvChannelsHolder, which onViewCreated sets from GlobalData
     * before registering this listener.
     */
    public MediaEventListener mMediaEventListener = new MediaEventListenerImpl() {
        public void onPrepared() {
            tvChannelsHolder.onPlayPrepared();
        }

        public void onError(String message) {
        }

        public void onBufferingCompleted(long bufferTime) {
        }

        // Moves to the program after the current one of the day shown. It only switches when that
        // program is playable and a current program is set; the day's last program has none.
        public void onCompletion() {
            if (tvChannelsHolder.programs == null) {
                return;
            }

            // indexOf gives -1 when mCurrProgram is null or not in the list, so index 0 is tried
            // next. With 5 programs and the current one at 2, program 3 is next; with the current
            // one at 4, index 5 is not below 5 and nothing changes.
            int indexlist = tvChannelsHolder.programs.indexOf(tvChannelsHolder.mCurrProgram);

            ChannelProgram pro = indexlist + 1 < tvChannelsHolder.programs.size() ? tvChannelsHolder.programs.get(indexlist + 1) : null;


            if (pro != null && pro.isPlay()) {
                if (tvChannelsHolder.mCurrProgram != null) {
                    tvChannelsHolder.mCurrProgram = pro;
                    // An id that splits on | into exactly three parts updates pid and eid from the
                    // first two, so "p1|e2|x" gives p1 and e2. Any other count keeps the previous
                    // pid and eid, but the new program is still opened.
                    String[] currProInfo = pro.getId().split("\\|");
                    if (currProInfo.length == 3) {
                        tvChannelsHolder.mCurrPid = currProInfo[0];
                        tvChannelsHolder.mCurrEid = currProInfo[1];
                    }
                    tvChannelsHolder.mDefaultVideoTask.tryOpenProgram();
                }

                if (indexlist != -1) {
                    // Child views are addressed by the same positions as programs, so the finished
                    // row returns to the plain background and the next row gets the selected one.
                    // With a -1 index no row is restyled, but the first child still becomes
                    // mLastPlayedView.
                    tvChannelsHolder.mProgramsList.getChildAt(indexlist).setBackgroundResource(R.drawable.channel_program_bg);
                    tvChannelsHolder.mProgramsList.getChildAt(indexlist + 1)
                            .setBackgroundResource(
                                    R.drawable.channel_program_bg_sel);
                }

                tvChannelsHolder.mLastPlayedView = tvChannelsHolder.mProgramsList.getChildAt(indexlist + 1);
            }
        }

        public void onReleaseMedia() {
            tvChannelsHolder.onPlayReleased();
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static VideoInnerFragment newInstance(String videourl, String VideoIds,
                                            TVChannelsHolder tvChannelsHolder) {
        VideoInnerFragment f = new VideoInnerFragment();
        Bundle extra = new Bundle();
        extra.putString("VIDEO_URL", videourl);
        extra.putString("VIDEO_IDS", VideoIds);
        f.setArguments(extra);
        return f;
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // playVideo adds or removes the to-live action on the field set here, and the field stays
        // null unless this adapter is an ArrayObjectAdapter.
        ObjectAdapter objA = getPlaybackControlsRow().getPrimaryActionsAdapter();
        mToLiveAction = new ToLiveAction(getContext());
        if (objA instanceof ArrayObjectAdapter) {
            arrayObjectAdapter = (ArrayObjectAdapter) objA;
        }

        setupRowAdapter();
        this.videoUrl = getArguments().getString("VIDEO_URL");
        this.VideoIds = getArguments().getString("VIDEO_IDS");
        // Set before the listener is registered and before playVideo runs, since both dereference
        // the holder. playVideo also reads GlobalData again on each call.
        this.tvChannelsHolder = GlobalData.tvChannelsHolder;
        getTelevisionCommonVideoView().addMediaEventListener(this.mMediaEventListener);
        playVideo(this.videoUrl);
    }

    public void playVideo(String videourl) {
        boolean isLive = SettingsUtil.getIslive(getContext());
        tvChannelsHolder = GlobalData.tvChannelsHolder;
        if (!isLive) {
            // The indexOf check keeps a single to-live action when playVideo runs repeatedly in
            // non-live mode.
            if (arrayObjectAdapter.indexOf(mToLiveAction) == -1) {
                arrayObjectAdapter.add(mToLiveAction);
            }
        } else {
            arrayObjectAdapter.remove(mToLiveAction);
        }
        // Registering this fragment as the control action listener routes the to-live action to
        // onActionClicked.
        setOnControlActionClickListener(VideoInnerFragment.this);
        MediaRequest mediaRequest = new MediaRequest(videourl);
        // Titles come from the holder's current program; with none selected, an empty name and
        // description are passed.
        if (tvChannelsHolder.mCurrProgram != null) {
            openMedia(mediaRequest, tvChannelsHolder.mCurrProgram.getName(), tvChannelsHolder.mCurrProgram.getDescription());
        } else {
            openMedia(mediaRequest, "", "");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void setupRowAdapter() {
        ClassPresenterSelector ps = new ClassPresenterSelector();
        ps.addClassPresenter(PlaybackControlsRow.class, getPlaybackRowPresenter());
        ListRowPresenter rowPresenter = new ListRowPresenter();
        ps.addClassPresenter(ListRow.class, rowPresenter);
        ArrayObjectAdapter arrayObjectAdapter = new ArrayObjectAdapter(ps);
        HeaderItem gridHeader = new HeaderItem(0, "Related Videos");
        arrayObjectAdapter.add(getPlaybackControlsRow());
        setAdapter(arrayObjectAdapter);
        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                    RowPresenter.ViewHolder rowViewHolder, Row row) {
            }
        });
    }

    /**
     * After the base class handles preparation, the controller mode depends on whether the video
     * view is full screen: 0 when it is, 4 otherwise.
     */
    public void onPrepared() {
        super.onPrepared();
        if (getTelevisionCommonVideoView().isFullScreen()) {
            setController(0);
        } else {
            setController(4);
        }
    }

    public boolean supportMinScreen() {
        return true;
    }

    public boolean supportCC() {
        return false;
    }

    public boolean supportSubtitle() {
        return false;
    }

    public void onError(CharSequence errorMessage) {
        getProgressBarManager().hide();
        setController(4);
        showErrorText("");
    }

    /**
     * displayController tracks whether the controls are showing. It becomes true after fade-in and
     * false after fade-out, when focus also returns to the video view.
     */
    public void onFadeInComplete() {
        this.displayController = true;
    }

    public void onFadeOutComplete() {
        getTelevisionCommonVideoView().requestFocus();
        this.displayController = false;
    }

    public boolean onActionClicked(Action action) {
        if (mToLiveAction != null && mToLiveAction.getId() == action.getId()) {

            // Each channel in the adapter whose rank equals the holder's current rank resets the
            // video task to that channel, clears the current program and runs the task.
            int number = tvChannelsHolder.getCurrRank();

            int c = tvChannelsHolder.mChannelListAdapter.getCount();

            for (int i = 0; i < c; i++) {
                Channel channel = tvChannelsHolder.mChannelListAdapter.data[i];
                if (channel.getRank() == number) {
                    tvChannelsHolder.mDefaultVideoTask.reset(channel);
                    tvChannelsHolder.mCurrProgram = null;
                    tvChannelsHolder.mDefaultVideoTask.execute();
                }
            }


            tvChannelsHolder.mDefaultVideoTask.execute();
            // The last highlighted program row is restored to the plain background, and the
            // reference to it is cleared.
            if (tvChannelsHolder.mLastPlayedView != null) {
                tvChannelsHolder.mLastPlayedView.setBackgroundResource(R.drawable.channel_program_bg);

            }
            tvChannelsHolder.mLastPlayedView = null;


        }
        // Returns false in every case, including after the to-live action has been handled.
        return false;
    }
}

/*
 * Plays one video URL in a leanback playback screen and reports viewing to Analytics. newInstance
 * packs the URL, id string, pId, eId and title into the fragment's arguments. onViewCreated reads
 * them back, registers the media listener and starts playback. The listener records the start time
 * when media is prepared and reports the watched seconds when media is released. On completion it
 * derives the next episode from the id string and hands it to DetailsActivity.checkProgram.
 */
package com.garlavo.android.kylintv.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.ClassPresenterSelector;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.PlaybackControlsRow;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.view.View;

import com.garlavo.android.kylintv.activity.components.DetailsActivity;
import com.garlavo.android.kylintv.bean.CustomData;
import com.garlavo.android.kylintv.util.Analytics;
import com.garlavo.android.kylintv.widget.MediaEventListenerImpl;
import com.garlavo.media.core.MediaEventListener;
import com.garlavo.media.core.MediaRequest;
import com.garlavo.media.tv.fragment.VideoControllerFragment;

public class VideoFragment extends VideoControllerFragment {
    private CustomData.Account account;
    private String eId;
    private String logUrl;
    private String pId;
    private String title;
    private String videoUrl;
    private long vodEndTime;
    private long vodStartTime;
    private String VideoIds;
    /**
     * onViewCreated registers this listener only after the argument fields are filled, so
     * callbacks see the title, ids and id string already set.
     */
    private final MediaEventListener mMediaEventListener = new MediaEventListenerImpl() {
        public void onPrepared() {
            VideoFragment.this.vodStartTime = System.currentTimeMillis();
            Analytics.startPlayVideo(VideoFragment.this.account, VideoFragment.this.title, VideoFragment.this.pId,
                    VideoFragment.this.eId);
        }

        public void onError(String message) {
        }

        public void onBufferingCompleted(long bufferTime) {
        }

        public void onCompletion() {
            // Expects two leading characters, then program text, an underscore and an integer
            // episode: "ab123_4" gives Pid "123" and Eid "5". Without an underscore, indexOf
            // returns -1 and substring throws; a non-integer episode throws NumberFormatException.
            String subsstring = VideoIds.substring(2);
            int index = subsstring.indexOf("_");
            String Pid = subsstring.substring(0, index);
            int i = Integer.parseInt(subsstring.substring(index + 1)) + 1;
            String Eid = String.valueOf(i);
            // The next program comes from the id string, not from the pId and eId arguments.
            DetailsActivity.checkProgram(Pid, Eid,true);
        }

        public void onReleaseMedia() {
            long second;
            VideoFragment.this.vodEndTime = System.currentTimeMillis();
            // Counts whole seconds between prepare and release; for example, a start of 10000 ms
            // and an end of 75500 ms give 65. A negative result, as after a clock change, is
            // clamped to 0.
            second = (VideoFragment.this.vodEndTime - VideoFragment.this.vodStartTime) / 1000;
            if (second < 0) {
                second = 0;
            }
            Analytics.endPlayVideo(VideoFragment.this.account, VideoFragment.this.title, VideoFragment.this.pId,
                    VideoFragment.this.eId, "", String.valueOf(second));
        }
    };

    public void setAccount(CustomData.Account account) {
        this.account = account;
    }

    public static VideoFragment newInstance(String videourl, String VideoIds, String pId, String eId,
            String title) {
        VideoFragment f = new VideoFragment();
        // Arguments travel in a Bundle so they are kept when the fragment is recreated, and
        // onViewCreated reads them back under the same keys.
        Bundle extra = new Bundle();
        extra.putString("VIDEO_URL", videourl);
        extra.putString("VIDEO_IDS", VideoIds);
        extra.putString("pId", pId);
        extra.putString("eId", eId);
        extra.putString("title", title);
        f.setArguments(extra);
        return f;
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupRowAdapter();
        this.videoUrl = getArguments().getString("VIDEO_URL");
        this.VideoIds = getArguments().getString("VIDEO_IDS");
        this.pId = getArguments().getString("pId");
        this.eId = getArguments().getString("eId");
        this.title = getArguments().getString("title");
        getTelevisionCommonVideoView().addMediaEventListener(this.mMediaEventListener);
        playVideo(this.videoUrl);
    }

    public void playVideo(String videourl) {
        MediaRequest mediaRequest = new MediaRequest(videourl);
        openMedia(mediaRequest, "", "");
    }

    /**
     * Builds an adapter whose only row is the playback controls row. The ListRow presenter is
     * registered, but no list row is added.
     */
    private void setupRowAdapter() {
        ClassPresenterSelector ps = new ClassPresenterSelector();
        ps.addClassPresenter(PlaybackControlsRow.class, getPlaybackRowPresenter());
        ListRowPresenter rowPresenter = new ListRowPresenter();
        ps.addClassPresenter(ListRow.class, rowPresenter);
        ArrayObjectAdapter arrayObjectAdapter = new ArrayObjectAdapter(ps);
        HeaderItem gridHeader = new HeaderItem(0, "Related Videos");
        arrayObjectAdapter.add(getPlaybackControlsRow());
        setAdapter(arrayObjectAdapter);
        // Item clicks get an empty handler, so selecting an item has no effect here.
        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                    RowPresenter.ViewHolder rowViewHolder, Row row) {
            }
        });
    }

    public boolean supportCC() {
        return false;
    }

    public boolean supportSubtitle() {
        return false;
    }

    /**
     * On a playback error the progress bar is hidden, the controller switches to mode 4 and an
     * empty error text is shown, so the text of errorMessage is not displayed.
     */
    public void onError(CharSequence errorMessage) {
        getProgressBarManager().hide();
        setController(4);
        showErrorText("");
    }
}

package com.garlavo.android.kylintv.widget;

import static com.garlavo.android.kylintv.activity.components.VideoPagesTest.hostMedia;
import static com.garlavo.android.kylintv.activity.components.VideoPagesTest.startVideoPage;
import static com.garlavo.android.kylintv.activity.components.VideoPagesTest.surface;
import static com.garlavo.android.kylintv.activity.components.VideoPagesTest.videoView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garlavo.android.kylintv.activity.components.VideoActivity;
import com.garlavo.android.kylintv.activity.components.VideoPagesTest;
import com.garlavo.android.kylintv.database.PlayStateDatabaseHelper;
import com.garlavo.android.kylintv.util.VideoUtil;
import com.garlavo.android.tools.AppRun;
import com.garlavo.android.tools.StandInServerRule;
import com.garlavo.media.core.widget.VideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KylinTvVideoControllerTest {

    @Rule
    public final StandInServerRule standIn = new StandInServerRule();

    /** Leaving the page releases the player and stores the position; coming back seeks to it. */
    @Test
    public void storesThePositionOnReleaseAndSeeksBackOnTheNextOpen() {
        Activity page = startVideoPage(VideoActivity.class, hostMedia(standIn.server));
        VideoView videoView = videoView(page);
        assertTrue(AppRun.runUntil(() -> videoView.getCurrentPosition() >= 3000, 10000));
        String id = ((VideoUtil.KylinTvMediaInformation) videoView.getMediaInformation()).id;
        int position = videoView.getCurrentPosition();

        surface(videoView, false);
        assertEquals(position, new PlayStateDatabaseHelper(page).query(id));

        surface(videoView, true);
        assertTrue(AppRun.runUntil(videoView::isPlaying, 10000));
        assertTrue(videoView.getCurrentPosition() >= position);
        videoView.release();
    }
}

/*
 * Tests the video page's controller. Each test opens VideoActivity with media hosted on the
 * server, using the VideoPagesTest helpers. One test removes and restores the surface: the play
 * position is stored under the media's id in PlayStateDatabaseHelper and sought back on reopening.
 * The other finds the enclosing KylinTvVideoController, switches it to full screen and checks that
 * one D-pad right press advances the seek bar by a hundredth of its maximum. Both release the
 * VideoView at the end, so the player is stopped before the rule waits and stops the server.
 */
package com.garlavo.android.kylintv.widget;

import static com.garlavo.android.kylintv.activity.components.VideoPagesTest.hostMedia;
import static com.garlavo.android.kylintv.activity.components.VideoPagesTest.startVideoPage;
import static com.garlavo.android.kylintv.activity.components.VideoPagesTest.surface;
import static com.garlavo.android.kylintv.activity.components.VideoPagesTest.videoView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.garlavo.android.kylintv.activity.components.VideoActivity;
import com.garlavo.android.kylintv.activity.components.VideoPagesTest;
import com.garlavo.android.kylintv.database.PlayStateDatabaseHelper;
import com.garlavo.android.kylintv.util.VideoUtil;
import com.garlavo.android.tablet.kylintv.R;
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
        // Waiting until at least 3 s have played gives a non-zero position to store.
        assertTrue(AppRun.runUntil(() -> videoView.getCurrentPosition() >= 3000, 10000));
        // The media id is the key under which the position is stored and looked up.
        String id = ((VideoUtil.KylinTvMediaInformation) videoView.getMediaInformation()).id;
        int position = videoView.getCurrentPosition();

        surface(videoView, false);
        // The lookup comes right after the surface is removed, so the store must already have
        // happened by then.
        assertEquals(position, new PlayStateDatabaseHelper(page).query(id));

        surface(videoView, true);
        assertTrue(AppRun.runUntil(videoView::isPlaying, 10000));
        // At least the stored position: playback resumes from it and may already have moved on.
        assertTrue(videoView.getCurrentPosition() >= position);
        videoView.release();
    }

    /** In full screen, one press of the right key moves the seek bar by one step, 1% of its range. */
    @Test
    public void oneKeyPressSeeksOneStep() {
        Activity page = startVideoPage(VideoActivity.class, hostMedia(standIn.server));
        VideoView videoView = videoView(page);
        assertTrue(AppRun.runUntil(videoView::isPlaying, 10000));
        SeekBar seekBar = (SeekBar) page.findViewById(R.id.seek_bar);
        View controller = seekBar;
        // Walks up the parents from the seek bar to the controller, so no id for the controller
        // itself is needed.
        while (!(controller instanceof KylinTvVideoController)) {
            controller = (View) controller.getParent();
        }
        ((KylinTvVideoController) controller).setFullScreen(true);
        int progress = seekBar.getProgress();

        controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Example: with a maximum of 1000 the step is 10. With integer division, a maximum below
        // 100 would give a step of 0.
        assertEquals(progress + seekBar.getMax() / 100, seekBar.getProgress());
        videoView.release();
    }
}

/*
 * Builds a bare Activity holding an NLVideoView, adds a CommonVideoController with a ToggleButton
 * under the play/pause id, and plays the trailer playlist. It then checks that clicking the button
 * stops and restarts the playback clock. waitFor comes from NLVideoViewTest. Position checks
 * advance the main looper by exact amounts, so the play position tracks looper time.
 */
package com.garlavo.media.controller.impl;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ToggleButton;

import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.media.core.MediaRequest;
import com.garlavo.media.core.NLVideoView;
import com.garlavo.android.tools.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static com.garlavo.media.core.NLVideoViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonVideoControllerTest {

    @Rule
    public final StandInServerRule standIn = new StandInServerRule();

    /** The play/pause control, bound by controller_configuration.json, pauses and resumes. */
    @Test
    public void playPauseControlPausesAndResumes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NLVideoView videoView = new NLVideoView(activity);
        activity.setContentView(videoView);
        CommonVideoController controller = new CommonVideoController(activity, Robolectric.buildAttributeSet().build());
        ToggleButton playPause = new ToggleButton(activity);
        // The button gets the play/pause id before it is added to the controller, and the
        // controller is added to the video view only afterwards.
        playPause.setId(R.id.m_play_pause);
        controller.addView(playPause);
        videoView.addView(controller);

        videoView.openMedia(new MediaRequest(standIn.server.baseUrl() + "/hls/vod/trailer.m3u8"));
        waitFor(videoView::isPlaying);
        assertEquals(View.VISIBLE, playPause.getVisibility());
        // While playing, the button is visible and checked.
        assertTrue(playPause.isChecked());

        playPause.performClick();
        assertFalse(videoView.isPlaying());
        assertFalse(playPause.isChecked());
        long paused = videoView.getCurrentPosition();
        // One second of looper time passes while paused; an unchanged position shows the playback
        // clock stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(paused, videoView.getCurrentPosition());

        playPause.performClick();
        assertTrue(videoView.isPlaying());
        assertTrue(playPause.isChecked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After resuming, one second of looper time moves the position by exactly 1000 ms.
        assertEquals(paused + 1000, videoView.getCurrentPosition());
    }
}

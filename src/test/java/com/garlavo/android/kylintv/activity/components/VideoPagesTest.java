/*
 * Drives the app's video pages under Robolectric. startVideoPage launches the app, lets its first
 * page build the video intent through VideoUtil, then points that intent at the page under test.
 * hostMedia registers a URL with Robolectric's ShadowMediaPlayer so the host player can play it.
 * surface fires by hand the SurfaceHolder callbacks that a window would fire. The tests check that
 * VideoActivity plays and advances through the host player, and that PlayerActivity plays an HLS
 * URL from the server and toggles with its play/pause button.
 */
package com.garlavo.android.kylintv.activity.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.garlavo.android.framework.activity.BaseActivity;
import com.garlavo.android.kylintv.util.VideoUtil;
import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.android.tools.AppRun;
import com.garlavo.android.tools.StandInServerRule;
import com.garlavo.media.core.NLVideoView;
import com.garlavo.media.core.widget.VideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

import stubs.server.StandInServer;

/**
 * The video pages of other versions (VideoActivity, PlayerActivity), started with the extras that
 * VideoUtil gives the app's video page.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPagesTest {

    /**
     * Supplies standIn.server, whose baseUrl the tests build their media URLs from.
     */
    @Rule
    public final StandInServerRule standIn = new StandInServerRule();

    /**
     * Starts the app, has its first page open the video page through VideoUtil, and starts that
     * intent in the given page.
     */
    public static Activity startVideoPage(Class<? extends Activity> page, String url) {
        AppRun.launch();
        // follow waits, with a limit of 10000, for the launch to reach a page. That page must be
        // an ActivityGroup, because its current child is the BaseActivity that opens the video.
        ActivityGroup main = (ActivityGroup) AppRun.follow(10000);
        // The alias, pid and eid extras go with the id built from "7_2", which carries the same
        // pid and eid.
        HashMap<String, String> info = new HashMap<>();
        info.put("alias", "star");
        info.put("pid", "7");
        info.put("eid", "2");
        VideoUtil.openVideo((BaseActivity) main.getCurrentActivity(), url, VideoUtil.getId("7_2", false), "Star", 1, info);
        // Robolectric records the start that openVideo asks for instead of running it, so the
        // intent is taken from the application's shadow.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Only the target class changes, so the extras VideoUtil put in the intent reach the
        // chosen page unchanged.
        return AppRun.start(intent.setClassName(RuntimeEnvironment.getApplication(), page.getName()));
    }

    /**
     * A URL of the stand-in server, made known to the host's MediaPlayer (Robolectric's), which
     * plays it for 60 s (the server's playlist lasts 20 s).
     */
    public static String hostMedia(StandInServer server) {
        String url = server.baseUrl() + "/hls/vod/trailer.m3u8";
        // MediaInfo(60000, 100) gives ShadowMediaPlayer a 60000 ms duration and a 100 ms
        // preparation delay for this data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 100));
        return url;
    }

    /**
     * VideoActivity's video view, once the window has made its surface. A test releases it at its
     * end, as the page's onDestroy does, which ends the QoS reports' timer.
     */
    public static VideoView videoView(Activity videoActivity) {
        // The VideoView is taken as the first child of the content frame, so VideoActivity must
        // place it at the root of its content.
        VideoView videoView = (VideoView) ((ViewGroup) videoActivity.findViewById(android.R.id.content)).getChildAt(0);
        surface(videoView, true);
        return videoView;
    }

    /**
     * Makes or destroys the video view's surface, as the window does when the page shows, or when
     * the app leaves the screen.
     */
    public static void surface(VideoView videoView, boolean created) {
        // The SurfaceView is taken as the VideoView's first child. Each callback on its fake
        // holder is called with the view's own holder.
        SurfaceView surface = (SurfaceView) videoView.getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            if (created) {
                callback.surfaceCreated(surface.getHolder());
            } else {
                callback.surfaceDestroyed(surface.getHolder());
            }
        }
    }

    @Test
    public void videoActivityPlaysTheUrlThroughTheHostMediaPlayer() {
        VideoView videoView = videoView(startVideoPage(VideoActivity.class, hostMedia(standIn.server)));
        // Fails if isPlaying never becomes true within 10000.
        assertTrue(AppRun.runUntil(videoView::isPlaying, 10000));
        // 60000 is the duration registered by hostMedia, not the length of the playlist.
        assertEquals(60000, videoView.getDuration());
        int position = videoView.getCurrentPosition();
        // A condition that never holds makes runUntil just run the app for 500, which lets the
        // player's position move on.
        AppRun.runUntil(() -> false, 500);
        assertTrue(videoView.getCurrentPosition() > position);
        videoView.release();
    }

    @Test
    public void playerActivityPlaysAStandInHlsUrl() {
        // This URL does not go through hostMedia, so the expected duration is the playlist's
        // 20000.
        Activity page = startVideoPage(PlayerActivity.class, standIn.server.baseUrl() + "/hls/vod/trailer.m3u8");
        NLVideoView videoView = (NLVideoView) page.findViewById(R.id.d_video_view);
        assertTrue(AppRun.runUntil(videoView::isPlaying, 10000));
        assertEquals(20000, videoView.getDuration());

        // Each click must flip isPlaying at once, because nothing runs the app between the click
        // and the check.
        page.findViewById(R.id.m_play_pause).performClick();
        assertFalse(videoView.isPlaying());
        page.findViewById(R.id.m_play_pause).performClick();
        assertTrue(videoView.isPlaying());
    }
}

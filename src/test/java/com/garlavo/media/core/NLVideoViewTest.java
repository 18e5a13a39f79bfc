/*
 * Drives NLVideoView through a VOD playlist, a live playlist, a 404 and an unsupported DRM
 * request, served over HTTP by StandInServerRule's server. Player callbacks are recorded as short
 * strings in the order they arrive, and the tests assert on that sequence. Because loading runs on
 * the player's own thread, waitFor pumps the main looper until a condition holds, and idleFor
 * advances the simulated clock for playback.
 */
package com.garlavo.media.core;

import android.app.Activity;
import android.os.Looper;

import com.garlavo.android.tools.StandInServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** NLVideoView plays HLS from the stand-in server through NeuPlayer2 on the ExoPlayer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NLVideoViewTest {

    @Rule
    public final StandInServerRule standIn = new StandInServerRule();

    /**
     * Filled from the main looper only, so the tests read it between looper runs.
     */
    private final List<String> events = new ArrayList<>();
    private NLVideoView videoView;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        videoView = new NLVideoView(activity);
        activity.setContentView(videoView);
        // Only these five callbacks are recorded, so any other event leaves the list unchanged.
        videoView.addMediaEventListener(new MediaEventListener.SimpleMediaEventListener() {
            @Override public void onPrepared() {
                events.add("prepared");
            }

            @Override public void onResume() {
                events.add("playing");
            }

            @Override public void onSeekCompleted() {
                events.add("seeked");
            }

            @Override public void onCompletion() {
                events.add("completed");
            }

            @Override public void onError(String errorMessage) {
                events.add("error " + errorMessage);
            }
        });
    }

    /** Runs the main looper until the condition holds, while the player loads on its own thread. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten seconds of wall-clock time, not looper time, before the test fails.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Delivers callbacks the player thread has posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void vodPlaylistPlaysAndSeeks() throws Exception {
        videoView.openMedia(new MediaRequest(standIn.server.baseUrl() + "/hls/vod/trailer.m3u8"));
        waitFor(() -> videoView.isPlaying());
        // Exactly these two events, in this order, with no error before playing.
        assertEquals(List.of("prepared", "playing"), events);
        assertEquals(20000, videoView.getDuration());
        assertFalse(videoView.isLive());

        long start = videoView.getCurrentPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The position must follow the simulated clock exactly, 1 s of idling giving 1000 ms.
        assertEquals(start + 1000, videoView.getCurrentPosition());

        videoView.seek(12000);
        waitFor(() -> events.contains("seeked"));
        assertTrue(videoView.isPlaying());
        assertEquals(12000, videoView.getCurrentPosition());
        // The seek must fetch segment 6.ts from the server, not just move the position.
        assertTrue(standIn.server.log().contains("GET /hls/seg/vod/trailer/6.ts"));

        // Clearing the list makes the last event checked come from this seek alone.
        events.clear();
        videoView.seek(19000);
        waitFor(() -> events.contains("seeked"));
        // Two seconds from 19000 passes the 20000 ms end, so playback completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(videoView.isCompleted());
        assertEquals("completed", events.get(events.size() - 1));
    }

    @Test
    public void livePlaylistStartsNearTheLiveEdge() throws Exception {
        videoView.openMedia(new MediaRequest(standIn.server.baseUrl() + "/hls/live/news.m3u8"));
        waitFor(() -> videoView.isPlaying());
        assertTrue(videoView.isLive());
        // a window of five 2 s segments, entered three segments before its end
        assertEquals(10000, videoView.getDuration());
        // A window of 5 × 2000 = 10000 ms, entered 3 × 2000 ms before its end, gives 10000 − 6000
        // = 4000.
        assertEquals(4000, videoView.getCurrentPosition());
    }

    @Test
    public void missingPlaylistReachesOnError() throws Exception {
        videoView.openMedia(new MediaRequest(standIn.server.baseUrl() + "/hls/vod/missing/trailer.m3u8"));
        waitFor(() -> !events.isEmpty());
        // The error text carries the HTTP status as "httpCode":"404".
        assertTrue(events.get(0), events.get(0).startsWith("error ") && events.get(0).contains("\"httpCode\":\"404\""));
        assertFalse(videoView.isInPlaybackState());
    }

    /** A DRM stream on a device without its scheme (as the stand-in's) reports why it can't play. */
    @Test
    public void unsupportedDrmReachesOnErrorWithItsReason() throws Exception {
        MediaRequest request = new MediaRequest(standIn.server.baseUrl() + "/hls/vod/trailer.m3u8");
        // Setting a license URL makes the request protected, so the failure comes from the DRM
        // setup and not from the playlist.
        request.setDRMLicense(standIn.server.baseUrl() + "/drm/license", "token");
        videoView.openMedia(request);
        waitFor(() -> !events.isEmpty());
        assertTrue(events.get(0), events.get(0).contains("The DRM scheme is not supported on this device"));
    }
}

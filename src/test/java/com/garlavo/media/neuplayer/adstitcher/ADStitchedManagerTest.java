package com.garlavo.media.neuplayer.adstitcher;

import android.net.Uri;
import android.os.Looper;

import com.garlavo.media.neuplayer.NeuPlayer2;
import com.garlavo.android.tools.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.garlavo.media.core.NLVideoViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ADStitchedManagerTest {

    /**
     * Both tests compare against the whole list, so a missing, repeated or out-of-order beacon
     * fails them.
     */
    private static final List<String> EVENTS = Arrays.asList("impression", "start", "firstquartile", "midpoint", "thirdquartile", "complete");

    @Rule
    public final StandInServerRule standIn = new StandInServerRule();

    /**
     * The ad playlist's #EXT-X-CST tags and the plist cues in its segments' ID3 tags, as NeuPlayer2
     * plays them, send the ad's beacons in order.
     */
    @Test
    public void adCuesSendTheirBeacons() throws Exception {
        assertEquals(EVENTS, beaconsOf("spot", "spot-1"));
    }

    /** A 4 s ad in 2 s segments has cues at its midpoint and stop only: the skipped quartiles still go out, in order. */
    @Test
    public void aCueSendsTheStepsItSkipped() throws Exception {
        assertEquals(EVENTS, beaconsOf("short-spot", "short-spot"));
    }

    private List<String> beaconsOf(String playlist, String adId) throws Exception {
        NeuPlayer2 player = new NeuPlayer2(RuntimeEnvironment.getApplication());
        player.init();
        player.setDataSource(player.buildMediaSource(Uri.parse(standIn.server.baseUrl() + "/hls/ad/" + playlist + ".m3u8"), null));
        player.prepareAsync();

        // With playlist spot and ad spot-1, a logged request GET /beacon/spot/spot-1/start yields
        // start.
        String prefix = "GET /beacon/" + playlist + "/" + adId + "/";
        waitFor(() -> {
            // Each check first runs the main looper's tasks that fall due in the next 200 ms of
            // Robolectric's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return beacons(prefix).contains("complete");
        });
        player.release();
        return beacons(prefix);
    }

    private List<String> beacons(String prefix) {
        List<String> beacons = new ArrayList<>();
        for (String request : standIn.server.log()) {
            if (request.startsWith(prefix)) {
                beacons.add(request.substring(prefix.length()));
            }
        }
        return beacons;
    }
}

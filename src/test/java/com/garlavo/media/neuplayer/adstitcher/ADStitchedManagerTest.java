package com.garlavo.media.neuplayer.adstitcher;

import android.net.Uri;
import android.os.Looper;

import com.garlavo.media.neuplayer.NeuPlayer2;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.StandInServer;

import static com.garlavo.media.core.NLVideoViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ADStitchedManagerTest {

    private static final String BEACON = "GET /beacon/spot/spot-1/";

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT, StandInServer.defaultData());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * The ad playlist's #EXT-X-CST tags and the plist cues in its segments' ID3 tags, as NeuPlayer2
     * plays them, send the ad's beacons in order.
     */
    @Test
    public void adCuesSendTheirBeacons() throws Exception {
        NeuPlayer2 player = new NeuPlayer2(RuntimeEnvironment.getApplication());
        player.init();
        player.setDataSource(player.buildMediaSource(Uri.parse(server.baseUrl() + "/hls/ad/spot.m3u8"), null));
        player.prepareAsync();

        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return beacons().size() == 6;
        });
        assertEquals(Arrays.asList("impression", "start", "firstquartile", "midpoint", "thirdquartile", "complete"),
                beacons());
        player.release();
    }

    private static List<String> beacons() {
        List<String> beacons = new ArrayList<>();
        for (String request : server.log()) {
            if (request.startsWith(BEACON)) {
                beacons.add(request.substring(BEACON.length()));
            }
        }
        return beacons;
    }
}

/*
 * Checks the QoS reports sent during a VideoActivity play. It plays a URL registered through
 * hostMedia, then reads the StandInServer request log for POST /qos lines. The first report must
 * carry site ID standin-qos, a HEARTBEAT event, the CDN host and the stream URL. Destroying and
 * recreating the surface must bring a second report with a different viewID.
 */
package com.garlavo.android.kylintv.holder.qos;

import static com.garlavo.android.kylintv.activity.components.VideoPagesTest.hostMedia;
import static com.garlavo.android.kylintv.activity.components.VideoPagesTest.startVideoPage;
import static com.garlavo.android.kylintv.activity.components.VideoPagesTest.surface;
import static com.garlavo.android.kylintv.activity.components.VideoPagesTest.videoView;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.garlavo.android.kylintv.activity.components.VideoActivity;
import com.garlavo.android.kylintv.activity.components.VideoPagesTest;
import com.garlavo.android.tools.AppRun;
import com.garlavo.android.tools.StandInServerRule;
import com.garlavo.media.core.widget.VideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class QosHolderTest {

    @Rule
    public final StandInServerRule standIn = new StandInServerRule();

    /**
     * Filters the whole log on every call, so the count grows as reports arrive and runUntil can
     * poll it.
     */
    private List<String> reports() {
        return standIn.server.log().stream().filter(line -> line.startsWith("POST /qos ")).collect(Collectors.toList());
    }

    /** A play reports to the auth config's qosServer, and again when the page comes back. */
    @Test
    public void reportsToTheQosServerOfTheAuthConfig() {
        String url = hostMedia(standIn.server);
        VideoView videoView = videoView(startVideoPage(VideoActivity.class, url));
        // The count must equal exactly 1, so this wait only succeeds if it sees the log before a
        // second report arrives.
        assertTrue(AppRun.runUntil(() -> reports().size() == 1, 10000));
        String report = reports().get(0);
        assertTrue(report, report.startsWith("POST /qos siteID=standin-qos&msgID=0&cdnName=127.0.0.1&eventType=HEARTBEAT&"));
        assertTrue(report, report.contains("&streamURL=" + url + "&streamType=1&"));

        // Destroying and then recreating the surface acts like the app leaving the screen and
        // coming back.
        surface(videoView, false);
        surface(videoView, true);
        assertTrue(AppRun.runUntil(() -> reports().size() == 2, 10000));
        assertNotEquals(viewId(report), viewId(reports().get(1)));
        videoView.release();
    }

    private static String viewId(String report) {
        // Keeps only the text between &viewID= and the next &. A report that has no such field, or
        // has it last with no & after it, comes back unchanged.
        return report.replaceAll(".*&viewID=([^&]*)&.*", "$1");
    }
}

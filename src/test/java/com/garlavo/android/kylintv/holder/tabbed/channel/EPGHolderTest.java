/*
 * Checks the EPG tab of the channel page: a grid of one day per channel on a half-hour time bar.
 * The 400 dp-high screen fits three channel rows, so the first guide request asks for three
 * channels and "more" fetches the rest. The default zone is set to ChannelsHolderTest.GUIDE_ZONE,
 * so programme cells line up with the guide's local hours. The old zone is restored after each
 * test.
 */
package com.garlavo.android.kylintv.holder.tabbed.channel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlavo.android.kylintv.widget.KylinTvEpgView;
import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.android.tools.AppRun;
import com.garlavo.android.tools.StandInServerRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The EPG tab of the channel page: a day of programmes per channel on a time bar, paged by "more". */
@RunWith(RobolectricTestRunner.class)
public class EPGHolderTest {

    @Rule
    public final StandInServerRule standIn = new StandInServerRule();

    private TimeZone deviceZone;

    @Before
    public void setUp() throws Exception {
        // a short screen: three channel rows fit in a page
        RuntimeEnvironment.setQualifiers("w1024dp-h400dp-land");
        // The default zone is JVM-wide, so it is kept here and restored in tearDown.
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(ChannelsHolderTest.GUIDE_ZONE));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    private static CharSequence timeBarLabel(ChannelScreen screen, int index) {
        // The label's text id comes from a different R class than the app's imported one.
        return ((TextView) screen.child(R.id.time_bar_list, index).findViewById(com.garlavo.android.R.id.text)).getText();
    }

    @Test
    public void theGridShowsADayPerChannelAndMoreLoadsTheNextChannels() {
        ChannelScreen screen = ChannelScreen.open(standIn.server, "alice-stored-token");
        // The tab at index 1 of the tabs container opens the EPG.
        screen.page.getTabsContainer().getChildAt(1).performClick();
        screen.awaitRequest("/channels/guide?cid=101,102,103&utz=America%2FNew_York");
        assertTrue(AppRun.runUntil(() -> screen.texts(R.id.channels_list, R.id.name).size() == 3, 10000));
        assertEquals(Arrays.asList("Star News", "Star Drama", "Star Movies"), screen.texts(R.id.channels_list, R.id.name));
        assertEquals(Arrays.asList("1", "2", "3"), screen.texts(R.id.channels_list, R.id.index));
        // Time bar labels step by 30 minutes from one cell to the next.
        assertEquals("0:30", timeBarLabel(screen, 1));
        assertEquals("1:00", timeBarLabel(screen, 2));

        // today's first row: the news channel's schedule, each cell as wide as its programme
        AppRun.runUntil(() -> false, 300);
        KylinTvEpgView day = (KylinTvEpgView) screen.child(R.id.egp_list, 0);
        // The pixel width of one minute. A cell's width is its programme's length in minutes times
        // this.
        int minute = RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(R.dimen.epg_minute_width);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < day.getChildCount(); i++) {
            View cell = day.getChildAt(i);
            // Only cells on the row's top line are collected, so their names come out in start
            // order.
            if (cell.getTop() == 0) {
                names.add(String.valueOf(((TextView) cell).getText()));
                if (i == 0) {
                    assertEquals(0, cell.getLeft());
                    // The first programme, 00:00 to 06:00, is 360 minutes long, so it is 360 *
                    // minute pixels wide, starting at the left edge.
                    assertEquals(6 * 60 * minute, cell.getWidth());
                }
            }
        }
        assertEquals(Arrays.asList("Night News", "Morning Report", "Midday News", "Evening News", "World Report"), names);

        View more = screen.page.findViewById(R.id.more_button);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        // "more" asks only for the two channels not yet loaded. Once every channel is shown, the
        // button is hidden.
        screen.awaitRequest("/channels/guide?cid=104,105&utz=America%2FNew_York");
        assertTrue(AppRun.runUntil(() -> ((ViewGroup) screen.page.findViewById(R.id.channels_list)).getChildCount() == 5, 10000));
        assertEquals("Star Sports", screen.texts(R.id.channels_list, R.id.name).get(4));
        assertEquals(View.GONE, more.getVisibility());
    }
}

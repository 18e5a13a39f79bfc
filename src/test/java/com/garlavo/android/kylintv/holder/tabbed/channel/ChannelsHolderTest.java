/*
 * Drives the channel page through ChannelScreen against a fresh StandInServer, and checks both
 * what the screen shows and which requests the app sends. Each test opens the screen with a stored
 * token, or with null for a signed-out viewer. Before each action whose requests it then awaits, a
 * test calls mark(). setUp fixes a landscape tablet configuration and moves the JVM's default zone
 * to GUIDE_ZONE; tearDown restores the zone, so guide days and hours match the schedules. gmt()
 * turns a guide-zone start time into the UTC stamp that time-shift paths and play statistics
 * carry.
 */
package com.garlavo.android.kylintv.holder.tabbed.channel;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlavo.android.kylintv.util.SettingsUtil;
import com.garlavo.android.kylintv.widget.KylinTvReceiver;
import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.android.tools.AppRun;
import com.garlavo.android.tools.StandInServerRule;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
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

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The channel tab of the tablet's main screen against the stand-in server: the channel list, live
 * play and its messages, the day guide, time-shift and the play statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelsHolderTest {

    /** The stand-in's schedules are in this zone (channels.xml); the device is put there too. */
    static final ZoneId GUIDE_ZONE = ZoneId.of("America/New_York");
    /**
     * The first channel's five programme names in start order. They are expected both in today's
     * list and on the first calendar day.
     */
    private static final List<String> NEWS_SHOWS =
            Arrays.asList("Night News", "Morning Report", "Midday News", "Evening News", "World Report");

    /**
     * A new server is started for every test. The rule's after() waits for the app's requests to
     * die down before stopping it.
     */
    @Rule
    public final StandInServerRule standIn = new StandInServerRule();

    private TimeZone deviceZone;

    @Before
    public void setUp() throws Exception {
        // A 1024x640 dp landscape configuration, so the tablet layouts are inflated for this page.
        RuntimeEnvironment.setQualifiers("w1024dp-h640dp-land");
        // TimeZone.setDefault is JVM-wide, so the previous zone is kept here and restored in
        // tearDown; otherwise the change would leak into later test classes.
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(GUIDE_ZONE));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    private static String preview(int message, String channel) {
        // Formats a message resource with the channel name as its argument, so expected texts
        // follow the app's own strings.
        return RuntimeEnvironment.getApplication().getString(message, channel);
    }

    /** A programme's start in GMT as its time-shift URL carries it. */
    private static String gmt(LocalDate day, String time) {
        // Example: for day D at "00:00", local midnight in the guide zone is shifted to the same
        // instant in UTC (04:00 or 05:00 of D, depending on daylight time) and printed as
        // yyyyMMddHHmmss. Callers use substring(0, 12) of the result to drop the seconds.
        return day.atTime(LocalTime.parse(time)).atZone(GUIDE_ZONE).withZoneSameInstant(ZoneOffset.UTC)
                .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }

    @Test
    public void channelsShowTheirLogosAndSubscribedOnlyNarrowsThem() {
        // bob subscribes to the basic package (101, 102, 104); "subscribed only" is the default
        ChannelScreen screen = ChannelScreen.open(standIn.server, "bob-stored-token");
        ChannelsHolder holder = (ChannelsHolder) screen.page.getCurrentHolder();
        // The holder reports channel numbers, not positions: the subscribed set shows as 1, 2 and
        // 4.
        assertArrayEquals(new int[] {1, 2, 4}, holder.getChannelData());
        // The logo check below only starts once a logo image has been requested from the server.
        screen.awaitRequest("/images/starkids.png");
        assertTrue("logos drawn", AppRun.runUntil(() -> {
            for (int i = 0; i < screen.channelCount(); i++) {
                // Every channel row in the strip's main container must have a drawable in its
                // tvImg view; one empty row keeps the loop waiting.
                if (((ImageView) screen.strip().getMainContainer().getChildAt(i).findViewById(R.id.tvImg)).getDrawable() == null) {
                    return false;
                }
            }
            return true;
        }, 10000));

        // Turns the filter off and fires the change notification. After that, the list is expected
        // to grow to all five channels.
        SettingsUtil.setIsSubscribedOnly(screen.main, false);
        KylinTvReceiver.fireSubscribedOnlyChanged(screen.main);
        assertTrue(AppRun.runUntil(() -> screen.channelCount() == 5, 5000));
        assertArrayEquals(new int[] {1, 2, 3, 4, 5}, ((ChannelsHolder) screen.page.getCurrentHolder()).getChannelData());

        // a channel outside the subscription plays its promo
        screen.mark();
        // Position 2 is the third channel of the full list. Its path 103 is outside the
        // subscription, so a promo is requested instead of a stream.
        screen.tapChannel(2);
        screen.awaitRequest("/channels/video?type=channelpromo&path=103");
        screen.awaitRequest("/hls/vod/promo_starmovies.m3u8");
        // Tests pass false after promo and time-shift streams and true after live ones.
        screen.awaitPlaying(false);
        assertEquals(preview(R.string.VIDEO_ERR_PREVIEW_NO_ACCESS, "Star Movies"), screen.text(R.id.video_promo));
    }

    @Test
    public void aChannelPlaysLiveAndItsPlayIsCountedWhenAGeoBlockedOneIsPicked() {
        ChannelScreen screen = ChannelScreen.open(standIn.server, "alice-stored-token");
        screen.awaitRequest("/channels/video?type=channel&path=101");
        screen.awaitPlaying(true);
        assertEquals("/hls/live/starnews.m3u8", screen.request("/hls/live/"));
        assertEquals(View.GONE, screen.page.findViewById(R.id.video_promo).getVisibility());
        assertEquals("1", screen.text(R.id.channel_id));
        assertEquals("Star News", screen.text(R.id.channel_name));

        screen.mark();
        // Position 4 is the fifth channel. The name updates at once, and the promo text area shows
        // the geo-block message instead of a preview.
        screen.tapChannel(4);
        assertEquals("Star Sports", screen.text(R.id.channel_name));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.CHANNEL_GEO_BLOCK), screen.text(R.id.video_promo));
        // The statistic sent on switching belongs to the channel being left, the live play of the
        // first channel, not to the one just picked.
        String stat = screen.awaitRequest("/tvdstatlog?");
        assertTrue(stat, stat.contains("&location=channel&alias=starnews&pid=&eid=&playType=live&uid=1001&tenant=kus"));
        // Each replaceAll keeps only the digits after the key. If a key were missing, the whole
        // line would stay and parseLong would throw, failing the test.
        long playTime = Long.parseLong(stat.replaceAll(".*playTime=(\\d+).*", "$1"));
        long endTime = Long.parseLong(stat.replaceAll(".*endTime=(\\d+).*", "$1"));
        assertTrue(stat, endTime > playTime);
        // A null here means no video request was seen for the geo-blocked channel.
        assertNull("no stream for a geo-blocked channel", screen.request("/channels/video"));
    }

    @Test
    public void signedOutViewersWatchThePromoAndTheirPlaysAreCounted() {
        // A null token opens the page signed out.
        ChannelScreen screen = ChannelScreen.open(standIn.server, null);
        screen.awaitRequest("/channels/video?type=channelpromo&path=101");
        screen.awaitPlaying(false);
        assertEquals("/hls/vod/promo_starnews.m3u8", screen.request("/hls/vod/"));
        assertEquals(preview(R.string.VIDEO_ERR_PREVIEW_NO_ACCOUNT, "Star News"), screen.text(R.id.video_promo));

        screen.mark();
        // Moves to the second channel. The statistic again describes the channel left, now with
        // empty uid and tenant, and the new channel plays its promo.
        screen.tapChannel(1);
        String stat = screen.awaitRequest("/tvdstatlog?");
        assertTrue(stat, stat.contains("&alias=starnews&pid=&eid=&playType=live&uid=&tenant="));
        screen.awaitRequest("/hls/vod/promo_stardrama.m3u8");
    }

    @Test
    public void theGuideListsThreeDaysOfProgrammes() {
        ChannelScreen screen = ChannelScreen.open(standIn.server, "alice-stored-token");
        // The guide is asked for the first channel only, with the device zone URL-encoded as utz.
        screen.awaitRequest("/channels/guide?cid=101&utz=America%2FNew_York");
        assertTrue("guide shown", AppRun.runUntil(
                () -> screen.page.findViewById(R.id.programs_list).isShown() && screen.texts(R.id.programs_list, R.id.program_name).size() == 5, 10000));
        LocalDate today = LocalDate.now(GUIDE_ZONE);
        // The calendar shows three day-of-month numbers: two days ago, yesterday and today.
        assertEquals(Arrays.asList(String.valueOf(today.minusDays(2).getDayOfMonth()), String.valueOf(today.minusDays(1).getDayOfMonth()),
                String.valueOf(today.getDayOfMonth())), screen.texts(R.id.calendar_view, R.id.day));
        // today's programmes, newest day checked
        assertEquals(NEWS_SHOWS, screen.texts(R.id.programs_list, R.id.program_name));
        assertEquals(Arrays.asList("00:00", "06:00", "12:00", "18:00", "20:00"), screen.texts(R.id.programs_list, R.id.program_starttime));

        // the first day is all past: every programme can be played
        screen.child(R.id.calendar_view, 0).performClick();
        // The condition never holds, so this only lets the app run for the full 300 ms while the
        // list reloads.
        AppRun.runUntil(() -> false, 300);
        assertEquals(NEWS_SHOWS, screen.texts(R.id.programs_list, R.id.program_name));
        for (int i = 0; i < NEWS_SHOWS.size(); i++) {
            // All five programmes of a past day must be drawn in white.
            assertEquals(Color.WHITE, ((TextView) screen.child(R.id.programs_list, i).findViewById(R.id.program_name)).getCurrentTextColor());
        }
    }

    @Test
    public void aPastProgrammePlaysTimeShiftedThenTheNextOneThenLive() {
        ChannelScreen screen = ChannelScreen.open(standIn.server, "alice-stored-token");
        screen.awaitPlaying(true);
        // The first calendar entry is two days back, so all its programmes are over.
        LocalDate day = LocalDate.now(GUIDE_ZONE).minusDays(2);
        screen.child(R.id.calendar_view, 0).performClick();
        AppRun.runUntil(() -> false, 300);

        screen.mark();
        screen.child(R.id.programs_list, 0).performClick();
        // The path carries the channel alias, the programme's UTC start stamp and its length,
        // "060000" for the six hours from 00:00 to 06:00.
        screen.awaitRequest("/hls/live/starnews_" + gmt(day, "00:00") + "_060000.mp4.m3u8");
        screen.awaitPlaying(false);
        // 6 * 3600 * 1000 = 21,600,000 ms, matching the length in the path.
        assertEquals(6 * 3600 * 1000, screen.video.getDuration());

        screen.mark();
        // Seeking to one second before the end lets the programme finish, which requests the 06:00
        // programme next.
        screen.video.seek(screen.video.getDuration() - 1000);
        screen.awaitRequest("/hls/live/starnews_" + gmt(day, "06:00") + "_060000.mp4.m3u8");
        String stat = screen.awaitRequest("/tvdstatlog?");
        // The statistic is for the programme that just finished. Its eid is the first 12 digits
        // (yyyyMMddHHmm) of that programme's UTC start stamp.
        assertTrue(stat, stat.contains("&alias=starnews&pid=101-1&eid=" + gmt(day, "00:00").substring(0, 12) + "&playType=timeshift&uid=1001"));
        screen.awaitPlaying(false);

        // the last programme of the day ends back on live
        screen.mark();
        // The last entry starts at 20:00 with length "040000" (four hours), so it ends at
        // midnight.
        screen.child(R.id.programs_list, 4).performClick();
        screen.awaitRequest("/hls/live/starnews_" + gmt(day, "20:00") + "_040000.mp4.m3u8");
        stat = screen.awaitRequest("/tvdstatlog?");
        // This statistic is for the 06:00 programme that was playing when the last one was picked.
        assertTrue(stat, stat.contains("&pid=101-2&eid=" + gmt(day, "06:00").substring(0, 12) + "&playType=timeshift"));
        screen.awaitPlaying(false);
        screen.mark();
        screen.video.seek(screen.video.getDuration() - 1000);
        // With no programme after the last one, playback returns to the channel's live playlist.
        screen.awaitRequest("/hls/live/starnews.m3u8");
        screen.awaitPlaying(true);
    }
}

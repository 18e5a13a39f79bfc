/*
 * Runs the app in a landscape television configuration and drives it as a remote does, with key
 * events and clicks, against the local server. open launches the app, signed in or as a guest, and
 * waits for the first channel to play in TVMainActivity's inner player. Tests then work the
 * channel list, the guide's days and programmes, the leanback control row and the episode video
 * page. Results are read from the player and views directly, and from the server's request log.
 * timeShifts, requests, requested and stat filter that log into the playlist, segment and
 * play-statistics requests the app made.
 */
package com.garlavo.android.kylintv.activity.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.PlaybackControlsRow;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.garlavo.android.common.extra.Extras;
import com.garlavo.android.framework.K;
import com.garlavo.android.kylintv.CONSTANT;
import com.garlavo.android.kylintv.activity.TVChannelActivity;
import com.garlavo.android.kylintv.bean.VodProgram;
import com.garlavo.android.kylintv.fragment.VideoFragment;
import com.garlavo.android.kylintv.fragment.VideoInnerFragment;
import com.garlavo.android.kylintv.util.SettingsUtil;
import com.garlavo.android.kylintv.util.ToLiveAction;
import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.android.tools.AppRun;
import com.garlavo.android.tools.StandInServerRule;
import com.garlavo.media.tv.TelevisionCommonVideoView;
import com.garlavo.media.tv.data.MultiAudioAction;
import com.garlavo.media.tv.fragment.VideoControllerFragment;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The TV's screens as the app opens them on a TV (the television configuration, driven by a
 * remote's keys): TVMainActivity's Live TV page with its channel list, guide and inner player, the
 * player's leanback controls with their audio and quality choices, the video page of an episode
 * and the inner player page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class TVMainActivityTest {

    /**
     * Gives each test a running local server with a request log, which the log helpers at the end
     * read.
     */
    @Rule
    public final StandInServerRule standIn = new StandInServerRule();

    @Before
    public void setUp() throws IOException {
        // A TV is driven by D-pad keys, not touch.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    @Test
    public void channelListWithItsGuideAndTimeShift() {
        TVMainActivity main = open("alice-stored-token");
        // The main activity hosts its tabs as child activities, and for the Live TV tab the
        // current one is the channel page.
        Activity page = main.getCurrentActivity();
        assertTrue(page instanceof TVChannelActivity);
        // The channel titles sit in the first child of the title scroll; five children means all
        // channels are listed.
        assertEquals(5, ((ViewGroup) ((ViewGroup) page.findViewById(R.id.title_scroll)).getChildAt(0)).getChildCount());
        assertEquals("Star News", channelName(main));
        TelevisionCommonVideoView video = main.videoInnerFragment.getTelevisionCommonVideoView();
        assertTrue(video.isLive());

        LinearLayout programs = (LinearLayout) page.findViewById(R.id.programs_list);
        // The guide loads after the channel starts, so the test waits for rows before counting the
        // playable ones.
        assertTrue(AppRun.runUntil(() -> programs.getChildCount() > 0, 10000));
        // Today's guide has programmes still to come, which can't be played; an earlier day's can.
        assertTrue(playableRows(programs) < programs.getChildCount());
        ViewGroup days = (ViewGroup) page.findViewById(R.id.calendar_view);
        // The first calendar day is past, so every one of its programmes is playable.
        days.getChildAt(0).performClick();
        assertTrue(AppRun.runUntil(() -> programs.getChildCount() > 0 && playableRows(programs) == programs.getChildCount(), 5000));

        // A past programme plays from the channel's time-shift playlist, with the way back to live.
        programs.getChildAt(programs.getChildCount() - 2).performClick();
        assertTrue(AppRun.runUntil(() -> video.isPlaying() && !video.isLive(), 10000));
        // So far one time-shift playlist has been requested, and the control row now offers the
        // way back to live.
        assertEquals(1, timeShifts().size());
        assertNotNull(button(main.videoInnerFragment, ToLiveAction.class));
        // At its end the programme after it on that day plays; after the day's last one, none.
        video.seek(video.getDuration() - 1000);
        assertTrue(AppRun.runUntil(() -> timeShifts().size() == 2, 10000));
        Matcher played = TIME_SHIFT.matcher(timeShifts().get(0));
        Matcher next = TIME_SHIFT.matcher(timeShifts().get(1));
        assertTrue(played.find() && next.find());
        LocalDateTime start = LocalDateTime.parse(played.group(1), DIGITS);
        // The next programme must start where the played one ends. The length group's first four
        // digits are hours and minutes, so a length of 013000 puts the next start 1 h 30 min after
        // the first.
        assertEquals(start.plusHours(Integer.parseInt(played.group(2).substring(0, 2)))
                .plusMinutes(Integer.parseInt(played.group(2).substring(2, 4))), LocalDateTime.parse(next.group(1), DIGITS));
        assertTrue(AppRun.runUntil(() -> video.isPlaying() && video.getDuration() > 0, 10000));
        video.seek(video.getDuration() - 1000);
        assertTrue(AppRun.runUntil(() -> video.getCurrentPosition() == video.getDuration(), 10000));
        // A further second with no third playlist shows that nothing follows the day's last
        // programme.
        AppRun.runUntil(() -> false, 1000);
        assertEquals(2, timeShifts().size());

        // Clicking the video goes full screen, where the controls with their to-live button are
        // shown.
        page.findViewById(R.id.videoFragment).performClick();
        assertTrue(video.isFullScreen());
        button(main.videoInnerFragment, ToLiveAction.class).performClick();
        assertTrue(AppRun.runUntil(() -> video.isPlaying() && video.isLive(), 10000));
        // Once the player is live again, the to-live action is gone from the controls.
        assertNull(button(main.videoInnerFragment, ToLiveAction.class));
    }

    /** Each play of the inner player is counted when it ends: live, then past programmes' time shifts. */
    @Test
    public void innerPlayerPlaysAreCounted() {
        TVMainActivity main = open("alice-stored-token");
        TelevisionCommonVideoView video = main.videoInnerFragment.getTelevisionCommonVideoView();
        LinearLayout programs = (LinearLayout) main.getCurrentActivity().findViewById(R.id.programs_list);
        assertTrue(AppRun.runUntil(() -> programs.getChildCount() > 0, 10000));
        ((ViewGroup) main.getCurrentActivity().findViewById(R.id.calendar_view)).getChildAt(0).performClick();
        assertTrue(AppRun.runUntil(() -> playableRows(programs) == programs.getChildCount(), 5000));
        // Choosing a programme ends the live play, which is counted in the first statistics
        // request.
        programs.getChildAt(0).performClick();
        // The live play has an empty pid and eid and carries the signed-in account's uid and
        // tenant.
        assertCounted(stat(1), "&location=channel&alias=starnews&pid=&eid=&playType=live&uid=1001&tenant=kus");
        assertTrue(AppRun.runUntil(() -> video.isPlaying() && !video.isLive(), 10000));
        // Played to its end, the programme is counted, and the next one, which follows on its own,
        // is counted with its own pid and eid when another channel is chosen.
        video.seek(video.getDuration() - 1000);
        assertTrue(AppRun.runUntil(() -> timeShifts().size() == 2 && video.isPlaying(), 10000));

        // Changing channel ends the second time shift, which brings its statistics after the first
        // programme's.
        key(main, KeyEvent.KEYCODE_CHANNEL_UP);
        Matcher played = TIME_SHIFT.matcher(timeShifts().get(0));
        Matcher next = TIME_SHIFT.matcher(timeShifts().get(1));
        assertTrue(played.find() && next.find());
        // The eid is the programme's start to the minute (the first 12 digits of its playlist
        // timestamp), and the pid is 101- followed by digits, so each count is tied to the
        // playlist it played.
        assertCounted(stat(2), "&alias=starnews&pid=101-\\d+&eid=" + played.group(1).substring(0, 12) + "&playType=timeshift&uid=1001&tenant=kus");
        assertCounted(stat(3), "&alias=starnews&pid=101-\\d+&eid=" + next.group(1).substring(0, 12) + "&playType=timeshift&uid=1001&tenant=kus");
        String pid = ".*&pid=([^&]*)&.*";
        // The pid is pulled from both requests to show that the two programmes were counted under
        // different ids.
        assertNotEquals(stat(2).replaceAll(pid, "$1"), stat(3).replaceAll(pid, "$1"));
    }

    @Test
    public void aGuestsPlayIsCountedWithAnEmptyTenant() {
        // With a null token nothing is stored, so the app runs as a guest.
        TVMainActivity main = open(null);
        key(main, KeyEvent.KEYCODE_CHANNEL_UP);
        // The guest's live play, ended by the channel change, carries an empty uid and an empty
        // tenant.
        assertCounted(stat(1), "&alias=starnews&pid=&eid=&playType=live&uid=&tenant=");
    }

    @Test
    public void zapAndDialKeys() {
        TVMainActivity main = open("alice-stored-token");
        key(main, KeyEvent.KEYCODE_CHANNEL_UP);
        // Each change is checked both by the channel name and by playback resuming.
        assertTrue(AppRun.runUntil(() -> "Star Drama".equals(channelName(main)) && playing(main), 10000));
        key(main, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertTrue(AppRun.runUntil(() -> "Star News".equals(channelName(main)) && playing(main), 10000));

        // A digit key shows the dial panel with that digit, then tunes that channel number.
        key(main, KeyEvent.KEYCODE_4);
        View dialPanel = main.findViewById(R.id.dial_panel);
        assertEquals(View.VISIBLE, dialPanel.getVisibility());
        assertEquals("4", ((TextView) dialPanel).getText().toString());
        assertTrue(AppRun.runUntil(() -> "Star Kids".equals(channelName(main)) && playing(main), 10000));

        // Full screen, once the controls have hidden themselves, left and right zap.
        main.getCurrentActivity().findViewById(R.id.videoFragment).performClick();
        assertTrue(AppRun.runUntil(() -> !main.videoInnerFragment.isControlsOverlayVisible(), 10000));
        key(main, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(AppRun.runUntil(() -> "Star Movies".equals(channelName(main)) && playing(main), 10000));
        // Zapping keeps the player in full screen.
        assertTrue(main.videoInnerFragment.getTelevisionCommonVideoView().isFullScreen());
    }

    @Test
    public void subscribedOnlyListsTheChannelsOfTheSubscription() {
        // The setting is written before the app starts, so the first channel list is already built
        // with it.
        SettingsUtil.setIsSubscribedOnly(RuntimeEnvironment.getApplication(), true);
        TVMainActivity main = open("bob-stored-token");
        // bob's basic package has three of the five channels.
        assertEquals(3, ((ViewGroup) ((ViewGroup) main.getCurrentActivity().findViewById(R.id.title_scroll)).getChildAt(0)).getChildCount());
    }

    @Test
    public void innerPlayerFullScreenOnAndOff() {
        TVMainActivity main = open("alice-stored-token");
        VideoInnerFragment player = main.videoInnerFragment;
        // The dock is invisible while the player is embedded and visible in full screen.
        View controls = player.getView().findViewById(R.id.playback_controls_dock);
        assertFalse(player.getTelevisionCommonVideoView().isFullScreen());
        assertEquals(View.INVISIBLE, controls.getVisibility());

        main.getCurrentActivity().findViewById(R.id.videoFragment).performClick();
        assertTrue(player.getTelevisionCommonVideoView().isFullScreen());
        assertEquals(View.VISIBLE, controls.getVisibility());
        // Full screen also hides the navigation tabs.
        assertFalse(main.findViewById(R.id.nav_tabs).isShown());

        // Back hides the controls if they show, then leaves full screen, then leaves the app.
        AppRun.runUntil(() -> !player.isControlsOverlayVisible(), 10000);
        // The wait before it lets the overlay hide, so this first Back leaves full screen instead
        // of only hiding the controls.
        key(main, KeyEvent.KEYCODE_BACK);
        assertFalse(player.getTelevisionCommonVideoView().isFullScreen());
        assertEquals(View.INVISIBLE, controls.getVisibility());
        assertTrue(main.findViewById(R.id.nav_tabs).isShown());
        assertFalse(main.isFinishing());

        // Choosing the playing channel again also goes full screen.
        ((ViewGroup) ((ViewGroup) main.getCurrentActivity().findViewById(R.id.title_scroll)).getChildAt(0)).getChildAt(0).performClick();
        assertTrue(player.getTelevisionCommonVideoView().isFullScreen());
        key(main, KeyEvent.KEYCODE_BACK);
        assertFalse(player.getTelevisionCommonVideoView().isFullScreen());
        // Outside full screen, Back finishes the main activity.
        key(main, KeyEvent.KEYCODE_BACK);
        assertTrue(main.isFinishing());
    }

    @Test
    public void leanbackControlsOfTheInnerPlayer() {
        TVMainActivity main = open("alice-stored-token");
        VideoInnerFragment player = main.videoInnerFragment;
        TelevisionCommonVideoView video = player.getTelevisionCommonVideoView();
        // A programme of the guide's first day, which has ended.
        LinearLayout programs = (LinearLayout) main.getCurrentActivity().findViewById(R.id.programs_list);
        assertTrue(AppRun.runUntil(() -> programs.getChildCount() > 0, 10000));
        ((ViewGroup) main.getCurrentActivity().findViewById(R.id.calendar_view)).getChildAt(0).performClick();
        // The first row of the first day has ended, so it plays as a time shift.
        programs.getChildAt(0).performClick();
        assertTrue(AppRun.runUntil(() -> video.isPlaying() && !video.isLive(), 10000));
        // Full screen shows the control row whose actions are checked below.
        main.getCurrentActivity().findViewById(R.id.videoFragment).performClick();

        // One media playlist, so no audio or quality picker; no subtitle, caption or picture in
        // picture picker either (the player fragments don't support them).
        assertEquals(Arrays.asList(PlaybackControlsRow.PlayPauseAction.class, PlaybackControlsRow.RewindAction.class,
                PlaybackControlsRow.FastForwardAction.class, ToLiveAction.class), actionClasses(player));

        // Play-pause pauses the player, and the paused position is the base for the 10 s steps.
        button(player, PlaybackControlsRow.PlayPauseAction.class).performClick();
        assertTrue(AppRun.runUntil(() -> !video.isPlaying(), 5000));
        long paused = video.getCurrentPosition();
        // Each step is 10 s.
        button(player, PlaybackControlsRow.FastForwardAction.class).performClick();
        // Positions are compared exactly, so each step while paused must move the player by
        // exactly 10000 ms.
        assertTrue(AppRun.runUntil(() -> video.getCurrentPosition() == paused + 10000, 5000));
        button(player, PlaybackControlsRow.FastForwardAction.class).performClick();
        assertTrue(AppRun.runUntil(() -> video.getCurrentPosition() == paused + 20000, 5000));
        button(player, PlaybackControlsRow.RewindAction.class).performClick();
        assertTrue(AppRun.runUntil(() -> video.getCurrentPosition() == paused + 10000, 5000));
        button(player, PlaybackControlsRow.PlayPauseAction.class).performClick();
        assertTrue(AppRun.runUntil(video::isPlaying, 5000));
    }

    @Test
    public void videoPageOfAnEpisodeWithItsControls() {
        // Episode 0 of the series opens the TV player page.
        Activity page = episodePage(open("alice-stored-token"), 0);
        assertTrue(page instanceof TVPlayerActivity);
        VideoFragment player = (VideoFragment) ((FragmentActivity) page).getSupportFragmentManager().findFragmentById(R.id.video_view_player);
        TelevisionCommonVideoView video = player.getTelevisionCommonVideoView();
        assertTrue(AppRun.runUntil(video::isPlaying, 10000));
        // requested counts distinct log lines, so there was exactly one request for the first
        // episode's playlist.
        assertEquals(1, requested("/hls/vod/p2001_1.m3u8"));
        assertTrue(video.isFullScreen());
        // The media key pauses at once; resuming may take the player a moment, hence the wait.
        key(page, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(video.isPlaying());
        key(page, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(AppRun.runUntil(video::isPlaying, 5000));

        // The controls hide themselves; a D-pad key brings them back, Back hides them, then leaves.
        assertTrue(AppRun.runUntil(() -> !player.isControlsOverlayVisible(), 10000));
        // A D-pad key brings the hidden controls back.
        key(page, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(player.isControlsOverlayVisible());
        key(page, KeyEvent.KEYCODE_BACK);
        assertFalse(player.isControlsOverlayVisible());
        assertFalse(page.isFinishing());
        key(page, KeyEvent.KEYCODE_BACK);
        assertTrue(page.isFinishing());
    }

    @Test
    public void audioAndQualityChoicesOfAnEpisode() {
        Activity page = episodePage(open("alice-stored-token"), 1);
        VideoFragment player = (VideoFragment) ((FragmentActivity) page).getSupportFragmentManager().findFragmentById(R.id.video_view_player);
        // The second episode is a master playlist: three variants, and audio in Spanish and French.
        assertTrue(AppRun.runUntil(() -> actionClasses(player).size() == 5, 10000));
        assertEquals(Arrays.asList(PlaybackControlsRow.PlayPauseAction.class, PlaybackControlsRow.RewindAction.class,
                PlaybackControlsRow.FastForwardAction.class, MultiAudioAction.class,
                PlaybackControlsRow.HighQualityAction.class), actionClasses(player));
        // Before any choice is made, Spanish audio segments are already being fetched.
        assertTrue(AppRun.runUntil(() -> requested("/hls/seg/vod/p2001_2/audio_es/") > 0, 5000));

        // Choosing French must request its media playlist once and then fetch segments from its
        // path.
        choose(player, MultiAudioAction.class, "French");
        assertTrue(AppRun.runUntil(() -> requested("/hls/vod/p2001_2/audio_fr.m3u8") == 1
                && requested("/hls/seg/vod/p2001_2/audio_fr/") > 0, 10000));
        // The quality choice switches the video variant the same way, checked through its playlist
        // and segment requests.
        choose(player, PlaybackControlsRow.HighQualityAction.class, "3000 kbps");
        assertTrue(AppRun.runUntil(() -> requested("/hls/vod/p2001_2/video_3000000.m3u8") == 1
                && requested("/hls/seg/vod/p2001_2/video_3000000/") > 0, 10000));
    }

    @Test
    public void audioAndQualityChoicesOfALiveChannelInTheInnerPlayer() {
        TVMainActivity main = open("alice-stored-token");
        VideoInnerFragment player = main.videoInnerFragment;
        // Star Drama's stream is a master playlist, as the episode's, of live windows: the choices
        // hold as the window is reloaded, and its new segments come from the chosen playlists.
        key(main, KeyEvent.KEYCODE_CHANNEL_UP);
        main.getCurrentActivity().findViewById(R.id.videoFragment).performClick();
        assertTrue(AppRun.runUntil(() -> "Star Drama".equals(channelName(main)) && actionClasses(player).size() == 5, 10000));
        choose(player, MultiAudioAction.class, "French");
        choose(player, PlaybackControlsRow.HighQualityAction.class, "1500 kbps");
        // Counts are taken once the chosen variant's segments arrive; more than two new segments
        // on each path then show that later reloads of the live window keep both choices.
        assertTrue(AppRun.runUntil(() -> requested("/hls/seg/live/stardrama/video_1500000/") > 0, 10000));
        int audio = requested("/hls/seg/live/stardrama/audio_fr/");
        int video = requested("/hls/seg/live/stardrama/video_1500000/");
        assertTrue(AppRun.runUntil(() -> requested("/hls/seg/live/stardrama/audio_fr/") > audio + 2
                && requested("/hls/seg/live/stardrama/video_1500000/") > video + 2, 20000));
    }

    @Test
    public void innerPlayerPagePlaysWithTheChannelPage() {
        TVMainActivity main = open("alice-stored-token");
        // The extras give the stream to play and set the IS_BLANK flag.
        Intent intent = new Intent(main, TVInnerPlayerActivity.class)
                .putExtra(Extras.key(CONSTANT.K.VIDEO.URL), "http://127.0.0.1:8480/hls/live/starkids.m3u8")
                .putExtra(Extras.key(K.COMMON.IS_BLANK), true);
        TVInnerPlayerActivity page = (TVInnerPlayerActivity) AppRun.start(intent);
        // The page's video view is created after the page itself, hence the null check inside the
        // wait.
        assertTrue(AppRun.runUntil(() -> page.mVideoFragment.getTelevisionCommonVideoView() != null
                && page.mVideoFragment.getTelevisionCommonVideoView().isPlaying(), 10000));
        assertTrue(page.mVideoFragment.getTelevisionCommonVideoView().isLive());
        assertTrue(requested("/hls/live/starkids.m3u8") >= 1);
        key(page, KeyEvent.KEYCODE_BACK);
        assertTrue(page.isFinishing());
    }

    /**
     * The app from its launcher, signed in with the stored token (a guest without one), on the TV's main screen with its
     * first channel playing in the inner player.
     */
    private static TVMainActivity open(String token) {
        // commit writes the preferences synchronously, so they are in place when the app launches;
        // without a token nothing is written and the app starts as a guest.
        if (token != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                    .putBoolean("hasSignIn", true).putString("token", token).commit();
        }
        AppRun.launch();
        // follow waits up to 20 s for the splash to give way to the main screen.
        TVMainActivity main = (TVMainActivity) AppRun.follow(20000);
        assertTrue(AppRun.runUntil(() -> playing(main), 20000));
        return main;
    }

    private static boolean playing(TVMainActivity main) {
        VideoInnerFragment player = main.videoInnerFragment;
        // During start-up the fragment and its video view appear at different times, so either may
        // still be null.
        return player != null && player.getTelevisionCommonVideoView() != null && player.getTelevisionCommonVideoView().isPlaying();
    }

    private static String channelName(TVMainActivity main) {
        return ((TextView) main.getCurrentActivity().findViewById(R.id.channel_name)).getText().toString();
    }

    private static int playableRows(LinearLayout programs) {
        int playable = 0;
        for (int i = 0; i < programs.getChildCount(); i++) {
            // Rows whose programme name is drawn in opaque white (0xffffffff) count as playable;
            // any other colour leaves the row out.
            if (((TextView) programs.getChildAt(i).findViewById(R.id.program_name)).getCurrentTextColor() == 0xffffffff) {
                playable++;
            }
        }
        return playable;
    }

    /** Presses and releases the key on the activity's window, as a remote does. */
    private static void key(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** The button of the player's controls that shows an action of the class, or null. */
    private static View button(VideoControllerFragment player, Class<?> actionClass) {
        // The dock's children are taken in the same order as the adapter's actions, so an action's
        // index in the adapter gives its button; null means the row has no such action.
        ObjectAdapter actions = player.getPlaybackControlsRow().getPrimaryActionsAdapter();
        ViewGroup buttons = (ViewGroup) player.getView().findViewById(R.id.controls_dock);
        for (int i = 0; i < actions.size(); i++) {
            if (actionClass.isInstance(actions.get(i))) {
                return buttons.getChildAt(i);
            }
        }
        return null;
    }

    /** Clicks the player's action of the class, then the choice of that name in the list it opens. */
    private static void choose(VideoControllerFragment player, Class<?> actionClass, String name) {
        button(player, actionClass).performClick();
        // The choice list is added to the fragment's view after the click, so the test waits for
        // it to exist and then for it to fill.
        assertTrue(AppRun.runUntil(() -> player.getView().findViewById(R.id.selector_vertical_gridView) != null, 5000));
        ViewGroup choices = (ViewGroup) player.getView().findViewById(R.id.selector_vertical_gridView);
        assertTrue(AppRun.runUntil(() -> choices.getChildCount() > 0, 5000));
        // AppSteps.item finds the child whose item_text shows that name.
        AppSteps.item(choices, R.id.item_text, name).performClick();
    }

    private static List<Class<?>> actionClasses(VideoControllerFragment player) {
        ObjectAdapter actions = player.getPlaybackControlsRow().getPrimaryActionsAdapter();
        List<Class<?>> classes = new ArrayList<>();
        for (int i = 0; i < actions.size(); i++) {
            // Classes rather than instances are collected, so tests compare the row's actions by
            // kind and in order.
            classes.add(actions.get(i).getClass());
        }
        return classes;
    }

    /** The video page of an episode of Palace Tales, opened from the VOD tab and the details. */
    private static Activity episodePage(TVMainActivity main, int episode) {
        ((RadioButton) ((RadioGroup) main.findViewById(R.id.nav_tabs)).getChildAt(1)).setChecked(true);
        // The second navigation tab has just been checked. Its rows load asynchronously, so the
        // tagged view is searched for every 200 ms for up to 10 s.
        View series = null;
        for (long end = System.currentTimeMillis() + 10000; series == null && System.currentTimeMillis() < end; ) {
            AppRun.runUntil(() -> false, 200);
            series = tagged(main.getCurrentActivity().getWindow().getDecorView(), "Palace Tales");
        }
        series.performClick();
        Activity details = AppRun.follow(10000);
        ViewGroup episodes = (ViewGroup) details.findViewById(R.id.programEpisodes);
        // More than one episode button must exist, because callers pick episode 0 or 1.
        assertTrue(AppRun.runUntil(() -> episodes.getChildCount() > 1, 10000));
        episodes.getChildAt(episode).performClick();
        return AppRun.follow(10000);
    }

    /** The view that shows the VOD programme of that name. */
    private static View tagged(View view, String programme) {
        // Depth-first search of the view tree: a view matches when its tag is a VodProgram with
        // that name, the first match in child order wins, and null means no match.
        if (view.getTag() instanceof VodProgram && programme.equals(((VodProgram) view.getTag()).getName())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = tagged(((ViewGroup) view).getChildAt(i), programme);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Group 1 is a 14-digit start time read with DIGITS, and group 2 is six digits whose first
     * four are the length's hours and minutes.
     */
    private static final Pattern TIME_SHIFT = Pattern.compile("_(\\d{14})_(\\d{6})\\.mp4\\.m3u8");
    private static final DateTimeFormatter DIGITS = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /** The time-shift playlists the player has asked for, in order. */
    private List<String> timeShifts() {
        List<String> playlists = new ArrayList<>();
        for (String line : standIn.server.log()) {
            // Log lines are deduplicated by their exact text, so repeated requests for one
            // playlist count once, kept in the order first requested.
            if (TIME_SHIFT.matcher(line).find() && !playlists.contains(line)) {
                playlists.add(line);
            }
        }
        return playlists;
    }

    /** The n-th play statistics request the server has had, once it has come. */
    private String stat(int n) {
        // n is 1-based, and the wait makes sure the n-th request has arrived before it is read.
        assertTrue(AppRun.runUntil(() -> requests("/tvdstatlog?").size() >= n, 10000));
        return requests("/tvdstatlog?").get(n - 1);
    }

    /** The request has those fields (a regular expression) and a play time before its end time. */
    private static void assertCounted(String stat, String fields) {
        // The fields are spliced into a regular expression, so regex parts such as \d+ work in
        // them. The endTime and playTime values are then pulled out with replaceAll, and the end
        // must be later than the play time.
        assertTrue(stat, stat.matches(".*" + fields + ".*"));
        assertTrue(stat, Long.parseLong(stat.replaceAll(".*endTime=(\\d+).*", "$1")) > Long.parseLong(stat.replaceAll(".*playTime=(\\d+).*", "$1")));
    }

    /** The requests the server has had whose path starts so, in order. */
    private List<String> requests(String pathStart) {
        List<String> requests = new ArrayList<>();
        for (String line : standIn.server.log()) {
            // Only GET requests count, matched by the start of their path.
            if (line.startsWith("GET " + pathStart)) {
                requests.add(line);
            }
        }
        return requests;
    }

    /** How many different requests the server has had whose path starts so. */
    private int requested(String pathStart) {
        // Identical lines collapse in the set, so the count is of distinct requests.
        return new HashSet<>(requests(pathStart)).size();
    }
}

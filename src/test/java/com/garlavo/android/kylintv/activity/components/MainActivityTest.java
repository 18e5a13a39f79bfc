/*
 * Drives the tablet main screen in two ways. One test sends remote keys through ChannelScreen and
 * waits for each channel change to take effect and play. The other ends a stored session at the
 * server and advances the main looper past the app's session poll so the app notices. AppSteps
 * supplies the stored-account helpers and the moves between activities.
 */
package com.garlavo.android.kylintv.activity.components;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.garlavo.android.kylintv.holder.tabbed.channel.ChannelScreen;
import com.garlavo.android.kylintv.util.AuthHelper;
import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.android.tools.AppRun;
import com.garlavo.android.tools.StandInServerRule;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.garlavo.android.kylintv.activity.components.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tablet's main screen: the remote's keys routed to the channel tab, and the session poll. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final StandInServerRule standIn = new StandInServerRule();

    @Before
    public void setUp() throws Exception {
        // The landscape tablet size selects the tablet layouts that the channel screen and the
        // settings rows are looked up in.
        RuntimeEnvironment.setQualifiers("w1024dp-h640dp-land");
    }

    private static void awaitChannel(ChannelScreen screen, String name) {
        // The expected name doubles as the failure message, so a timeout names the channel that
        // never came; the helper then also waits until that channel plays.
        assertTrue(name, AppRun.runUntil(() -> name.equals(screen.text(R.id.channel_name)), 5000));
        screen.awaitPlaying(true);
    }

    @Test
    public void channelKeysDigitsAndArrowsInFullScreenChangeTheChannel() {
        ChannelScreen screen = ChannelScreen.open(standIn.server, "alice-stored-token");
        screen.awaitPlaying(true);
        screen.key(KeyEvent.KEYCODE_CHANNEL_UP);
        awaitChannel(screen, "Star Drama");
        screen.key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        awaitChannel(screen, "Star News");

        TextView dial = (TextView) screen.main.findViewById(R.id.dial_panel);
        // A digit shows on the dial panel at once and then tunes channel 4 with no confirming key;
        // once the change is made the panel is empty again.
        screen.key(KeyEvent.KEYCODE_4);
        assertEquals("4", dial.getText().toString());
        assertTrue(dial.isShown());
        awaitChannel(screen, "Star Kids");
        assertEquals("", dial.getText().toString());

        // tapping the playing channel again goes full screen, where left and right zap
        screen.tapChannel(3);
        assertTrue(screen.video.isFullScreen());
        screen.key(KeyEvent.KEYCODE_DPAD_LEFT);
        awaitChannel(screen, "Star Movies");
        screen.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        awaitChannel(screen, "Star Kids");
        assertTrue(screen.video.isFullScreen());
    }

    @Test
    public void expiredSessionClearsTheAccount() throws Exception {
        storeAccount("alice-stored-token");
        MainActivity main = toMain();
        openSettings(main);
        assertTrue(account(main).hasSignIn());

        // The session ends at the service (the token signed out elsewhere); the next poll finds it.
        AuthHelper.doLogout("alice-stored-token");
        // The poll interval comes from the app's config, in seconds; idling the main looper that
        // long lets the delayed poll run without waiting in real time.
        long interval = Long.parseLong(main.getConfigManager().getValue("sessionPollInterval"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(interval));
        // The poll's reply arrives off the main thread, hence the wait after idling; both the
        // in-memory account and the stored one must end up signed out.
        assertTrue(AppRun.runUntil(() -> !account(main).hasSignIn(), 10000));
        assertFalse(storedAccount().hasSignIn());
        // The settings page closes on the session-invalid event, and the app starts again.
        assertNotNull(followTo(SplashActivity.class));
    }
}

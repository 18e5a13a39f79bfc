package com.garlavo.android.kylintv.activity.components;

import static com.garlavo.android.kylintv.activity.components.AppSteps.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garlavo.android.kylintv.util.AuthHelper;
import com.garlavo.android.tools.AppRun;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final ExternalResource server = standInServer();

    @Test
    public void expiredSessionClearsTheAccount() throws Exception {
        storeAccount("alice-stored-token");
        MainActivity main = toMain();
        openSettings(main);
        assertTrue(account(main).hasSignIn());

        // The session ends at the service (the token signed out elsewhere); the next poll finds it.
        AuthHelper.doLogout("alice-stored-token");
        long interval = Long.parseLong(main.getConfigManager().getValue("sessionPollInterval"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(interval));
        assertTrue(AppRun.runUntil(() -> !account(main).hasSignIn(), 10000));
        assertFalse(storedAccount().hasSignIn());
        // The settings page closes on the session-invalid event, and the app starts again.
        assertNotNull(followTo(SplashActivity.class));
    }
}

/*
 * Launches the app at its splash activity and checks where the start leads. It reaches the tablet
 * or the television main screen, as the configuration's qualifiers decide. It stops at an exit
 * dialog when the feed is above the app's version code, and at an offline dialog when the server
 * cannot be reached. When the server refuses the stored token, the account is cleared. The server
 * rule gives each test a running server, and one test stops it before launching.
 */
package com.garlavo.android.kylintv.activity.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.garlavo.android.kylintv.bean.CustomData;
import com.garlavo.android.kylintv.util.SettingsUtil;
import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.android.tools.AppRun;
import com.garlavo.android.tools.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: the splash loads the app's and the server's settings, applies the gates and opens the
 * main screen of the device's kind.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final StandInServerRule standIn = new StandInServerRule();

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String latestDialogMessage() {
        // The wait's result is ignored, so a missing dialog fails on the clearer assertion below.
        AppRun.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a dialog shows", dialog);
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void tabletStartOpensMainActivity() {
        Activity splash = AppRun.launch();
        assertTrue(splash instanceof SplashActivity);
        // The splash moves on by itself once its loading is done; follow waits up to ten seconds
        // for the next activity.
        assertTrue(AppRun.follow(10000) instanceof MainActivity);
    }

    @Test
    @Config(qualifiers = "television")
    public void televisionStartOpensTVMainActivity() {
        AppRun.launch();
        assertTrue(AppRun.follow(10000) instanceof TVMainActivity);
    }

    @Test
    public void feedAboveTheVersionCodeShowsTheExitDialog() {
        // The permission lets the app read the subscriber id set next; with this id, the start
        // ends at the unsupported-version dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("outdated-device");
        Activity splash = AppRun.launch();
        assertEquals("This version of Live TV is no longer supported. Please install the latest version.",
                latestDialogMessage());
        // No activity follows while the dialog is up.
        assertEquals(null, AppRun.follow(2000));
        // button2 is the dialog's negative button, and clicking it finishes the splash.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOn(android.R.id.button2);
        assertTrue(AppRun.runUntil(splash::isFinishing, 2000));
    }

    @Test
    public void serverDownShowsTheOfflineDialog() {
        // With the server stopped, the splash cannot load the server's settings and shows the
        // offline dialog.
        standIn.server.stop();
        AppRun.launch();
        assertEquals(app().getString(R.string.APP_OFF_LINE_ERROR), latestDialogMessage());
    }

    @Test
    public void refusedStoredTokenClearsTheAccount() {
        CustomData.Account account = new CustomData.Account();
        // startEdit and endEdit bracket the changes; endEdit writes the account to storage, as the
        // assertion after it confirms.
        account.startEdit();
        account.setHasSignIn(true);
        account.setToken("alice-old-token");
        account.endEdit(app(), true);
        assertTrue(SettingsUtil.getAccount(app()).hasSignIn());

        AppRun.launch();
        assertTrue(AppRun.follow(10000) instanceof MainActivity);
        assertFalse(SettingsUtil.getAccount(app()).hasSignIn());
        // The refused token is also signed out at the server, which the request log records.
        assertTrue(standIn.server.log().contains("POST /auth/logout token=alice-old-token"));
    }
}

/*
 * Covers sign-in from two entry points. From the settings row, a failed attempt and then a good
 * one are checked on the page, in storage and through the result handed back. From the channel
 * list, tapping the playing channel while signed out opens sign-in, and success reloads the list
 * with the account's channels.
 */
package com.garlavo.android.kylintv.activity.components;

import static com.garlavo.android.kylintv.activity.components.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.garlavo.android.kylintv.widget.KylinTvHScrollView;
import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.android.tools.AppRun;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    @Rule
    public final ExternalResource server = standInServer();

    @Test
    public void wrongPasswordShowsItsFailure_goodSignInStoresTheAccountAndReturnsOne() {
        MainActivity main = toMain();
        tap(row(openSettings(main), R.string.SETTINGS_TITLE_LOGIN));
        SignInActivity signIn = (SignInActivity) AppRun.follow(5000);

        // AppSteps.signIn fills the fields and clicks sign-in. A wrong password keeps the page
        // open with the failure message and stores nothing.
        signIn(signIn, "bob", "wrong");
        TextView error = (TextView) signIn.findViewById(R.id.error);
        assertTrue(AppRun.runUntil(() -> error.getVisibility() == View.VISIBLE, 10000));
        assertEquals(signIn.getString(R.string.SIGN_IN_ERR_FAILED), error.getText().toString());
        assertFalse(storedAccount().hasSignIn());

        signIn(signIn, "bob", "bob123");
        assertTrue(AppRun.runUntil(signIn::isFinishing, 10000));
        // On success the caller receives result code 1, and the account is stored.
        assertEquals(1, shadowOf(signIn).getResultCode());
        assertTrue(storedAccount().hasSignIn());

        // The settings page closes on the result, and the app starts again with the account.
        returnResult(main, signIn, 1);
        assertEquals("bob", account(followTo(MainActivity.class)).getUserName());
    }

    @Test
    public void signInFromTheChannelPageReloadsItWithTheAccountsChannels() {
        MainActivity main = toMain();
        KylinTvHScrollView list = channelList(main);
        assertEquals(5, list.getAdapter().getCount());
        // Tapping the playing channel again asks a signed-out user to sign in.
        View channel = list.getMainContainer().getChildAt(0);
        // The first click plays the channel. After half a second of running the app, a second
        // click on the now-playing channel asks for sign-in.
        channel.performClick();
        AppRun.runUntil(() -> false, 500);
        channel.performClick();
        SignInActivity signIn = (SignInActivity) AppRun.follow(5000);

        signIn(signIn, "bob", "bob123");
        assertTrue(AppRun.runUntil(signIn::isFinishing, 10000));
        // After sign-in the list reloads with the three channels of this account's subscription
        // instead of all five.
        assertTrue(AppRun.runUntil(() -> channelList(main).getAdapter().getCount() == 3, 10000));
    }
}

/*
 * Walks from settings through sign-in to the reset page and drives it with filled fields and
 * button clicks. openReset keeps the sign-in page in a field because the reset page returns to it
 * when it finishes. The first test signs in there afterwards to show the new password replaced the
 * old one. The second test covers the page's refusals and its Back key.
 */
package com.garlavo.android.kylintv.activity.components;

import static com.garlavo.android.kylintv.activity.components.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.android.tools.AppRun;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {

    @Rule
    public final ExternalResource server = standInServer();

    /**
     * Set by openReset. JUnit makes a new instance for each test, so the field never carries over
     * between tests.
     */
    private SignInActivity signIn;

    /**
     * Settings, sign in, "forgot password".
     */
    private ResetPasswordActivity openReset() {
        // toMain and openSettings reach the settings page, whose sign-in row opens SignInActivity.
        tap(row(openSettings(toMain()), R.string.SETTINGS_TITLE_LOGIN));
        signIn = (SignInActivity) AppRun.follow(5000);
        signIn.findViewById(R.id.forgot_password).performClick();
        return (ResetPasswordActivity) AppRun.follow(5000);
    }

    private static void checkEmail(ResetPasswordActivity reset, String email) {
        ((TextView) reset.findViewById(R.id.email)).setText(email);
        reset.findViewById(R.id.ok).performClick();
    }

    private static void setPassword(ResetPasswordActivity reset, String password, String again) {
        ((TextView) reset.findViewById(R.id.password)).setText(password);
        ((TextView) reset.findViewById(R.id.password2)).setText(again);
        reset.findViewById(R.id.confirm_ok).performClick();
    }

    @Test
    public void resetChangesThePasswordTheNextSignInTakes() {
        ResetPasswordActivity reset = openReset();
        checkEmail(reset, "bob@example.com");
        // The email is checked by the server; the password frame becomes visible only once the
        // check succeeds.
        assertTrue(AppRun.runUntil(() -> reset.findViewById(R.id.frame_reset).getVisibility() == View.VISIBLE, 10000));
        setPassword(reset, "bob456", "bob456");
        assertTrue(AppRun.runUntil(reset::isFinishing, 10000));

        // The old password must now fail, shown on the error line, and the new one must succeed
        // with result code 1.
        signIn(signIn, "bob", "bob123");
        TextView error = (TextView) signIn.findViewById(R.id.error);
        assertTrue(AppRun.runUntil(() -> error.getVisibility() == View.VISIBLE, 10000));
        signIn(signIn, "bob", "bob456");
        assertTrue(AppRun.runUntil(signIn::isFinishing, 10000));
        assertEquals(1, shadowOf(signIn).getResultCode());
    }

    @Test
    public void refusesAnEmptyEmailAndUnequalPasswords_backCloses() {
        ResetPasswordActivity reset = openReset();
        View resetFrame = reset.findViewById(R.id.frame_reset);
        // A blank email is refused with a toast, and the frame stays hidden for the whole second
        // that follows.
        checkEmail(reset, " ");
        assertEquals("清输入Email", ShadowToast.getTextOfLatestToast());
        // runUntil returning false means the condition never held within that second.
        assertFalse(AppRun.runUntil(() -> resetFrame.getVisibility() == View.VISIBLE, 1000));

        checkEmail(reset, "bob@example.com");
        assertTrue(AppRun.runUntil(() -> resetFrame.getVisibility() == View.VISIBLE, 10000));
        // Unequal passwords are refused with a toast, and the page stays open.
        setPassword(reset, "bob456", "bob789");
        assertEquals("密码不一致", ShadowToast.getTextOfLatestToast());
        assertFalse(AppRun.runUntil(reset::isFinishing, 1000));

        // Back is sent as a full press, down then up, and the page finishes.
        reset.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reset.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(reset.isFinishing());
    }
}

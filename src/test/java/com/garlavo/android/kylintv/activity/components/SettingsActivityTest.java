/*
 * Drives the settings page's rows through AppSteps and checks their effects. Signing out clears
 * the account in the app and at the server, and a language choice restarts the app in that
 * language. The subscribed-only choice shrinks the live channel list, and the terms, FAQ and
 * contact rows open web pages. Each test starts from toMain and opens settings on the current main
 * activity, which after a restart is a new one.
 */
package com.garlavo.android.kylintv.activity.components;

import static com.garlavo.android.kylintv.activity.components.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.garlavo.android.kylintv.bean.auth.SignInResult;
import com.garlavo.android.kylintv.util.AuthHelper;
import com.garlavo.android.kylintv.util.SettingsUtil;
import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.android.tools.AppRun;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public final ExternalResource server = standInServer();

    @Test
    public void signOutClearsTheAccount() throws Exception {
        // The token is stored before the app starts, so the main screen comes up signed in.
        storeAccount("alice-stored-token");
        MainActivity main = toMain();
        assertTrue(account(main).hasSignIn());

        // Signing out restarts the main activity. The new one must show no account, the stored
        // account must be cleared, and the server must no longer accept the old token.
        tap(row(openSettings(main), R.string.SETTINGS_TITLE_LOGOUT));
        MainActivity again = followTo(MainActivity.class);
        assertFalse(account(again).hasSignIn());
        assertFalse(storedAccount().hasSignIn());
        assertNotEquals(SignInResult.CODE_LOGIN_SUCCESS, AuthHelper.doAuth("alice-stored-token").getCode());
    }

    /**
     * choose taps the languages row and picks the item, which raises a confirmation; the latest
     * dialog is that confirmation.
     */
    private static AlertDialog chooseLanguage(SettingsActivity settings, int choice) {
        choose(settings, R.string.SETTINGS_TITLE_LANGUAGES, choice);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A cancelled choice can be made again; the app restarts in it, with its terms and FAQ pages. */
    @Test
    public void languageChoiceRestartsTheAppInIt() {
        SettingsActivity settings = openSettings(toMain());
        AlertDialog cancelled = chooseLanguage(settings, R.string.LANGUAGE_NAME_zh_cn);
        // Cancelling keeps the current language. Choosing again must raise a new dialog rather
        // than show the cancelled one.
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AlertDialog asked = chooseLanguage(settings, R.string.LANGUAGE_NAME_zh_cn);
        assertNotSame(cancelled, asked);
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // After the restart, both the stored language and the app's resources are the chosen ones,
        // so tab titles and settings rows come out translated.
        MainActivity again = followTo(MainActivity.class);
        assertEquals("zh_cn", SettingsUtil.getLanguage(again));
        assertEquals("设置", again.getString(R.string.TAB_TITLE_SETTINGS));
        SettingsActivity chinese = openSettings(again);
        ViewGroup rows = (ViewGroup) chinese.findViewById(R.id.container);
        assertEquals("登录", ((TextView) rows.getChildAt(0).findViewById(com.garlavo.android.R.id.title)).getText().toString());
        // The terms and FAQ addresses carry the current language as a query parameter.
        assertEquals("http://127.0.0.1:8480/pages/tos?lang=zh_cn", openedPage(chinese, R.string.SETTINGS_TITLE_TOS));
        assertEquals("http://127.0.0.1:8480/pages/faq?lang=zh_cn", openedPage(chinese, R.string.SETTINGS_TITLE_FAQ));
    }

    private static int channelCount(MainActivity main) {
        // Opening the Live TV tab rebuilds its list under the current setting before the adapter's
        // entries are counted.
        openTab(main, R.string.TAB_TITLE_LIVE_TV);
        return channelList(main).getAdapter().getCount();
    }

    @Test
    public void subscribedOnlyNarrowsTheChannelList() {
        storeAccount("bob-stored-token");
        MainActivity main = toMain();
        // This account's subscription covers three of the five channels, so "all" gives 5 and
        // "only" gives 3.
        choose(openSettings(main), R.string.SETTINGS_TITLE_SUBSCRIBED, R.string.SETTINGS_TITLE_SUBSCRIBED_ALL);
        assertEquals(5, channelCount(main));
        choose(openSettings(main), R.string.SETTINGS_TITLE_SUBSCRIBED, R.string.SETTINGS_TITLE_SUBSCRIBED_ONLY);
        assertEquals(3, channelCount(main));
    }

    private static String openedPage(SettingsActivity settings, int row) {
        tap(row(settings, row));
        // Each row opens a WebviewActivity, and the result is the last URL its WebView was asked
        // to load.
        WebviewActivity page = (WebviewActivity) AppRun.follow(5000);
        return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void termsFaqAndContactOpenTheirPages() {
        SettingsActivity settings = openSettings(toMain());
        assertEquals("http://127.0.0.1:8480/pages/tos?lang=en_us", openedPage(settings, R.string.SETTINGS_TITLE_TOS));
        assertEquals("http://127.0.0.1:8480/pages/faq?lang=en_us", openedPage(settings, R.string.SETTINGS_TITLE_FAQ));
        // The contact row's page is not on the local server and carries no language parameter.
        assertEquals("https://support.example/contact_us", openedPage(settings, R.string.SETTINGS_TITLE_CONTACT));
    }
}

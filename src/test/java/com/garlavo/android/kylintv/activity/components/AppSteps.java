/*
 * Holds shared steps for the component tests. Each step acts through the views, by clicking,
 * synthesizing touches or setting text, then runs the app with AppRun.runUntil so the effects land
 * before the caller checks them. The main screen's tabs are pages hosted by MainActivity as an
 * ActivityGroup, which is why tab lookups and result delivery go through its current activity. An
 * account can be stored before toMain, so the app picks it up when it starts.
 */
package com.garlavo.android.kylintv.activity.components;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ComponentCaller;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garlavo.android.framework.activity.BaseActivity;
import com.garlavo.android.kylintv.bean.CustomData;
import com.garlavo.android.kylintv.util.SettingsUtil;
import com.garlavo.android.kylintv.widget.KylinTvHScrollView;
import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.android.tools.AppRun;
import com.garlavo.android.tools.StandInServerRule;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

/**
 * A tablet user's steps through the main screen and its settings tab, for the tests of sign-in,
 * settings and session.
 */
final class AppSteps {

    /**
     * Static steps only; the class is never instantiated.
     */
    private AppSteps() {
    }

    /**
     * The stand-in server, started before each test and stopped after it.
     */
    static ExternalResource standInServer() {
        return new StandInServerRule();
    }

    /**
     * A signed-in account as the app stores it, taken up at the next start.
     */
    static void storeAccount(String token) {
        CustomData.Account account = new CustomData.Account();
        // Changes go between startEdit and endEdit, which writes them out with the application
        // context.
        account.startEdit();
        account.setHasSignIn(true);
        account.setToken(token);
        account.endEdit(RuntimeEnvironment.getApplication(), true);
    }

    static CustomData.Account account(Activity screen) {
        // This is the account the running main screen holds, while storedAccount reads the
        // persisted copy; comparing the two shows whether a change was saved.
        return ((CustomData) ((MainActivity) screen).getCustomData()).account;
    }

    static CustomData.Account storedAccount() {
        return SettingsUtil.getAccount(RuntimeEnvironment.getApplication());
    }

    /**
     * Follows the activities that the app starts until one of the type.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T followTo(Class<T> type) {
        Activity next;
        do {
            // Each follow waits up to 20 s, and activities of other types are passed over. A null
            // from follow ends the loop and is returned as null.
            next = AppRun.follow(20000);
        } while (next != null && !type.isInstance(next));
        return (T) next;
    }

    /**
     * Starts the app and goes to its main screen.
     */
    static MainActivity toMain() {
        AppRun.launch();
        return followTo(MainActivity.class);
    }

    /**
     * Picks the main screen's tab of that title and returns its page.
     */
    static Activity openTab(MainActivity main, int title) {
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.nav_tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Matches on the tab's shown text against the resource string, so the lookup does not
            // depend on tab order.
            if (main.getString(title).contentEquals(((TextView) tabs.getChildAt(i)).getText())) {
                tabs.getChildAt(i).performClick();
                // The condition never holds, so this simply runs the app for 300 ms to let the tab
                // switch settle.
                AppRun.runUntil(() -> false, 300);
                return main.getCurrentActivity();
            }
        }
        throw new AssertionError("No tab " + main.getString(title));
    }

    /**
     * The channel list of the main screen's channel page, once loaded.
     */
    static KylinTvHScrollView channelList(MainActivity main) {
        KylinTvHScrollView list = (KylinTvHScrollView) main.getCurrentActivity().findViewById(R.id.title_scroll);
        // Waits up to 10 s for the adapter. It returns the list even if the adapter never arrives,
        // leaving the caller's checks to fail.
        AppRun.runUntil(() -> list.getAdapter() != null, 10000);
        return list;
    }

    static SettingsActivity openSettings(MainActivity main) {
        return (SettingsActivity) openTab(main, R.string.TAB_TITLE_SETTINGS);
    }

    /**
     * The child of the group whose text view (a row's title, a choice's name) shows that text.
     */
    static View item(ViewGroup group, int textId, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView view = (TextView) group.getChildAt(i).findViewById(textId);
            // contentEquals compares character content, since getText returns a CharSequence that
            // need not be a String. The first matching child wins, and every child must contain a
            // view with textId.
            if (text.contentEquals(view.getText())) {
                return group.getChildAt(i);
            }
        }
        throw new AssertionError("No item " + text);
    }

    static View row(SettingsActivity settings, int title) {
        // The title view id comes from the com.garlavo.android R class, not the app's own R.
        return item((ViewGroup) settings.findViewById(R.id.container), com.garlavo.android.R.id.title,
                settings.getApplicationContext().getResources().getString(title));
    }

    /**
     * Checks a settings row and picks its choice of that name.
     */
    static void choose(SettingsActivity settings, int title, int choice) {
        View row = row(settings, title);
        // The first tap opens the row, so its choices are shown in contentContainer; the second
        // tap picks the named choice there.
        tap(row);
        tap(item((ViewGroup) row.findViewById(R.id.contentContainer), R.id.name, settings.getString(choice)));
    }

    static void tap(View view) {
        long time = SystemClock.uptimeMillis();
        // A down event at (1,1) and an up event 50 ms later form a short press the view treats as
        // a click; the app then runs for 200 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        AppRun.runUntil(() -> false, 200);
    }

    static void signIn(SignInActivity signIn, String userName, String password) {
        ((TextView) signIn.findViewById(R.id.username)).setText(userName);
        ((TextView) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.sign_in).performClick();
    }

    /**
     * Hands the finished activity's result to the main screen's page that started it for the
     * request code, as the system does for a page of an ActivityGroup (Robolectric's
     * receiveResult skips the group).
     */
    static void returnResult(MainActivity main, Activity finished, int requestCode) {
        // Calls ActivityGroup's dispatchActivityResult by reflection, with the current page's id
        // as the target, so the result reaches that page. The parameter types must match that
        // method's signature in the SDK Robolectric runs, or the reflective call fails.
        ReflectionHelpers.callInstanceMethod(ActivityGroup.class, main, "dispatchActivityResult",
                ClassParameter.from(String.class, ((BaseActivity) main.getCurrentActivity()).getPageId()),
                ClassParameter.from(int.class, requestCode),
                ClassParameter.from(int.class, shadowOf(finished).getResultCode()),
                ClassParameter.from(Intent.class, shadowOf(finished).getResultIntent()),
                ClassParameter.from(ComponentCaller.class, null),
                ClassParameter.from(String.class, "result"));
    }
}

/*
 * Builds one radio button per config tab in this screen's group; checking a button clears the
 * shown pages and starts that tab's first page. Keys pass through three stages. dispatchKeyEvent
 * lets the dial panel take digits while a channels holder is registered. onKeyDown lets a channel
 * page take media keys and then hands channel and direction keys to the holder. onKeyUp closes the
 * screen on Back unless the page takes it. A repeating task polls the session, and an account
 * receiver, unregistered in onDestroy, restarts the tabbed page.
 */
package com.garlavo.android.kylintv.activity.components;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garlavo.android.common.exception.ConnectionException;
import com.garlavo.android.common.exception.NotFoundException;
import com.garlavo.android.common.exception.ParserException;
import com.garlavo.android.common.task.TaskError;
import com.garlavo.android.common.util.ParseUtil;
import com.garlavo.android.framework.activity.BaseActivityGroup;
import com.garlavo.android.framework.config.TabItem;
import com.garlavo.android.kylintv.activity.BaseTabbedActivity;
import com.garlavo.android.kylintv.activity.ChannelActivity;
import com.garlavo.android.kylintv.bean.CustomData;
import com.garlavo.android.kylintv.bean.auth.SessionPollResult;
import com.garlavo.android.kylintv.holder.tabbed.channel.ChannelsHolder;
import com.garlavo.android.kylintv.util.AuthHelper;
import com.garlavo.android.kylintv.widget.KylinTvDialPanel;
import com.garlavo.android.kylintv.widget.KylinTvReceiver;
import com.garlavo.android.tablet.kylintv.R;

/**
 * The tablet's main screen: a tab for each tab of config.xml, whose page is shown below the tabs.
 * Remote keys that the page leaves go to its channels holder: channel up and down, and digits to
 * dial a channel. The TV's main screen (TVMainActivity) builds on it.
 */
public class MainActivity extends BaseActivityGroup implements KylinTvDialPanel.DialListener {

    /**
     * The group of config.xml's tabs that the tablet's navigation shows.
     */
    public static final int TAB_GROUP = 0;

    protected RadioGroup mNavTabs;
    protected KylinTvDialPanel mDialPanel;
    /**
     * Set by a page through setChannelsHolder; while it is null, no channel keys or dialing are
     * handled here.
     */
    private ChannelsHolder mChannelsHolder;
    /**
     * Kept so that onDestroy unregisters the same receiver that onCreate registered.
     */
    private KylinTvReceiver mAccountReceiver;

    /**
     * Debug keys are not part of this build: no key is taken.
     *
     * @return whether the key was a debug key.
     */
    public static boolean interceptDebugKeyEvent(Activity activity, KeyEvent event) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLayout can be overridden, so a subclass's layout must still provide main_content,
        // nav_tabs and dial_panel for the casts and calls below.
        setContentView(getLayout());
        setMainContent((LinearLayout) findViewById(R.id.main_content));
        mNavTabs = (RadioGroup) findViewById(R.id.nav_tabs);
        mDialPanel = (KylinTvDialPanel) findViewById(R.id.dial_panel);
        mDialPanel.setDialListener(this);
        for (final TabItem tab : getConfigManager().getTabs()) {
            // Tabs of other groups are skipped, so a subclass shows another set by overriding
            // getTabGroup.
            if (tab.getGroup() != getTabGroup()) {
                continue;
            }
            RadioButton button = (RadioButton) getLayoutInflater().inflate(R.layout.comp_base_tabbed_tab, mNavTabs, false);
            button.setText(tab.getText());
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The listener fires for both the newly checked and the unchecked button; only
                    // the checked one acts.
                    if (isChecked) {
                        onTabChosen();
                        clearAllPages();
                        // A tab must list at least one page; its first page is the one started.
                        startActivity(tab.getPages().get(0).getId());
                    }
                }
            });
            mNavTabs.addView(button);
        }
        // Checking the first button fires its listener, so the first tab's page opens at startup;
        // with no tabs in the group, nothing opens.
        if (mNavTabs.getChildCount() > 0) {
            ((RadioButton) mNavTabs.getChildAt(0)).setChecked(true);
        }
        pollSession();
        KylinTvReceiver.register(this, mAccountReceiver = accountReceiver());
    }

    @Override
    protected void onDestroy() {
        KylinTvReceiver.unregister(this, mAccountReceiver);
        super.onDestroy();
    }

    protected int getLayout() {
        return R.layout.main_tablet;
    }

    /**
     * @return the group of config.xml's tabs that this screen's navigation shows.
     */
    protected int getTabGroup() {
        return TAB_GROUP;
    }

    /**
     * Called when a tab is chosen, before the pages of the last one go.
     */
    protected void onTabChosen() {
    }

    /**
     * A receiver that starts the screen's tabbed page (channels, VOD) again on a sign-in, a
     * sign-out or the end of the session, so that the page loads what the account may now see.
     */
    private KylinTvReceiver accountReceiver() {
        // All three account events do the same thing: only a current page that is a
        // BaseTabbedActivity is restarted, and other pages are left alone.
        return new KylinTvReceiver(new KylinTvReceiver.AccountEventsListener() {
            @Override
            public void onSignIn() {
                Activity page = getCurrentActivity();
                if (page instanceof BaseTabbedActivity) {
                    ((BaseTabbedActivity) page).restart();
                }
            }

            @Override
            public void onLogout() {
                onSignIn();
            }

            @Override
            public void onSessionInvalid() {
                onSignIn();
            }
        });
    }

    /**
     * Polls the sign-in service's session every sessionPollInterval seconds, also while another
     * screen covers the main screen. When the service says that the signed-in session is gone, the
     * account is signed out and the session-invalid event is sent.
     */
    private void pollSession() {
        // The same account object is checked at each poll, so a sign-in made after startup is
        // seen.
        final CustomData.Account account = ((CustomData) getCustomData()).account;
        // Config seconds become milliseconds, so "30" gives 30000; a missing, non-numeric, zero or
        // negative value means polling never starts.
        long interval = ParseUtil.parseInt(getConfigManager().getValue("sessionPollInterval"), 0) * 1000L;
        if (interval <= 0) {
            return;
        }
        new Task<SessionPollResult>() {
            private String mCookie;

            @Override
            protected boolean onPreExecute(boolean fromRefresh) {
                // Captured before the background call, so doInBackground reads a fixed value; it
                // is null when no one is signed in.
                mCookie = account.hasSignIn() ? account.getCookie() : null;
                return true;
            }

            @Override
            protected SessionPollResult doInBackground() throws NotFoundException, ConnectionException, ParserException {
                return AuthHelper.doSessionPoll(mCookie);
            }

            @Override
            protected void onPostExecute(SessionPollResult result, boolean fromRefresh) {
                // An anonymous poll never signs anyone out, and an account already signed out
                // during the call is not cleared again.
                if (mCookie != null && !result.isLoggedIn() && account.hasSignIn()) {
                    account.clear(MainActivity.this);
                    KylinTvReceiver.fireSessionInvalid(MainActivity.this);
                }
            }

            @Override
            protected void onError(TaskError error, boolean fromRefresh) {
            }

            @Override
            protected boolean refreshable(SessionPollResult result, TaskError error) {
                return true;
            }
        }.refresh(interval, true);
    }

    @Override
    protected Margin getMargin() {
        // Pages fill the content area with no margin on any side.
        return new Margin(0, 0, 0, 0);
    }

    @Override
    protected Class<?> getLauncherClass() {
        // Also the class that onLastPageRemoved starts again.
        return SplashActivity.class;
    }

    /**
     * A tab's page that closes itself (the settings after a sign-in, a sign-out or a language
     * choice) starts the app again, which takes up the stored account and language.
     */
    @Override
    public void onLastPageRemoved(String pageId) {
        // NEW_TASK with CLEAR_TASK removes every activity of the task before the launcher starts,
        // so no old screen stays beneath it.
        startActivity(new Intent(this, getLauncherClass()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    /**
     * Hides the tabs while a video is full screen.
     */
    public void setFullScreen(boolean fullScreen) {
        // Only the tab bar is hidden; the page area and the dial panel keep their visibility.
        mNavTabs.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
    }

    /**
     * @param channelsHolder the holder that takes the channel keys, or null when it stops.
     */
    public void setChannelsHolder(ChannelsHolder channelsHolder) {
        mChannelsHolder = channelsHolder;
    }

    @Override
    public void onDial(int number) {
        // Dialed numbers are dropped while no holder is registered.
        if (mChannelsHolder != null) {
            mChannelsHolder.changeChannel(number);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mChannelsHolder != null) {
            // The holder knows how many digits its ranks have only once its channels have loaded.
            mDialPanel.setMax(mChannelsHolder.getMaxDigit());
            // A key the panel takes is consumed before the activity or the page sees it; other
            // keys continue through the usual dispatch.
            if (mDialPanel.interceptKeyEvent(event)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Activity page = getCurrentActivity();
        // A channel page gets media keys before any channel mapping.
        if (page instanceof ChannelActivity && ((ChannelActivity) page).interceptMediaKey(keyCode)) {
            return true;
        }
        if (mChannelsHolder != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_CHANNEL_UP:
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    // Channel up and down are consumed here and reach nothing else.
                    mChannelsHolder.handleChannelKeyEvent(keyCode);
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Left and right go to the holder with the dial panel, but break rather than
                    // return, so super.onKeyDown still gets them.
                    mChannelsHolder.channelUpKeyEvent(keyCode, mDialPanel);
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key up and always consumed: the screen finishes unless the current
        // page is a ChannelActivity that takes the Back itself.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Activity page = getCurrentActivity();
            if (!(page instanceof ChannelActivity) || !((ChannelActivity) page).interceptBackEvent()) {
                finish();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}

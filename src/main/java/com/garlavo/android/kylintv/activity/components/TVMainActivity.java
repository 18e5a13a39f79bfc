package com.garlavo.android.kylintv.activity.components;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garlavo.android.framework.activity.BaseActivityGroup;
import com.garlavo.android.framework.config.TabItem;
import com.garlavo.android.kylintv.fragment.VideoInnerFragment;
import com.garlavo.android.kylintv.holder.BaseTabbedHolder;
import com.garlavo.android.kylintv.holder.tabbed.channel.TVChannelsHolder;
import com.garlavo.android.kylintv.widget.KylinTvDialPanel;
import com.garlavo.android.kylintv.widget.KylinTvReceiver;
import com.garlavo.android.tablet.kylintv.R;

/**
 * The TV's main screen: a navigation bar with a tab for each tab of config.xml, whose page is shown
 * below it. The channel page's holder plays its channel in an inner player fragment, and remote
 * keys that the page leaves go to that holder: channel up and down, left and right while full
 * screen, and digits to dial a channel.
 */
public class TVMainActivity extends BaseActivityGroup implements KylinTvDialPanel.DialListener {

    /**
     * The group of config.xml's tabs that the TV's navigation shows.
     */
    public static final int TAB_GROUP = 1;

    public static TVMainActivity instance;

    public VideoInnerFragment videoInnerFragment;

    private View mNavBar;
    private RadioGroup mNavTabs;
    private KylinTvDialPanel mDialPanel;
    private TVChannelsHolder mChannelsHolder;
    private KylinTvReceiver mAccountReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.main_tv);
        setMainContent((LinearLayout) findViewById(R.id.main_content));
        mNavBar = findViewById(R.id.nav_bar);
        mNavTabs = (RadioGroup) findViewById(R.id.nav_tabs);
        mDialPanel = (KylinTvDialPanel) findViewById(R.id.dial_panel);
        mDialPanel.setDialListener(this);
        for (final TabItem tab : getConfigManager().getTabs()) {
            if (tab.getGroup() != TAB_GROUP) {
                continue;
            }
            RadioButton button = (RadioButton) getLayoutInflater().inflate(R.layout.comp_base_tabbed_tab, mNavTabs, false);
            button.setText(tab.getText());
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        videoInnerFragment = null;
                        GlobalData.videoInnerFragment = null;
                        clearAllPages();
                        startActivity(tab.getPages().get(0).getId());
                    }
                }
            });
            mNavTabs.addView(button);
        }
        if (mNavTabs.getChildCount() > 0) {
            ((RadioButton) mNavTabs.getChildAt(0)).setChecked(true);
        }
        MainActivity.pollSession(this);
        KylinTvReceiver.register(this, mAccountReceiver = MainActivity.accountReceiver(this));
    }

    @Override
    protected void onDestroy() {
        KylinTvReceiver.unregister(this, mAccountReceiver);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    protected Margin getMargin() {
        return new Margin(0, 0, 0, 0);
    }

    @Override
    protected Class<?> getLauncherClass() {
        return SplashActivity.class;
    }

    /**
     * A tab's page that closes itself (the settings after a sign-in, a sign-out or a language
     * choice) starts the app again, which takes up the stored account and language.
     */
    @Override
    public void onLastPageRemoved(String pageId) {
        startActivity(new Intent(this, getLauncherClass()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    /**
     * Shows the navigation bar and moves the focus to its checked tab.
     */
    public void showFocusedNabBar() {
        mNavBar.setVisibility(View.VISIBLE);
        mNavTabs.setVisibility(View.VISIBLE);
        View checked = mNavTabs.findViewById(mNavTabs.getCheckedRadioButtonId());
        if (checked != null) {
            checked.requestFocus();
        }
    }

    /**
     * @param channelsHolder the holder that takes the channel keys, or null when it stops.
     */
    public void setChannelsHolder(TVChannelsHolder channelsHolder) {
        mChannelsHolder = channelsHolder;
    }

    /**
     * Plays the url in the inner player of the holder's page, creating the player the first time.
     */
    public void addPlayerPannel(String url, TVChannelsHolder holder) {
        GlobalData.tvChannelsHolder = holder;
        if (videoInnerFragment != null && videoInnerFragment.isAdded()) {
            videoInnerFragment.playVideo(url);
            return;
        }
        try {
            videoInnerFragment = VideoInnerFragment.newInstance(url, null, holder);
            GlobalData.videoInnerFragment = videoInnerFragment;
            holder.getContext().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.videoFragment, videoInnerFragment).commitAllowingStateLoss();
        } catch (BaseTabbedHolder.AlreadyDestroyedException ignore) {
        }
    }

    @Override
    public void onDial(int number) {
        if (mChannelsHolder != null && videoInnerFragment != null) {
            mChannelsHolder.changeChannel(number, videoInnerFragment);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mChannelsHolder != null) {
            // The holder knows its ranks' digit count only once its channels have loaded.
            mDialPanel.setMax(mChannelsHolder.getMaxDigit());
            if (mDialPanel.interceptKeyEvent(event)) {
                return true;
            }
            // Left and right zap while a live channel is full screen with its controls hidden,
            // before the hidden controls, which keep the focus, take them to show themselves.
            int keyCode = event.getKeyCode();
            if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                    && videoInnerFragment != null && !videoInnerFragment.isControlsOverlayVisible()
                    && videoInnerFragment.getTelevisionCommonVideoView().isFullScreen()
                    && videoInnerFragment.getTelevisionCommonVideoView().isLive()) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    mChannelsHolder.channelUpKeyEvent(keyCode, mDialPanel, videoInnerFragment);
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mChannelsHolder != null && videoInnerFragment != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_CHANNEL_UP:
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    mChannelsHolder.handleChannelKeyEvent(keyCode, videoInnerFragment);
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (videoInnerFragment != null && videoInnerFragment.getTelevisionCommonVideoView().isFullScreen()) {
                videoInnerFragment.setController(View.INVISIBLE);
                videoInnerFragment.getTelevisionCommonVideoView().setFullScreen(false);
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}

/*
 * Runs the TV main screen and routes remote-control keys to the channel page's holder and its
 * inner player. The holder registers itself through setChannelsHolder and hands streams to
 * addPlayerPannel, which creates the VideoInnerFragment once and reuses it while it stays added.
 * Keys pass through dispatchKeyEvent (dial panel, then left/right zapping), onKeyDown (channel
 * up/down) and onKeyUp (back). Choosing a tab drops the player references so the next play creates
 * a fresh one. The static instance and GlobalData hold the live activity, holder and fragment for
 * other code.
 */
package com.garlavo.android.kylintv.activity.components;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.garlavo.android.kylintv.fragment.VideoInnerFragment;
import com.garlavo.android.kylintv.holder.BaseTabbedHolder;
import com.garlavo.android.kylintv.holder.tabbed.channel.TVChannelsHolder;
import com.garlavo.android.tablet.kylintv.R;

/**
 * The TV's main screen: the main screen with a navigation bar for the TV's tabs of config.xml. The
 * channel page's holder plays its channel in an inner player fragment, and remote keys that the
 * page leaves go to that holder: channel up and down, left and right while full screen, and digits
 * to dial a channel.
 */
public class TVMainActivity extends MainActivity {

    /**
     * The group of config.xml's tabs that the TV's navigation shows.
     */
    public static final int TAB_GROUP = 1;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points here. A newer activity
     * created before an older one is destroyed therefore keeps its reference.
     */
    public static TVMainActivity instance;

    /**
     * Null until the first addPlayerPannel and again after a tab change. Every key path checks it
     * before use.
     */
    public VideoInnerFragment videoInnerFragment;

    private View mNavBar;
    /**
     * While null, all channel key handling is skipped and keys go to the superclass.
     */
    private TVChannelsHolder mChannelsHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        mNavBar = findViewById(R.id.nav_bar);
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    protected int getLayout() {
        return R.layout.main_tv;
    }

    @Override
    protected int getTabGroup() {
        return TAB_GROUP;
    }

    /**
     * The inner player goes with the channel page.
     */
    @Override
    protected void onTabChosen() {
        // With both references gone, the next addPlayerPannel builds and attaches a new fragment
        // instead of reusing the old one.
        videoInnerFragment = null;
        GlobalData.videoInnerFragment = null;
    }

    /**
     * Shows the navigation bar and moves the focus to its checked tab.
     */
    public void showFocusedNabBar() {
        mNavBar.setVisibility(View.VISIBLE);
        mNavTabs.setVisibility(View.VISIBLE);
        // With no tab checked the id is -1, findViewById finds nothing, and the focus stays where
        // it is.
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
        // The holder is recorded even when the existing player is reused.
        GlobalData.tvChannelsHolder = holder;
        // A fragment that exists but is no longer added is not reused; a new one replaces it.
        if (videoInnerFragment != null && videoInnerFragment.isAdded()) {
            videoInnerFragment.playVideo(url);
            return;
        }
        try {
            videoInnerFragment = VideoInnerFragment.newInstance(url, null, holder);
            GlobalData.videoInnerFragment = videoInnerFragment;
            // commitAllowingStateLoss lets the replace go through after the activity has saved its
            // state, where commit would throw. If the holder's page is already destroyed, the
            // exception is swallowed and nothing is attached.
            holder.getContext().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.videoFragment, videoInnerFragment).commitAllowingStateLoss();
        } catch (BaseTabbedHolder.AlreadyDestroyedException ignore) {
        }
    }

    @Override
    public void onDial(int number) {
        // Dialled numbers are dropped unless both a holder and a player exist.
        if (mChannelsHolder != null && videoInnerFragment != null) {
            mChannelsHolder.changeChannel(number, videoInnerFragment);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mChannelsHolder != null) {
            // The holder knows its ranks' digit count only once its channels have loaded.
            mDialPanel.setMax(mChannelsHolder.getMaxDigit());
            // The dial panel sees every key first. A key it consumes, such as a digit, goes no
            // further.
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
                // Only the key-down zaps, but the key-up is consumed too, so neither half reaches
                // the hidden controls.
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
        // Channel up and down are handled here only with a holder and a player. Otherwise they
        // fall through to the superclass.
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
        // Back works on key-up. While the player is full screen, the first back hides the controls
        // and leaves full screen. The next back, when no longer full screen, finishes the
        // activity.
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

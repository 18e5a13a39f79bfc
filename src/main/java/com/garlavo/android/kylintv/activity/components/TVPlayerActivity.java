/*
 * Hosts video playback: readExtras copies the video URL, id, description and the location, alias,
 * pid, eid and title extras into fields, and onCreate uses those fields to build a VideoFragment.
 * onCreate also registers a KylinTvReceiver with this activity as its listener and gives the
 * fragment the account from the application's CustomData. When the receiver reports a logout or an
 * invalid session, the activity finishes if the account no longer counts as signed in. onDestroy
 * unregisters the receiver, and onKeyUp adjusts the playback docks on Back.
 */
package com.garlavo.android.kylintv.activity.components;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.garlavo.android.common.extra.Extras;
import com.garlavo.android.framework.activity.BaseActivity;
import com.garlavo.android.kylintv.CONSTANT;
import com.garlavo.android.kylintv.bean.CustomData;
import com.garlavo.android.kylintv.fragment.VideoFragment;
import com.garlavo.android.kylintv.widget.KylinTvReceiver;
import com.garlavo.android.tablet.kylintv.R;

public class TVPlayerActivity extends BaseActivity implements KylinTvReceiver.AccountEventsListener {

    private String mVideoUrl;
    private String mVideoId;
    private String mVideoDescription;
    private int mVideoType;
    private long vodStartTime;
    private long vodEndTime;
    private String mLocation;
    private String mAlias;
    private String logUrl;
    private String mPid;
    private String mEid;
    private String mTitle;

    private KylinTvReceiver mKylinTvReceiver;
    private VideoFragment mVideoFragment;

    @Override
    protected void readExtras(Bundle savedInstanceState, Bundle extras) {
        super.readExtras(savedInstanceState, extras);
        // Only URL, id and description go through Extras.key with CONSTANT keys; the other five
        // are read by bare literal names, so a sender must use exactly "location", "alias", "pid",
        // "eid" and "title".
        this.mVideoUrl = extras.getString(Extras.key(CONSTANT.K.VIDEO.URL));
        this.mVideoId = extras.getString(Extras.key(CONSTANT.K.VIDEO.ID));
        this.mVideoDescription = extras.getString(Extras.key(CONSTANT.K.VIDEO.DESCRIPTION));
        this.mLocation = extras.getString("location");
        this.mAlias = extras.getString("alias");
        this.mPid = extras.getString("pid");
        this.mEid = extras.getString("eid");
        this.mTitle = extras.getString("title");
    }

    @Override
    protected void onCreate() {
        setContentView(R.layout.activity_player_tv);
        // The receiver is kept in a field so that onDestroy unregisters the same instance that is
        // registered here.
        KylinTvReceiver.register(this, mKylinTvReceiver = new KylinTvReceiver(this));
        mVideoFragment = VideoFragment.newInstance(mVideoUrl, mVideoId, mPid, mEid, mTitle);
        // The cast requires the application's custom data to be a CustomData; hasSignIn later
        // reads the account through the same cast.
        mVideoFragment.setAccount(((CustomData) getCustomData()).account);
        // replace drops any fragment already in video_view_player, so the container holds this
        // player fragment alone.
        getSupportFragmentManager().beginTransaction().replace(R.id.video_view_player, mVideoFragment).commit();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        KylinTvReceiver.unregister(this, mKylinTvReceiver);
    }

    @Override
    public void onSignIn() {

    }

    @Override
    public void onLogout() {
        // The activity closes only when the account reports not signed in; if the account still
        // reports signed in, the event is ignored.
        if (!hasSignIn()) {
            finishThoroughly();
        }
    }

    @Override
    public void onSessionInvalid() {
        if (!hasSignIn()) {
            finishThoroughly();
        }
    }

    /**
     * The default of false is returned when the custom data or its account is null, because the
     * NullPointerException is caught; an IllegalStateException from an account left in edit mode
     * is not caught.
     */
    private boolean hasSignIn() {
        boolean hasSignIn = false;
        try {
            hasSignIn = ((CustomData) getCustomData()).account.hasSignIn();
        } catch (NullPointerException e) {
        }

        return hasSignIn;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Hide the playback controls while the selector dock is shown
                if (mVideoFragment != null && mVideoFragment.getChildFragmentManager().findFragmentById
                        (R.id.playback_selector_dock) != null) {
                    // The controls dock is hidden and setController(0) is called only while the
                    // selector dock child fragment exists; in both branches the event still goes
                    // to super, so normal Back handling follows.
                    mVideoFragment.getTelevisionCommonVideoView().findViewById(R.id.playback_controls_dock)
                            .setVisibility(View.INVISIBLE);
                    mVideoFragment.setController(0);
                    return super.onKeyUp(keyCode, event);
                }
                return super.onKeyUp(keyCode, event);
            default:
                return super.onKeyUp(keyCode, event);
        }
    }
}

/*
 * Full-screen player: readExtras takes the video URL, id and description plus location, alias, pid
 * and eid from the launching extras and picks up the shared channel holder from GlobalData, and
 * onCreate builds a VideoInnerFragment from the URL, id and holder and places it in the
 * video_view_player container. A KylinTvReceiver is registered in onCreate and unregistered in
 * onDestroy, with this activity as its account events listener. updatePlayerpanel replays the last
 * saved video URL in the same fragment.
 */
package com.garlavo.android.kylintv.activity.components;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;

import com.garlavo.android.common.extra.Extras;
import com.garlavo.android.framework.activity.BaseActivity;
import com.garlavo.android.kylintv.CONSTANT;
import com.garlavo.android.kylintv.bean.CustomData;
import com.garlavo.android.kylintv.fragment.TestFragment;
import com.garlavo.android.kylintv.fragment.VideoInnerFragment;
import com.garlavo.android.kylintv.holder.tabbed.channel.TVChannelsHolder;
import com.garlavo.android.kylintv.util.SettingsUtil;
import com.garlavo.android.kylintv.widget.KylinTvReceiver;
import com.garlavo.android.tablet.kylintv.R;

public class TVInnerPlayerActivity extends BaseActivity implements KylinTvReceiver.AccountEventsListener {
	public VideoInnerFragment mVideoFragment;
	private String logUrl;
	private String mVideoUrl;
	private String mVideoId;
	private String mVideoDescription;
	private TVChannelsHolder tvChannelsHolder;
	private String mLocation;
	private String mAlias;
	private String mPid;
	private String mEid;
	private int mVideoType;
    private KylinTvReceiver mKylinTvReceiver;
	private BroadcastReceiver mUpdatePlayerReceiver;
	private TestFragment testFragment;
	private Boolean first_run_player = true;
	private long vodStartTime;
	private long vodEndTime;

	@Override
    protected void readExtras(Bundle savedInstanceState, Bundle extras) {
        super.readExtras(savedInstanceState, extras);
		// Video fields use keys built by Extras.key, while location, alias, pid and eid are read
		// under plain string keys.
		mVideoUrl = extras.getString(Extras.key(CONSTANT.K.VIDEO.URL));
		mVideoId = extras.getString(Extras.key(CONSTANT.K.VIDEO.ID));
		mVideoDescription = extras.getString(Extras.key(CONSTANT.K.VIDEO.DESCRIPTION));
        mLocation = extras.getString("location");
        mAlias = extras.getString("alias");
        mPid = extras.getString("pid");
        mEid = extras.getString("eid");
		tvChannelsHolder = GlobalData.tvChannelsHolder;
	}

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
    }

	@Override
    protected void onCreate() {
		setContentView(R.layout.activity_player_tv);

		first_run_player = false;
        mKylinTvReceiver = new KylinTvReceiver(this);
        KylinTvReceiver.register(this, mKylinTvReceiver);

		mVideoFragment = VideoInnerFragment.newInstance(mVideoUrl, mVideoId, tvChannelsHolder);
	    getSupportFragmentManager().beginTransaction().replace(R.id.video_view_player, mVideoFragment).commit();
	}

	/**
	 * Reads the last video URL from settings and plays it in the existing fragment, so onCreate
	 * must have run first to create mVideoFragment.
	 */
	public void updatePlayerpanel() {
		String url = SettingsUtil.getLastVideoUrl(this);
		mVideoFragment.playVideo(url);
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
		boolean hasSignIn = hasSignIn();
		if (!hasSignIn) {

		}
	}

	@Override
	public void onSessionInvalid() {
		boolean hasSignIn = hasSignIn();
		if (!hasSignIn) {
		}
	}

	/**
	 * A missing custom data object or account throws NullPointerException, which is caught so the
	 * method reports not signed in.
	 */
	private boolean hasSignIn() {
		boolean value = false;
		try {
			value = (((CustomData) getCustomData()).account).hasSignIn();
		} catch (NullPointerException e) {
		}
		return value;
	}
}

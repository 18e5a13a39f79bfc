/*
 * Plays one video full screen from a URL given in the start extras, then reports the playback to a
 * statistics URL. readExtras stores the URL, the video id and the tracking values, and onCreate
 * sets up the controller and back button, registers the account receiver and opens the media with
 * mMediaEventListener. That listener stamps vodStartTime on prepare and vodEndTime on release, and
 * release calls tvdstatlog, which builds logUrl from configuration and runs TvdstatlogTask off the
 * UI thread. On completion the player closes and hands the next episode's ids, derived from
 * mVideoId, to DetailsActivity. Logout or an invalid session closes the player unless the account
 * still reports a sign-in.
 */
package com.garlavo.android.kylintv.activity.components;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.garlavo.android.common.connection.HttpDataService;
import com.garlavo.android.common.exception.ConnectionException;
import com.garlavo.android.common.exception.ParserException;
import com.garlavo.android.common.extra.Extras;
import com.garlavo.android.common.task.TaskError;
import com.garlavo.android.framework.activity.BaseActivity;
import com.garlavo.android.kylintv.CONSTANT;
import com.garlavo.android.kylintv.bean.CustomData;
import com.garlavo.android.kylintv.widget.KylinTvReceiver;
import com.garlavo.android.kylintv.widget.MediaEventListenerImpl;
import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.media.controller.impl.CommonVideoController;
import com.garlavo.media.core.MediaEventListener;
import com.garlavo.media.core.MediaRequest;
import com.garlavo.media.core.NLVideoView;

public class PlayerActivity extends BaseActivity implements KylinTvReceiver.AccountEventsListener
{
	private int mVideoType;
	private String mVideoUrl;
	private String mVideoId;
	private String mVideoDescription;
	private CommonVideoController mVideoController;
	private ImageButton mBack;
	private KylinTvReceiver mKylinTvReceiver;

    /**
     * Tracking values copied into the statistics query; they are read with plain string keys, not
     * through Extras.key like the video fields.
     */
    private String mLocation, mAlias, mPid, mEid;
    /**
     * Written by tvdstatlog just before TvdstatlogTask starts; the task reads this field, not a
     * local copy.
     */
    private String logUrl;
    /**
     * Epoch milliseconds from System.currentTimeMillis; they stay 0 until the matching media event
     * fires, which keeps tvdstatlog from sending.
     */
    private long vodStartTime, vodEndTime;
    
	@Override
	protected void readExtras(Bundle savedInstanceState, Bundle extras) {
		super.readExtras(savedInstanceState, extras);
		mVideoUrl = extras.getString(Extras.key(CONSTANT.K.VIDEO.URL));
		mVideoId = extras.getString(Extras.key(CONSTANT.K.VIDEO.ID));
		mVideoDescription = extras.getString(Extras.key(CONSTANT.K.VIDEO.DESCRIPTION));

        mLocation = extras.getString("location");
        mAlias = extras.getString("alias");
        mPid = extras.getString("pid");
        mEid = extras.getString("eid");
	}

	@Override
	protected void onCreate() {
		setContentView(R.layout.activity_player);

		this.initViewController();

		// Registered here and unregistered in onDestroy, so the two calls must stay paired.
		mKylinTvReceiver = new KylinTvReceiver(this);
		KylinTvReceiver.register(this, mKylinTvReceiver);

		openMedia();
	}

	private void openMedia() {
		MediaRequest request = new MediaRequest(mVideoUrl);
		NLVideoView videoView = (NLVideoView) findViewById(R.id.d_video_view);
		videoView.openMedia(request);
		videoView.addMediaEventListener(mMediaEventListener);
	}

	private final MediaEventListener mMediaEventListener = new MediaEventListenerImpl() {

		@Override
		public void onBufferingCompleted(long arg0) {
		}

		@Override
        public void onError(String error) {
		}

		@Override
        public void onPrepared() {
            vodStartTime = System.currentTimeMillis();
		}
        @Override
        public void onCompletion() {
            finish();
            // Example: mVideoId "ab123_4" gives subsstring "123_4", index 3, Pid "123" and eeid 4,
            // then 5 after the increment. An id with no underscore makes substring(0, -1) throw,
            // and a non-numeric tail makes parseInt throw.
            String subsstring = mVideoId.substring(2);
            int index = subsstring.indexOf("_");
            String Pid = subsstring.substring(0,index);
            int eeid=Integer.parseInt(subsstring.substring(index+1));
            eeid++;//这里用下一集的eid，用于直接播下一集
            String Eid = String.valueOf(eeid);
            DetailsActivity.checkProgram(Pid,Eid,true);
        }

        @Override
        public void onReleaseMedia() {
            vodEndTime = System.currentTimeMillis();
            // The end time is stamped before tvdstatlog, so both times are set when it checks
            // them.
            tvdstatlog();
        }
	};

    /**
     * Returns false whenever any link of the custom data, account chain is null, because the
     * NullPointerException is swallowed.
     */
    private boolean hasSignIn() {
    	boolean signedIn = false;
    	try {
	        signedIn = ((CustomData) getCustomData()).account.hasSignIn();
    	} catch(NullPointerException e) {
    	}
        return signedIn;
    }
	
	private void initViewController() {
		mVideoController = (CommonVideoController) findViewById(R.id.d_video_controller);
		mVideoController.setFullScreen(true);
		mVideoController.setSupportFullScreenControls(false);

		mBack = (ImageButton) findViewById(R.id.m_back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishThoroughly();
            }
        });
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
		// Closes the player only if the account no longer reports a sign-in.
		if(!this.hasSignIn())
			this.finishThoroughly();
	}

	@Override
	public void onSessionInvalid() {
		if(!this.hasSignIn())
			this.finishThoroughly();
	}

    /**
     * Sends a GET to logUrl and logs the reply. Any failure is printed and yields an empty string,
     * and neither onPostExecute nor onError acts on the outcome.
     */
    private class TvdstatlogTask extends Task<String> {

        @Override
        protected boolean onPreExecute(boolean background) {
            return true;
        }

        @Override
        protected String doInBackground() throws Resources.NotFoundException, ConnectionException, ParserException {
            String response="";

            try {

                Log.i("hym", logUrl);
                response = HttpDataService.getRemoteData(logUrl);
                Log.i("hym", response);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s, boolean b) {

        }


        @Override
        protected void onError(TaskError errorType, boolean online) {

        }
    }


    private void tvdstatlog(){

        try {

            String location=mLocation;
            String alias=mAlias;
            String pid=mPid;
            String eid=mEid;
            // uid, region and tenant come from the account held in the application's custom data.
            String uid=((CustomData) getCustomData()).account.getUid();

            String region_in_account = ((CustomData) getCustomData()).account.getRegion();
            CustomData.Region region = null;
            // tenantInfo is looked up by the region name stored on the account.
            if(region_in_account!=null)
                region = ((CustomData) getCustomData()).tenantInfo.get(region_in_account);
            String tenant_in_account = region.tenant;


            // Fills the configured "tvdstatlogUrl" template with these name/value pairs, including
            // the two timestamps as decimal strings.
            String logUrl = getConfigManager().getValue("tvdstatlogUrl", null,
                    new String[]{"playTime", String.valueOf(vodStartTime)},
                    new String[]{"endTime", String.valueOf(vodEndTime)},
                    new String[]{"pid", pid},
                    new String[]{"eid", eid},
                    new String[]{"location", location},
                    new String[]{"alias", alias},
                    new String[]{"playType", "vod"},
                    new String[]{"uid", uid},
                    new String[]{"tenant", tenant_in_account});
              // Copied to the field because the background task reads this.logUrl, not the local
              // variable.
              this.logUrl = logUrl;


            // Sends only when both stamps are set and end is after start. For example, start 1000
            // and end 5000 sends, while a release before onPrepared leaves start at 0 and skips.
            if (vodStartTime>0 && vodEndTime>0 && vodEndTime > vodStartTime)
                new TvdstatlogTask().execute();

        } catch (Exception e) {
            // Any failure while gathering values or building the URL is printed, and no log is
            // sent.
            e.printStackTrace();
        }
	}
}

/*
 * Plays one video full screen, taking its URL, id, description, type and statistics fields from
 * the launch extras. onCreate builds the view and controller, then registers an account receiver;
 * a logout or invalid session closes the screen when no account is left signed in. Controller
 * callbacks stamp the prepare and release times, and release builds a play-statistics URL from
 * config and account data and fetches it on a background task. When loop completion fires for a
 * KylinTv media item, the activity finishes and asks DetailsActivity to check the next episode.
 */
package com.garlavo.android.kylintv.activity.components;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.garlavo.android.common.connection.HttpDataService;
import com.garlavo.android.common.exception.ConnectionException;
import com.garlavo.android.common.exception.ParserException;
import com.garlavo.android.common.extra.Extras;
import com.garlavo.android.common.task.TaskError;
import com.garlavo.android.framework.activity.BaseActivity;
import com.garlavo.android.kylintv.CONSTANT;
import com.garlavo.android.kylintv.bean.CustomData;
import com.garlavo.android.kylintv.util.VideoUtil;
import com.garlavo.android.kylintv.widget.KylinTvReceiver;
import com.garlavo.android.kylintv.widget.KylinTvVideoController;
import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.media.core.bean.MediaInformation;
import com.garlavo.media.core.widget.VideoView;

public class VideoActivity extends BaseActivity implements KylinTvReceiver.AccountEventsListener {

    /**
     * Created in onCreate and set to null in onDestroy, which is what the delayed open in
     * initComponents checks before touching it.
     */
    private VideoView mVideoView;
    private KylinTvVideoController mKylinTvVideoController;

    private String mVideoUrl;
    private String mVideoId;
    private String mVideoDescription;
    private int mVideoType;
    private KylinTvReceiver mKylinTvReceiver;

    private String mLocation;
    private String mAlias;
    private String mPid;
    /**
     * Wall-clock milliseconds; tvdstatlog sends only when both are positive and the end is later
     * than the start.
     */
    private long vodStartTime;
    private long vodEndTime;

    private String mEid;
    /**
     * Written on the UI thread by tvdstatlog and read by TvdstatlogTask on its background run.
     */
    private String logUrl;


    @Override
    protected void readExtras(Bundle savedInstanceState, Bundle extras) {
        super.readExtras(savedInstanceState, extras);
        mVideoUrl = extras.getString(Extras.key(CONSTANT.K.VIDEO.URL));
        mVideoId = extras.getString(Extras.key(CONSTANT.K.VIDEO.ID));
        mVideoDescription = extras.getString(Extras.key(CONSTANT.K.VIDEO.DESCRIPTION));
        mVideoType = extras.getInt(Extras.key(CONSTANT.K.VIDEO.TYPE), 0);

        mLocation = extras.getString("location");
        mAlias = extras.getString("alias");
        mPid = extras.getString("pid");
        mEid = extras.getString("eid");
    }

    @Override
    protected void onCreate() {
        mVideoView = new VideoView(this);
        mVideoView.setBackgroundColor(Color.BLACK);
        setContentView(mVideoView);
        initComponents();
        KylinTvReceiver.register(this, mKylinTvReceiver = new KylinTvReceiver(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        KylinTvReceiver.unregister(this, mKylinTvReceiver);
        if(mVideoView !=null){
            mVideoView.release();
            mVideoView = null;
        }
        if (mKylinTvVideoController != null) {
            mKylinTvVideoController.destroy();
            mKylinTvVideoController = null;
        }
    }

    @Override
    public void onSignIn() {
    }

    @Override
    public void onLogout() {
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

    private void initComponents() {
        VideoUtil.initVideoView(mVideoView);

        // Inflated without a parent; it is attached to the view by setController below.
        mKylinTvVideoController = (KylinTvVideoController) getLayoutInflater().inflate(R.layout.comp_video_controller, null);

        mKylinTvVideoController.setOnVideoEventListener(new KylinTvVideoController.onVideoEventListener() {
            @Override
            public void onError(int what, int extra) {

            }

            @Override
            public void OnPrepared() {
                vodStartTime = System.currentTimeMillis();
            }

            @Override
            public void OnCompletion() {

            }

            @Override
            public void onRelease() {
                vodEndTime = System.currentTimeMillis();
                tvdstatlog();
            }
        });
        mKylinTvVideoController.setOnLoopListener(new KylinTvVideoController.OnLoopListener() {
            @Override
            public void onCompletion() {


                if (mVideoView != null) {

                    MediaInformation mediaInformation = mVideoView.getMediaInformation();
                    if (mediaInformation instanceof VideoUtil.KylinTvMediaInformation) {
                        // finish is called before the id is parsed, so the screen closes even if
                        // parsing below fails.
                        finish();

                        // id is a 4-char prefix followed by "<pid>_<eid>"; play the next episode
                        String subsstring = ((VideoUtil.KylinTvMediaInformation) mediaInformation).id.substring(4);

                        // Example: id "abcd123_7" gives "123_7", index 3, Pid "123" and eeid 8; an
                        // id with no "_" or a non-numeric episode part makes this block throw.
                        int index = subsstring.indexOf("_");

                        String Pid = subsstring.substring(0, index);

                        int eeid = Integer.parseInt(subsstring.substring(index + 1)) + 1;

                        String Eid = String.valueOf(eeid);

                        DetailsActivity.checkProgram(Pid, Eid, true);


                    }

                }


            }
        });
        mVideoView.setController(mKylinTvVideoController);

        // Opening is delayed by 1000 ms; the Handler posts to the thread that created it, here the
        // one running onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The check keeps a destroyed screen or a released view from being opened.
                if (!isDestroyed() && mVideoView != null) {
                    VideoUtil.openVideo(mVideoView, mVideoUrl, VideoUtil.getId(mVideoId, false), mVideoDescription, mVideoType);
                }
            }
        }, 1000);
    }


    /**
     * Any NullPointerException while reading custom data or the account counts as not signed in.
     */
    private boolean hasSignIn() {
        boolean signin;
        try {
            signin = ((CustomData) getCustomData()).account.hasSignIn();
        } catch (NullPointerException e) {
            signin = false;
        }
        return signin;
    }

    /**
     * Any exception while building the URL or starting the task is caught and printed, so a
     * statistics failure never reaches the caller.
     */
    private void tvdstatlog() {
        try {

            String regionCode = ((CustomData) getCustomData()).account.getRegion();
            CustomData.Region region = null;
            if(regionCode !=null){
                region = ((CustomData) getCustomData()).tenantInfo.get(regionCode);
            }
            logUrl = getConfigManager().getValue("tvdstatlogUrl", null, new String[]{
                    "playTime", String.valueOf(vodStartTime),
            }, new String[]{
                    "endTime", String.valueOf(vodEndTime),
            }, new String[]{
                    "pid", mPid,
            }, new String[]{
                    "eid", mEid,
            }, new String[]{
                    "location", mLocation,
            }, new String[]{
                    "alias", mAlias,
            }, new String[]{
                    "playType", "vod",
            }, new String[]{
                    "uid", ((CustomData) getCustomData()).account.getUid(),
            }, new String[]{
                    "tenant", region.tenant
            });

            // Example: start 1000 and end 5000 sends; a release without a prior prepare leaves
            // start at 0 and nothing is sent, though logUrl is still updated.
            if(vodStartTime > 0 && vodEndTime > 0 && vodEndTime>vodStartTime) {
                new TvdstatlogTask()
                        .execute();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private class TvdstatlogTask extends Task<String> {
        @Override
        protected boolean onPreExecute(boolean background) {
            return true;
        }

        @Override
        protected String doInBackground() throws Resources.NotFoundException, ConnectionException, ParserException {

            String s = "";
            try {
                Log.i("hym",logUrl);
                s = HttpDataService.getRemoteData(logUrl);
                Log.i("hym",s);
            } catch (Exception e) {
                e.printStackTrace();
                s = "";
            }

            return s;
        }

        @Override
        protected void onError(TaskError error, boolean background) {
        }

        @Override
        protected void onPostExecute(String result, boolean background) {

        }
    }

}

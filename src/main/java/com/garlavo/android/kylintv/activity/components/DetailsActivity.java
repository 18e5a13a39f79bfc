/*
 * Shows the details page for one video-on-demand program and lets the user play it or one of its
 * episodes. onCreate reads the program from the extras, builds the views, then starts two
 * background tasks: one for the full details and episode list, and one for related programs.
 * Picking an episode runs CheckProgramTask, which asks the server whether the user may watch. When
 * the answer is ready, it chains into VideoTask to fetch the stream path and open the player. A
 * paid program seen while signed out opens the sign-in page, and onActivityResult re-runs the same
 * check on success. The progress dialog, the sign-in wait flag and the two reusable task objects
 * are shared by all of these steps.
 */
package com.garlavo.android.kylintv.activity.components;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garlavo.android.common.connection.HttpDataService;
import com.garlavo.android.common.exception.ConnectionException;
import com.garlavo.android.common.exception.NotFoundException;
import com.garlavo.android.common.exception.ParserException;
import com.garlavo.android.common.extra.Extras;
import com.garlavo.android.common.parser.CommonParser;
import com.garlavo.android.common.task.TaskError;
import com.garlavo.android.common.util.DOMUtil;
import com.garlavo.android.common.util.StringUtil;
import com.garlavo.android.framework.activity.BaseActivity;
import com.garlavo.android.kylintv.CONSTANT;
import com.garlavo.android.kylintv.bean.CustomData;
import com.garlavo.android.kylintv.bean.VodDetail;
import com.garlavo.android.kylintv.bean.VodProgram;
import com.garlavo.android.kylintv.bean.VodPrograms;
import com.garlavo.android.kylintv.util.VideoUtil;
import com.garlavo.android.kylintv.widget.KylinTvHScrollView;
import com.garlavo.android.kylintv.widget.KylinTvReceiver;
import com.garlavo.android.kylintv.widget.adapter.KylinTvHScrollViewAdapter;
import com.garlavo.android.tablet.kylintv.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * Listens for account events through KylinTvReceiver, so sign-in state changes made elsewhere
 * update mAccount while the page is open.
 */
public class DetailsActivity extends BaseActivity implements KylinTvReceiver.AccountEventsListener {

    /**
     * Result codes that CheckProgramTask.doInBackground produces from the server's access answer
     * and that its onPostExecute switches on.
     */
    private final static int PROGRAM_READY = 0X00;
    private final static int PROGRAM_NOT_FREE = 0X01;
    private final static int PROGRAM_NON_WATCH = 0X02;
    private final static int PROGRAM_NO_ACCESS = 0X03;
    private final static int PROGRAM_GEOBLOACK =0x04;
    // constants //////////////////////////////////////////////////////////////
    private static final int REQUEST_CODE_LOGIN = 1;

    private String signInPage;

    private String detailsPage;

    private String mImageBase;

    private VideoTask mVideoTask;

    /**
     * Static so the static checkProgram can reach it; each call to initComponents replaces it, so
     * it belongs to the most recently created page.
     */
    private static CheckProgramTask mCheckProgramTask;

    private CustomData.Account mAccount;

    /**
     * Episode row clicked last; its background is reset to the state drawable when another row is
     * clicked.
     */
    private View mLastEpisodeView;

    private VodProgram mVodProgram;

    private ProgressDialog mProgressDialog;

    private TextView mProgramDesc;

    private TextView mReleaseDate;

    private ScrollView detailMenu;

    private LinearLayout mRatingLayout;

    private TextView mProgramPrice;

    /**
     * Static for the same reason as mCheckProgramTask; checkProgram indexes its children by
     * episode number.
     */
    private static LinearLayout mEpisodeList;

    private View mProgramImage;

    private View mRelatedContentView;

    private View mRelatedLoadingBar;

    private TextView mRelatedErrorText;

    /**
     * True only while a sign-in page opened by CheckProgramTask is pending; onActivityResult
     * re-runs the check only if it is still set.
     */
    private boolean mWaitForSignIn;

    private KylinTvReceiver mKylinTvReceiver;

    /**
     * Playback metadata handed to VideoUtil.openNewVideo; onCreate fills location, alias, title
     * and pid, and VideoTask adds eid just before playback.
     */
    private HashMap vodInfo;

    // methods ////////////////////////////////////////////////////////////////

    @Override
    protected void readExtras(Bundle savedInstanceState, Bundle extras) {
        // The program object is required; without it the page has nothing to show, so a missing
        // one throws at once.
        super.readExtras(savedInstanceState, extras);
        mImageBase = extras.getString(Extras.key(CONSTANT.K.PROGRAM.IMGBASE));
        mVodProgram = (VodProgram) extras.getSerializable(Extras.key(CONSTANT.K.PROGRAM.PROGRAM));
        if (mVodProgram == null) {
            throw new IllegalArgumentException("No program.");
        }
    }

    @Override
    protected void onCreate() {
        mWaitForSignIn = false;

        vodInfo = new HashMap();

        // Keeps a reference to the shared account object, so sign-in changes made through it are
        // seen by the tasks below.
        mAccount = ((CustomData) getCustomData()).account;

        KylinTvReceiver.register(this, mKylinTvReceiver = new KylinTvReceiver(this));

        // The layout must be set before initComponents, because every findViewById there depends
        // on it.
        setContentView(R.layout.page_details);

        initComponents();

        String cid = mVodProgram.getCid();
        String pid = mVodProgram.getId();

        // A program of type "spot", in any letter case, is reported with location "subj"; any
        // other type is passed through unchanged, e.g. "movie" stays "movie".
        vodInfo.put("location", "spot".equalsIgnoreCase(mVodProgram.getType()) ? "subj" : mVodProgram.getType());
        vodInfo.put("alias", cid);
        vodInfo.put("title", mVodProgram.getName());
        vodInfo.put("pid", pid);

        // Both tasks are started after initComponents, because their callbacks touch the views it
        // looks up.
        new RelatedProgramsTask(pid).execute();
        new VodDetailTask(cid, pid).execute();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register call in onCreate so the receiver does not outlive the page.
        KylinTvReceiver.unregister(this, mKylinTvReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_LOGIN) {
            // The flag is read before being cleared so that any later result starts with no
            // pending sign-in; the check re-runs only for result code 1 after a sign-in that
            // CheckProgramTask itself requested.
            boolean temp = mWaitForSignIn;
            mWaitForSignIn = false;
            if (resultCode == 1) {
                if (temp && mCheckProgramTask != null) {
                    // Re-runs the check with the pid and eid kept from the last reset, so the user
                    // goes straight on to the episode they chose.
                    mCheckProgramTask.execute();
                }
            }
        }
    }

    @Override
    public void onSignIn() {
        if (!mAccount.hasSignIn()) {
            mAccount.setHasSignIn(true);
        }
    }

    @Override
    public void onLogout() {
    }

    @Override
    public void onSessionInvalid() {
        // An invalid session closes the page only when the account is not marked as signed in.
        if (!mAccount.hasSignIn()) {
            finishThoroughly();
        }
    }

    private void initComponents() {

        mProgramImage = findViewById(R.id.programImg);
        mRelatedLoadingBar = findViewById(R.id.mProgram_RelatedLoadingBar);
        mRelatedContentView = findViewById(R.id.mProgram_RelatedView);
        mProgramDesc = (TextView) findViewById(R.id.programDesc);
        mReleaseDate = (TextView) findViewById(R.id.programReleaseDate);
        mRatingLayout = (LinearLayout) findViewById(R.id.ratingLayout);
        detailMenu = (ScrollView) findViewById(R.id.detailScrollMenu);
        mProgramPrice = (TextView) findViewById(R.id.programPrice);
        mRelatedErrorText = (TextView) findViewById(R.id.mProgram_RelatedErrorText);
        mEpisodeList = (LinearLayout) findViewById(R.id.programEpisodes);

        mProgressDialog = new ProgressDialog(this);
        mCheckProgramTask = new CheckProgramTask();
        mVideoTask = new VideoTask();

        mProgressDialog.setTitle(null);
        mProgressDialog.setMessage(getString(R.string.VOD_VIDEO_LOADING));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCancelable(true);
        // Cancelling the dialog stops the whole play flow: it drops any pending sign-in resume and
        // destroys both tasks.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mWaitForSignIn = false;
                mCheckProgramTask.destroy();
                mVideoTask.destroy();
            }
        });

        // The image path from the program is appended to the base passed in the extras.
        String imageUrl = mImageBase + mVodProgram.getBig_image();
        if (!StringUtil.isBlankSpace(imageUrl)) {
            loadImage(imageUrl, mProgramImage, null);
        }
        ((TextView)findViewById(R.id.programName)).setText(mVodProgram.getName());

        LinearLayout ratingStars = (LinearLayout)findViewById(R.id.programRating);
        int star = mVodProgram.getStar();
        // Always adds five stars, and the first star of them are yellow; e.g. star = 3 gives three
        // yellow and two white, values of 5 or more give all yellow, and 0 or less gives all
        // white.
        for (int i = 1; i <= 5; i++) {
            ImageView starView = new ImageView(this);
            starView.setImageResource(i <= star ? R.drawable.rating_star_yellow : R.drawable.rating_star_white);
            starView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            starView.setPadding(10, 0, 0, 0);
            ratingStars.addView(starView);
        }
    }

    /**
     * Shows a one-button message dialog with no title, used for every playback error and access
     * answer.
     */
    private void alertMsg(int msg) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(null);
        alertBuilder.setMessage(msg);
        alertBuilder.setNegativeButton(R.string.ALERT_DIALOG_BUTTON_OK, null);
        alertBuilder.show();
    } 

    /**
     * Plays an episode chosen by number from outside this instance, using the static episode list
     * and check task. eid must parse as an integer, and numbers above the child count are ignored.
     * For eid "3" with five rows, the check runs, row index 2 is highlighted and row index 1 goes
     * back to the normal background. Only the row just before the chosen one is reset.
     */
    public static void checkProgram(String pid, String eid, boolean isEpisode) {
    	int indexint = Integer.parseInt(eid);
        int listCount = mEpisodeList.getChildCount();
        if (indexint <= listCount) {
            mCheckProgramTask.reset(pid, eid, isEpisode);
            mCheckProgramTask.execute();
            if (indexint >= 1) {
                mEpisodeList.getChildAt(indexint-1).setBackgroundResource(R.drawable.program_episode_bg_sel);
            }
            if (indexint >= 2) {
                mEpisodeList.getChildAt(indexint-2).setBackgroundResource(R.drawable.program_episode_bg);
            }
        } 
    }

    /**
     * Fetches the stream path for one pid and eid, then opens the player; CheckProgramTask starts
     * it only after access is granted.
     */
    private class VideoTask extends Task<String> {

        private String mPid;

        private String mEid;

        private String mName;

        private String mFeedUrl;

        public void reset(String pid, String eid, String name) {
            mPid = pid;
            mEid = eid;
            mName = name;
        }

        @Override
        protected boolean onPreExecute(boolean refreshing) {
            // The URL is built from the "vodVideoUrl" template only when both ids are present; a
            // failure while building it is ignored.
            if (!StringUtil.hasBlankSpace(mPid, mEid)) {
                String pid = mPid;
                String eid = mEid;
                String feedUrl = null;
                try {
                    feedUrl = getConfigManager().getValue("vodVideoUrl", null, new String[] {
                            "pid", pid }, new String[] { "eid", eid });
                    // Written under the task's lock and read under the same lock in
                    // doInBackground, so the background thread sees the URL built here.
                    synchronized (this) {
                        mFeedUrl = feedUrl;
                    }
                } catch (Exception e) {}
            }
            // Returns true in every case, even when no URL could be built.
            return true;
        }

        @Override
        protected String doInBackground() throws NotFoundException, ConnectionException,
                ParserException {
            String feedUrl;
            synchronized (this) {
                feedUrl = mFeedUrl;
            }
            // No URL means no request; null is returned as the result.
            if (feedUrl == null) {
                return null;
            }
            String data = HttpDataService.getRemoteData(feedUrl);
            Element element = DOMUtil.parse(new ByteArrayInputStream(data.getBytes()))
                    .getDocumentElement();
            String path = null;
            try {
                // Takes the text of the first path element, trimmed and lower-cased; a missing
                // element or empty node throws, and the catch turns that into null.
                path = element.getElementsByTagName("path").item(0).getFirstChild().getNodeValue()
                        .trim().toLowerCase();
            } catch (Exception e) {
                path = null;
            }
            return StringUtil.isBlankSpace(path) ? null : path;
        }

        @Override
        protected void onError(TaskError error, boolean refreshing) {
            // The dialog was shown by CheckProgramTask and stays up through this task, so both
            // outcomes here close it.
            mProgressDialog.dismiss();
            // A missing-data error or no error value at all reads as "not found"; any other error
            // reads as a network problem.
            if (error == TaskError.DATA_NOT_FOUND || error == null) {
                alertMsg(R.string.VIDEO_ERR_NOT_FOUND);
            } else {
                alertMsg(R.string.VIDEO_ERR_NETWORK);
            }
        }

        @Override
        protected void onPostExecute(String result, boolean refreshing) {
            mProgressDialog.dismiss();
            String id = null;
            // The player id is built from "pid_eid", e.g. pid "12" and eid "3" give "12_3", and
            // stays null if either id is missing.
            if (mPid != null && mEid != null) {
                id = VideoUtil.getId(mPid + "_" + mEid, false);
            }
            vodInfo.put("eid", mEid);
            VideoUtil.openNewVideo(DetailsActivity.this, result, id, mName, vodInfo);
        }
    }

    /**
     * Asks the server whether the current user may watch an episode, maps the answer to a
     * PROGRAM_* code and then plays, prompts sign-in or shows a message.
     */
    private class CheckProgramTask extends Task<Integer> {

        private String mPid;

        private String mEid;

        private String mName;

        private String mFeedUrl;

        /**
         * Clears any pending sign-in wait, because a new choice replaces the old one. For episodes
         * the player name gets a suffix, e.g. "Movie" with eid "3" becomes "Movie_EPISODE_3"; a
         * single-part program keeps the plain name.
         */
        public void reset(String pid, String eid, boolean isEpisode) {
            mWaitForSignIn = false;
            mPid = pid;
            mEid = eid;
            mName = mVodProgram.getName();
            if (isEpisode) {
                mName = mName +"_EPISODE_" + eid;
            }

        }

        @Override
        protected boolean onPreExecute(boolean refreshing) {
            mWaitForSignIn = false;
            // Cleared first so that if the URL cannot be built, doInBackground sees null instead
            // of the URL from an earlier episode.
            mFeedUrl = null;
            if (!StringUtil.hasBlankSpace(mPid, mEid)) {
                String pid = mPid;
                String eid = mEid;
                // Signed-out users are checked with an empty uid.
                String uid = mAccount.hasSignIn() ? mAccount.getUid() : "";
                String feedUrl = null;
                try {
                    feedUrl = getConfigManager().getValue("checkProgramUrl", null, new String[] {
                            "pid", pid }, new String[] { "eid", eid }, new String[] { "uid",
                            uid });
                    synchronized (this) {
                        mFeedUrl = feedUrl;
                    }
                } catch (Exception e) {}
            }
            // Shown here and kept open through VideoTask when access is granted; every other
            // outcome dismisses it.
            mProgressDialog.show();
            return true;
        }

        @Override
        protected Integer doInBackground() throws NotFoundException, ConnectionException,
                ParserException {
            String feedUrl;
            synchronized (this) {
                feedUrl = mFeedUrl;
            }
            if (feedUrl == null) {
                return null;
            }
            String data = HttpDataService.getRemoteData(feedUrl);
            Element element = DOMUtil.parse(new ByteArrayInputStream(data.getBytes()))
                    .getDocumentElement();
            // Any code other than the four known ones, or any failure while reading the XML,
            // leaves this as PROGRAM_NO_ACCESS.
            int result = PROGRAM_NO_ACCESS;
            try {
                // The code text is trimmed and lower-cased, so "Free" and " FREE " both match
                // "free".
                String status = element.getElementsByTagName("code").item(0)
                        .getFirstChild().getNodeValue().trim().toLowerCase();
                if ("free".equals(status)) {
                    result = PROGRAM_READY;
                } else if ("nonwatch".equals(status)) {
                    result = PROGRAM_NON_WATCH;
                }
                else if ("geoblock".equals(status)) {
                    result = PROGRAM_GEOBLOACK;
                } else if ("success".equals(status)) {
                    // On "success" the price decides: e.g. "0" or "0.00" give PROGRAM_READY,
                    // "4.99" gives PROGRAM_NOT_FREE, and a missing or non-numeric price falls to
                    // the catch and stays PROGRAM_NO_ACCESS.
                    double price = Double.parseDouble(element.getElementsByTagName("price").item(0)
                            .getFirstChild().getNodeValue().trim().toLowerCase());
                    result = price == 0 ? PROGRAM_READY : PROGRAM_NOT_FREE;
                }
            } catch (Exception e) {}
            return result;
        }

        @Override
        protected void onError(TaskError error, boolean refreshing) {
            mWaitForSignIn = false;
            mProgressDialog.dismiss();
            if (error == TaskError.DATA_NOT_FOUND || error == null) {
                alertMsg(R.string.VIDEO_ERR_NOT_FOUND);
            } else {
                alertMsg(R.string.VIDEO_ERR_NETWORK);
            }
        }

        @Override
        protected void onPostExecute(Integer result, boolean refreshing) {
            mWaitForSignIn = false;
            switch (result) {
                // Access granted: VideoTask takes the same ids and name, and the progress dialog
                // stays up until it finishes.
                case PROGRAM_READY:
                    mVideoTask.reset(mPid, mEid, mName);
                    mVideoTask.execute();
                    break;
                case PROGRAM_NOT_FREE:
                    mProgressDialog.dismiss();
                    // Signed-in users get a "not free" message. Signed-out users are sent to sign
                    // in with the wait flag set, so onActivityResult can repeat this check
                    // afterwards.
                    if (mAccount.hasSignIn()) {
                        alertMsg(R.string.VOD_CHECK_NOT_FREE);
                    } else {
                        mWaitForSignIn = true;
                        startActivityForResult(signInPage, null, REQUEST_CODE_LOGIN);
                    }
                    break;
                case PROGRAM_NON_WATCH:
                    mProgressDialog.dismiss();
                    alertMsg(R.string.VOD_CHECK_NON_WATCH);
                    break;
                // 4 is the value of PROGRAM_GEOBLOACK.
                case 4:
                    mProgressDialog.dismiss();
                    alertMsg(R.string.CHANNEL_GEO_BLOCK);
                    break;
                default:
                    mProgressDialog.dismiss();
                    alertMsg(R.string.VOD_CHECK_NO_ACCESS);
                    break;
            }
        }
    }

    /**
     * Loads the full program details and builds the episode buttons from the episode count.
     */
    private class VodDetailTask extends Task<VodDetail> {

        private final String feedUrl;

        /**
         * The URL is built at construction time in onCreate, so it uses the sign-in state at that
         * moment; a missing cid or pid leaves it null.
         */
        public VodDetailTask(String cid, String pid) {
            if (StringUtil.hasBlankSpace(cid, pid)) {
                feedUrl = null;
            } else {
                String uid = mAccount.hasSignIn() ? mAccount.getUid() : "";
                feedUrl = getConfigManager().getValue("vodDetailUrl", null,
                        new String[] { "cid", cid }, new String[] { "pid", pid },
                        new String[] { "uid", uid });
            }
        }

        @Override
        protected boolean onPreExecute(boolean refreshing) {
            return true;
        }

        @Override
        protected VodDetail doInBackground() throws NotFoundException, ConnectionException,
                ParserException {
            return feedUrl == null ? null : (VodDetail) CommonParser.parse(feedUrl,
                    new VodDetail());
        }

        @Override
        protected void onError(TaskError error, boolean refreshing) {
            // Errors are ignored; the page keeps its layout defaults and no episode buttons are
            // built.
            return;
        }

        @Override
        protected void onPostExecute(VodDetail result, boolean refreshing) {
        	if (mProgramDesc != null) {
				mProgramDesc.setText(result.getFullDescription());
			}
        	if (mReleaseDate != null) {
				// The release-date label is set first and the date appended after it; without a
				// date only the label shows.
				mReleaseDate.setText(R.string.VOD_RELEASE_DATE);
	        	String releaseDate = result.getReleaseDate();
	        	if (releaseDate != null) {
					mReleaseDate.append(releaseDate);
				}
			}
        	
        	if (detailMenu != null) {
				detailMenu.setVisibility(View.VISIBLE);
			}
        	if (mRatingLayout != null) {
        		mRatingLayout.setVisibility(View.VISIBLE);
			}
        	if (mProgramPrice != null) {
				// Same pattern: label, then the price as text, e.g. 4.99 gives the label followed
				// by "4.99".
				mProgramPrice.setText(R.string.VOD_LIST_PRICE);
	        	mProgramPrice.append(String.valueOf(result.getPrice()));
			}
        	
            String pid = result.getId();
            if (!StringUtil.isBlankSpace(pid)) {
                // Episode buttons are built only for a non-blank id and a count of at least one;
                // otherwise the list keeps what it had.
                int count = result.getProgEpisodes();
                if (count > 0) {
                	refreshEpisodeList(pid, count);
                }
            }
        }

        private void refreshEpisodeList(final String pid, final int count) {

            // Removes old rows first so a second load does not duplicate buttons.
            mEpisodeList.removeAllViews();

            LayoutInflater inflater = getInflater();

            for (int i = 1; i <= count; i++) {

                final String eid = String.valueOf(i);

                View view = inflater.inflate(R.layout.item_program_episode_item, mEpisodeList, false);

                TextView episode = (TextView) view.findViewById(R.id.episodeText);
                boolean isEpisode = true;
                String str;
                // A single-part program gets one "play" button whose check is run as a
                // non-episode, so the player name has no suffix. With more parts, numbers are
                // padded to two digits: 3 becomes "03", 12 stays "12", and 100 stays "100".
                if (i == 1 && count == 1) {
                    str = getString(R.string.VOD_PLAY);
                    isEpisode = false;
                } else {
                    str = (eid.length() == 1) ? "0" + eid : eid;
                }
                if (episode != null) {
                    episode.setText(str);
                }
                // Not focusable in touch mode, so a tap fires the click at once instead of first
                // taking focus.
                view.setFocusableInTouchMode(false);
                // Copied into a final local so the click listener captures this row's value.
                final boolean episodeFlag = isEpisode;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only one row is shown as selected: the previous one returns to its state
                        // drawable before the new one is highlighted.
                        if (mLastEpisodeView != null) {
                            mLastEpisodeView.setBackgroundResource(R.drawable.program_episode_state);
                        }

                        v.setBackgroundResource(R.drawable.program_episode_bg_sel);
                        mLastEpisodeView = v;
                        mCheckProgramTask.reset(pid, eid, episodeFlag);
                        mCheckProgramTask.execute();
                    }
                });
                mEpisodeList.addView(view);
            }
            // Gives the first episode initial focus for key or remote navigation.
            if (mEpisodeList.getChildCount() > 0) {
                mEpisodeList.getChildAt(0).requestFocus();
            }
        }
    }

    /**
     * Loads programs related to this one and shows them in a horizontal scroller, switching among
     * loading bar, content and error text.
     */
    private class RelatedProgramsTask extends Task<VodPrograms> {

        private final String feedUrl;

        /**
         * A blank pid leaves the URL null, so doInBackground returns null without a request.
         */
        public RelatedProgramsTask(String pid) {
            if (!StringUtil.isBlankSpace(pid)) {
                feedUrl = getConfigManager().getValue("vodRelatedUrl", null,
                        new String[][] { new String[] { "pid", pid } });
            } else {
                feedUrl = null;
            }
        }

        @Override
        protected boolean onPreExecute(boolean refreshing) {
            mRelatedLoadingBar.setVisibility(View.VISIBLE);
            mRelatedContentView.setVisibility(View.GONE);
            mRelatedErrorText.setVisibility(View.GONE);
            return true;
        }

        @Override
        protected VodPrograms doInBackground() throws NotFoundException, ConnectionException,
                ParserException {
            if (feedUrl == null) {
                return null;
            }
            VodPrograms result = (VodPrograms) CommonParser.parse(feedUrl, new VodPrograms());
            // Null is returned both when parsing yields nothing and when the program array is
            // empty; a result reaches onPostExecute only with at least one program.
            if (result != null) {
                VodProgram[] programs = result.getPrograms();
                if (programs != null && programs.length > 0) {
                    return result;
                }
            }
            return null;
        }

        @Override
        protected void onError(TaskError error, boolean refreshing) {

            // On failure only the error text stays visible, set to the "no related programs"
            // message.
            mRelatedContentView.setVisibility(View.GONE);
            mRelatedLoadingBar.setVisibility(View.GONE);
            mRelatedErrorText.setVisibility(View.VISIBLE);
            mRelatedErrorText.setText(R.string.VOD_NO_RELATED_PROGRAMS);
        }

        @Override
        protected void onPostExecute(VodPrograms result, boolean refreshing) {

            mRelatedLoadingBar.setVisibility(View.GONE);
            mRelatedContentView.setVisibility(View.VISIBLE);

            Button leftBtn = (Button)mRelatedContentView.findViewById(R.id.mKylinProgram_Scrollleft_Button);
            Button rightBtn = (Button)mRelatedContentView.findViewById(R.id.mKylinProgram_Scrollright_Button);
            final KylinTvHScrollView scrollView = (KylinTvHScrollView)mRelatedContentView.findViewById(R.id.mKylinProgram_ScrollView);
            if (leftBtn != null && rightBtn != null && scrollView != null) {

                // The buttons are registered with the scroller and also given click handlers that
                // scroll one page left or right; nothing is wired unless all three views exist in
                // the layout.
                scrollView.initScrollBtns(leftBtn, rightBtn);
                scrollView.setAdapter(new VodProgramListAdapter(result.getPrograms(), result.getImageBase()));
                leftBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        scrollView.pageScroll(View.FOCUS_LEFT);

                    }
                });
                rightBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        scrollView.pageScroll(View.FOCUS_RIGHT);

                    }
                });
            }

        }


    }

    /**
     * Supplies related-program tiles to KylinTvHScrollView; choosing a tile opens the details page
     * for that program.
     */
    private class VodProgramListAdapter extends KylinTvHScrollViewAdapter {
        private VodProgram[] data;

        private String imageBase;

        public VodProgramListAdapter(VodProgram[] data, String imageBase) {
            this.data = data;
            this.imageBase = imageBase;
        }

        @Override
        public View getView(int position, View _convertView, ViewGroup parent) {
            // A new view is inflated for every position; the passed-in view is not reused.
            final View convertView = getLayoutInflater().inflate(
                    R.layout.item_vodprogram_item, null);
            VodProgram program = data[position];
            // A null entry in the array gives no tile view for that position.
            if (program == null) {
                return null;
            }

            View programImg = convertView.findViewById(R.id.programImg);
            final TextView programText = (TextView) convertView.findViewById(R.id.programText);
            final View imgPannel = convertView.findViewById(R.id.programImgPannel);
            // The program is stored on the tile so onSelectView can read it back.
            convertView.setTag(program);

            if (programText != null) {
                String programName = program.getName();
                if (!StringUtil.isBlankSpace(programName)) {
                    programText.setText(programName);
                }
            }

            if (programImg != null) {
                // Prefers the stb image and falls back to the big image when it is blank; either
                // way imageBase is put in front.
                String imageUrl = program.getStb_img();
                if (StringUtil.isBlankSpace(imageUrl)) {
                    imageUrl = program.getBig_image();
                }
                imageUrl = imageBase + imageUrl;
                if (!StringUtil.isBlankSpace(imageUrl)) {
                    loadImage(imageUrl, programImg, null);
                }
            }
            // Program press state.
            programText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // A pressed text gets the focus frame; otherwise the touch asks for focus, so
                    // the focus listener below draws the frame. Returning false lets the normal
                    // touch and click handling go on.
                    if (v.isPressed()) {
                        imgPannel.setBackgroundResource(R.drawable.program_focus_frame);
                    }else{

                        v.requestFocusFromTouch();
                    }
                    return false;
                }
            });
            // Program click state.
            programText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A click on the text is forwarded to the tile view, so both lead to the same
                    // selection handling.
                    convertView.performClick();
                }
            });
            // Program focus or unfocus state.
            programText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    // Focus shows the frame around the image panel; losing focus switches to the
                    // state drawable.
                    if (hasFocus) {
                        imgPannel.setBackgroundResource(R.drawable.program_focus_frame);

                    } else {
                        imgPannel
                                .setBackgroundResource(R.drawable.program_item_focus_state);

                    }
                }
            });
            return convertView;
        }

        @Override
        public void unSelectView(View view, int position) {

            return;
        }

        @Override
        public int getCount() {
            // An adapter built from a null array reports zero tiles.
            return data != null ? data.length : 0;
        }

        @Override
        public void onSelectView(View view, int position) {
            // Uses the same extras keys readExtras reads, so the opened page receives this tile's
            // program and image base.
            Bundle bundle = new Bundle();
            bundle.putString(Extras.key(CONSTANT.K.PROGRAM.IMGBASE), imageBase);
            bundle.putSerializable(Extras.key(CONSTANT.K.PROGRAM.PROGRAM), (VodProgram)view.getTag());
            // This page is finished before the next one starts, so related programs replace each
            // other instead of piling up.
            finishThoroughly();
            startActivity(detailsPage, bundle, false);
        }

    }

}

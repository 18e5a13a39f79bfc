/*
 * Hosts a Leanback playback screen that plays media in a video view, with an overlay of controls
 * and selectors for audio, subtitle and quality tracks. onCreateView looks up the video view,
 * progress bar, error text and control dock in the layout. It then points the media session
 * callback at the video view and builds an adapter and a controls glue, both of which listen to
 * the video view's position and media events. Control clicks arrive through the listener methods
 * and become rewind, forward or seek calls, or open a child selector fragment. A Handler message
 * hides the overlay five seconds after it fades in or after a key press, and fade-out cancels it.
 * onCreateView must run before openMedia or any click handler, since it creates the glue and
 * adapter they use.
 */
package com.garlavo.media.tv.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v17.leanback.app.PlaybackSupportFragment;
import android.support.v17.leanback.app.PlaybackSupportFragmentGlueHost;
import android.support.v17.leanback.widget.PlaybackControlsRow;
import android.support.v17.leanback.widget.PlaybackRowPresenter;
import android.support.v17.leanback.widget.SeekBar;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.media.controller.impl.CommonAudioTrackSelector;
import com.garlavo.media.controller.impl.CommonBitrateSelector;
import com.garlavo.media.controller.impl.CommonTextTrackSelector;
import com.garlavo.media.core.MediaRequest;
import com.garlavo.media.core.NLMediaPlayer;
import com.garlavo.media.core.model.AudioTrack;
import com.garlavo.media.core.model.QualityLevel;
import com.garlavo.media.core.model.TextTrack;
import com.garlavo.media.tv.PrimaryPlaybackControlsGlue;
import com.garlavo.media.tv.TelevisionCommonVideoView;
import com.garlavo.media.tv.adapter.TelevisionMediaControllerAdapter;
import com.garlavo.media.tv.callback.ControllerViewClickListener;
import com.garlavo.media.tv.callback.OnCompletionListener;
import com.garlavo.media.tv.callback.OnControlActionClickListener;
import com.garlavo.media.tv.callback.OnErrorListener;
import com.garlavo.media.tv.callback.OnPreparedListener;
import com.garlavo.media.tv.callback.SupportFeatureCallBack;
import com.garlavo.media.tv.data.VideoAttributeData;
import com.garlavo.media.tv.manager.MediaSessionManager;

import java.util.ArrayList;
import java.util.List;

public class VideoControllerFragment extends PlaybackSupportFragment
        implements ControllerViewClickListener, OnPreparedListener, OnErrorListener, OnCompletionListener, SupportFeatureCallBack

{

    //region Fields and Consts

    private PrimaryPlaybackControlsGlue mPrimaryPlaybackControlsGlue;

    /**
     * Sits between the media session controller and the video view; it is registered as a listener
     * on the video view in initMediaController and removed again in onDestroyView.
     */
    private TelevisionMediaControllerAdapter mTelevisionMediaControllerAdapter;

    private TelevisionCommonVideoView mTelevisionCommonVideoView;

    private TextView mErrorTextView;

    private FrameLayout mCommonControllerView;

    private FrameLayout mCommonControllerBackgroundView;

    /**
     * Delay in milliseconds before the overlay hides itself, passed to sendEmptyMessageDelayed.
     */
    private static final int CONTROL_AUTO_FADE_OUT_TIME = 5000;

    /**
     * Message code for the fade-out message; handleMessage ignores any other code, and
     * removeMessages clears only this one.
     */
    private static final int START_FADE_OUT = 11;

    /**
     * Created with no Looper argument, so the Handler posts to the thread that constructs the
     * fragment, and handleMessage runs there.
     */
    private final Handler mControlAutoFadeOutHandler = new Handler()
    {
        @Override
        public void handleMessage(final Message msg)
        {
            if (msg.what == START_FADE_OUT)
            {
                // While any child selector fragment is on the back stack the overlay is left
                // showing, so an open selector is not hidden by the timer.
                if (getChildFragmentManager().getBackStackEntryCount() <= 0)
                {
                    hideControlsOverlay(true);
                }
            }
        }
    };

    /**
     * Cancels a pending fade-out so the overlay stays up until something else hides it.
     */
    private void stopAutoFadeOutTimer()
    {
        if (mControlAutoFadeOutHandler != null)
        {
            mControlAutoFadeOutHandler.removeMessages(START_FADE_OUT);
        }
    }

    /**
     * Removing before sending keeps at most one pending message, so each call restarts the full
     * 5000 ms countdown instead of queuing a second one.
     */
    private void startAutoFadeOutTimer()
    {
        if (mControlAutoFadeOutHandler != null)
        {
            mControlAutoFadeOutHandler.removeMessages(START_FADE_OUT);
            mControlAutoFadeOutHandler.sendEmptyMessageDelayed(START_FADE_OUT, CONTROL_AUTO_FADE_OUT_TIME);
        }
    }

    //endregion

    //region Base Class Methods
    @Override
    @SuppressLint("RestrictedApi")
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // The base class inflates the playback layout; every ID looked up below must exist in it,
        // or the casts and later calls fail.
        ViewGroup root = (ViewGroup)super.onCreateView(inflater, container, savedInstanceState);
        mCommonControllerBackgroundView = (FrameLayout)root.findViewById(R.id.playback_controls_dock_background);
        mCommonControllerView = (FrameLayout)root.findViewById(R.id.playback_controls_dock);
        ProgressBar progressBar = (ProgressBar)root.findViewById(R.id.progress_bar);
        mErrorTextView = (TextView)root.findViewById(R.id.error_message);
        mTelevisionCommonVideoView = (TelevisionCommonVideoView)root.findViewById(R.id.video_view);
        // supportMinScreen returns false here, so the view is always set to full screen, which
        // onPrepared later checks before showing controls.
        mTelevisionCommonVideoView.setFullScreen(!supportMinScreen());
        mTelevisionCommonVideoView.setOnCompletionListener(this);
        mTelevisionCommonVideoView.setOnErrorListener(this);
        mTelevisionCommonVideoView.setOnPreparedListener(this);
        MediaSessionManager.getInstance();
        MediaSessionManager.init(getContext());
        MediaSessionManager.getInstance().setCallback(new MediaSessionCallback());
        // The base class's progress bar manager then drives this view; onError hides it.
        getProgressBarManager().setProgressBarView(progressBar);
        // Must come after the video view is found, because the adapter and glue register listeners
        // on it, and before the fade listener below, which uses the glue.
        initMediaController();
        setFadeCompleteListener(new OnFadeCompleteListener()
        {
            @SuppressLint("RestrictedApi")
            public void onFadeInComplete()
            {
                // Keeps the base listener behaviour, then calls the fragment's own hook so
                // subclasses can react to fade-in.
                super.onFadeInComplete();
                VideoControllerFragment.this.onFadeInComplete();
                startAutoFadeOutTimer();
                // The seek bar is made focusable only while the overlay is shown; fade-out clears
                // it again.
                mPrimaryPlaybackControlsGlue.getSeekBar().setFocusable(true);
                mCommonControllerBackgroundView.setVisibility(View.VISIBLE);
            }

            @SuppressLint("RestrictedApi")
            public void onFadeOutComplete()
            {
                super.onFadeOutComplete();
                VideoControllerFragment.this.onFadeOutComplete();
                stopAutoFadeOutTimer();
                mPrimaryPlaybackControlsGlue.getSeekBar().setFocusable(false);
                mCommonControllerBackgroundView.setVisibility(View.GONE);
            }
        });
        //Make the seekBar focusable again when focus enters the controls while it is not focusable.
        mCommonControllerView.getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener()
        {
            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus)
            {
                // A null old focus means focus is entering from nowhere; only then is a
                // non-focusable seek bar made focusable again.
                if (oldFocus == null && newFocus != null)
                {
                    SeekBar seekBar = mPrimaryPlaybackControlsGlue.getSeekBar();
                    if (seekBar == null || mPrimaryPlaybackControlsGlue.getSeekBar().isFocusable())
                    {
                        return;
                    }
                    mPrimaryPlaybackControlsGlue.getSeekBar().setFocusable(true);
                }
            }
        });
        //Reset time of auto-hide
        mTelevisionCommonVideoView.setDispatchKeyEventListener(new TelevisionCommonVideoView.OnDispatchKeyEventListener()
        {
            @Override
            public boolean dispatchKeyEvent(KeyEvent keyEvent)
            {
                // Any key that reaches the video view restarts the hide countdown; returning false
                // leaves the key to normal dispatch.
                startAutoFadeOutTimer();
                return false;
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // No background dimming is drawn, so the video stays fully visible behind the controls.
        setBackgroundType(PlaybackSupportFragment.BG_NONE);
        initComponent();
    }

    private void initComponent()
    {
        // Controls start hidden; onPrepared shows them once the media is ready in full screen.
        setController(View.INVISIBLE);
    }

    /**
     * Gives the request to the video view for playback and puts the same title and subtitle on the
     * controls row.
     */
    public void openMedia(MediaRequest mediaRequest, String title, String subTitle)
    {
        mTelevisionCommonVideoView.openMedia(mediaRequest, title, subTitle);
        mPrimaryPlaybackControlsGlue.setSubtitle(subTitle);
        mPrimaryPlaybackControlsGlue.setTitle(title);
    }

    public void initMediaController()
    {
        // Casts the context to Activity, so the fragment must be attached to an Activity for this
        // to work.
        MediaControllerCompat.setMediaController((Activity)getContext(), MediaSessionManager.getInstance().getController());
        mTelevisionMediaControllerAdapter = new TelevisionMediaControllerAdapter(MediaSessionManager.getInstance().getController(), mTelevisionCommonVideoView);
        // The adapter is registered before the glue on both listener lists, so it receives each
        // event first if the view calls listeners in order.
        mTelevisionCommonVideoView.addMediaEventListener(mTelevisionMediaControllerAdapter.getMediaEventListener());
        mTelevisionCommonVideoView.addOnPositionUpdateListener(mTelevisionMediaControllerAdapter.getOnPositionUpdateListener());
        mPrimaryPlaybackControlsGlue = new PrimaryPlaybackControlsGlue(getContext(), mTelevisionMediaControllerAdapter, this, this);
        mPrimaryPlaybackControlsGlue.setHost(new PlaybackSupportFragmentGlueHost(this));
        mTelevisionCommonVideoView.addOnPositionUpdateListener(mPrimaryPlaybackControlsGlue.getOnPositionUpdateListener());
        mTelevisionCommonVideoView.addMediaEventListener(mPrimaryPlaybackControlsGlue.getMediaEventListener());
    }

    @Override
    @SuppressLint("NewApi")
    public void onPause()
    {
        super.onPause();
        // In picture-in-picture mode the overlay is hidden at once, without animation, while the
        // activity is paused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getActivity().isInPictureInPictureMode())
        {
            hideControlsOverlay(false);
        }
    }

    @Override
    public void onDestroyView()
    {
        // Any exception during teardown is swallowed, so a failure in one step skips the rest of
        // the block, including super.onDestroyView.
        try
        {
            // Passing null clears every pending message and callback, so no fade-out fires after
            // the view is gone.
            mControlAutoFadeOutHandler.removeCallbacksAndMessages(null);
            mTelevisionCommonVideoView.removeOnPositionUpdateListener(mTelevisionMediaControllerAdapter.getOnPositionUpdateListener());
            mTelevisionCommonVideoView.removeMediaEventListener(mTelevisionMediaControllerAdapter.getMediaEventListener());
            // The order is: detach the adapter's listeners, release the media, then detach the
            // glue from its host.
            mTelevisionCommonVideoView.releaseMedia();
            mPrimaryPlaybackControlsGlue.setHost(null);
            super.onDestroyView();
        } catch (Exception ignored)
        {
        }
    }

    public void showErrorText(CharSequence message)
    {
        mErrorTextView.setVisibility(View.VISIBLE);
        mErrorTextView.setText(message);
    }

    public void hideErrorText()
    {
        mErrorTextView.setVisibility(View.INVISIBLE);
    }

    /**
     * Routes media session transport commands to the video view; a stop command finishes the host
     * activity.
     */
    private class MediaSessionCallback extends MediaSessionCompat.Callback
    {
        @Override
        public void onPlay()
        {
            if (mTelevisionCommonVideoView != null)
            {
                mTelevisionCommonVideoView.play();
            }

        }

        @Override
        public void onPause()
        {
            if (mTelevisionCommonVideoView != null)
            {
                mTelevisionCommonVideoView.pause();
            }
        }

        @Override
        public void onStop()
        {
            // The null check guards only the stop call; onMediaSessionStop itself does not use the
            // video view.
            if (mTelevisionCommonVideoView != null)
            {
                onMediaSessionStop();
            }
        }
    }
    //endregion

    //region Provide Methods

    public void setController(int controlVisibility)
    {
        // Takes one of the View visibility constants; VISIBLE also requests focus so D-pad input
        // goes into the controls.
        mCommonControllerView.setVisibility(controlVisibility);
        if (controlVisibility == View.VISIBLE)
        {
            mCommonControllerView.setVisibility(View.VISIBLE);
            mCommonControllerView.requestFocus();
        }
    }

    public PlaybackRowPresenter getPlaybackRowPresenter()
    {
        return mPrimaryPlaybackControlsGlue.getPlaybackRowPresenter();
    }

    public PlaybackControlsRow getPlaybackControlsRow()
    {
        return mPrimaryPlaybackControlsGlue.getPlaybackControlsRow();
    }

    public void setOnControlActionClickListener(OnControlActionClickListener onControlActionClickListener)

    {
        mPrimaryPlaybackControlsGlue.setOnControlActionClickListener(onControlActionClickListener);
    }

    //endregion

    //region Callback
    public void onMediaSessionStop()
    {
        // Ending the host activity closes the whole playback screen.
        getActivity().finish();
    }

    @Override
    public void onPlayPauseClick()

    {
    }

    @Override
    public void onClosedCaptionClick()

    {
    }

    @Override
    public void onPictureInPictureClick()

    {
        // Controls are hidden before entering picture-in-picture, and the mode is entered only on
        // API 24 and later when the activity is not already in it.
        setController(View.INVISIBLE);
        Activity activity = (Activity)getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !activity.isInPictureInPictureMode())
        {
            activity.enterPictureInPictureMode();
        }
    }

    public TelevisionCommonVideoView getTelevisionCommonVideoView()
    {
        return mTelevisionCommonVideoView;
    }

    @Override
    public void onMultiAudioClick()

    {
        // The audio, text and quality handlers follow the same path: filter the view's tracks,
        // drop null entries, pair each with its display name, then open the selector tagged with
        // the current track's identifier.
        List<AudioTrack> audioTracks = mTelevisionCommonVideoView.getAudioTracks();
        AudioTrack currentAudioTrack = mTelevisionCommonVideoView.getCurrentAudioTrack();
        CommonAudioTrackSelector.CommonAudioTrackFilter commonAudioTrackFilter = new CommonAudioTrackSelector.CommonAudioTrackFilter();
        audioTracks = commonAudioTrackFilter.doFilter(audioTracks);
        // The filter may return null; an empty list then makes showAttributeFragment return
        // without opening a selector.
        if (audioTracks == null)
        {
            audioTracks = new ArrayList<>();
        }
        ArrayList<VideoAttributeData> list = new ArrayList<>();
        for (AudioTrack item : audioTracks)
        {
            if (item != null)
                list.add(new VideoAttributeData(item, commonAudioTrackFilter.getDisplayName(item)));
        }
        // The tag is the identifier as a string, so identifier 2 becomes "2".
        showAttributeFragment(NLMediaPlayer.getText(getContext(), "nl.player.audiotrack"), R.drawable.m_player_audio_track, "" + currentAudioTrack.identifier, list);
    }

    @Override
    public void onSubTitleClick()

    {
        List<TextTrack> textTracks = mTelevisionCommonVideoView.getTextTracks();
        TextTrack currentTextTrack = mTelevisionCommonVideoView.getCurrentTextTrack();
        CommonTextTrackSelector.CommonTextTrackFilter commonTextTrackFilter = new CommonTextTrackSelector.CommonTextTrackFilter(getContext());
        textTracks = commonTextTrackFilter.doFilter(textTracks);
        if (textTracks == null)
        {
            textTracks = new ArrayList<>();
        }
        ArrayList<VideoAttributeData> list = new ArrayList<>();
        for (TextTrack item : textTracks)
        {
            if (item != null)
                list.add(new VideoAttributeData(item, commonTextTrackFilter.getDisplayName(item)));
        }
        // Unlike the audio and quality handlers, a missing current text track gives an empty tag.
        showAttributeFragment(NLMediaPlayer.getText(getContext(), "nl.player.texttrack"), R.drawable.m_player_text_track, currentTextTrack == null ? "" : "" + currentTextTrack.identifier, list);
    }

    @Override
    public void onQualityClick()

    {
        List<QualityLevel> qualityLevels = mTelevisionCommonVideoView.getQualityLevels();
        QualityLevel currentQualityLevel = mTelevisionCommonVideoView.getCurrentQuality();
        CommonBitrateSelector.CommonBitrateFilter commonQualityFilter = new CommonBitrateSelector.CommonBitrateFilter(getContext());
        qualityLevels = commonQualityFilter.doFilter(qualityLevels);
        if (qualityLevels == null)
        {
            qualityLevels = new ArrayList<>();
        }
        ArrayList<VideoAttributeData> list = new ArrayList<>();
        for (QualityLevel item : qualityLevels)
        {
            if (item != null)
                list.add(new VideoAttributeData(item, commonQualityFilter.getDisplayName(item)));
        }
        // The same tag as audio is built here from the current quality level's identifier.
        showAttributeFragment(NLMediaPlayer.getText(getContext(), "nl.player.videoquality"), R.drawable.m_player_video_track, "" + currentQualityLevel.identifier, list);

    }

    @Override
    public void onRewindClick()

    {
        if (mTelevisionCommonVideoView != null)
        {
            mTelevisionCommonVideoView.rewind();
        }
    }

    @Override
    public void onFastForwardClick()

    {
        if (mTelevisionCommonVideoView != null)
        {
            mTelevisionCommonVideoView.forward();
        }
    }

    /**
     * The offset is passed unchanged to the video view, which does the seek.
     */
    @Override
    public void seekOffset(long value)
    {
        if (mTelevisionCommonVideoView != null)
        {
            mTelevisionCommonVideoView.seekOffset(value);
        }
    }

    /**
     * Nothing happens here when playback completes.
     */
    @Override
    public void onCompletion()
    {
    }

    @Override
    public void onError(CharSequence message)
    {
        // On error the spinner and controls are hidden, so only the message remains on screen.
        getProgressBarManager().hide();
        setController(View.INVISIBLE);
        showErrorText(message);
    }

    @Override
    public void onPrepared()
    {
        // Controls appear only in full screen; the error text is hidden after every successful
        // prepare.
        if (mTelevisionCommonVideoView.isFullScreen())
        {
            setController(View.VISIBLE);
        }
        hideErrorText();
    }
    //endregion

    //region SupportFeatureCallBack Impl
    @Override
    public boolean supportSubtitle()
    {
        // These flags are given to the glue as the SupportFeatureCallBack.
        return true;
    }

    @Override
    public boolean supportCC()
    {
        return true;
    }

    @Override
    public boolean supportMultiAudio()
    {
        return true;
    }

    @Override
    public boolean supportQuality()
    {
        return true;
    }

    @Override
    public boolean supportPictureInPicture()
    {
        // Returning false reports picture-in-picture as unsupported, even though
        // onPictureInPictureClick can enter that mode.
        return false;
    }

    @Override
    public boolean supportMinScreen()
    {
        // Returning false makes onCreateView set the video view to full screen.
        return false;
    }
    //endregion

    protected void showAttributeFragment(String title, int tiRight, String tiLeftTag, ArrayList<VideoAttributeData> list)
    {
        // With 0 or 1 entries a new selector is added; at 2 or more the call returns, so at most
        // two selectors are stacked.
        if (getChildFragmentManager().getBackStackEntryCount() > 1)
            return;
        if (list.size() == 0)
            return;
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // Each selector goes into the selector dock and onto the back stack; while it is there,
        // the fade-out handler leaves the overlay visible.
        fragmentTransaction.add(R.id.playback_selector_dock, VideoAttributeFragment.newLanguageInstance(title, tiRight, tiLeftTag, list));
        fragmentTransaction.addToBackStack("VideoAttributeFragment");
        fragmentTransaction.commit();
    }

    /**
     * Hook called after the base fade-in work and before the hide timer starts; empty here for
     * subclasses to override.
     */
    public void onFadeInComplete()
    {
    }

    /**
     * Hook called after fade-out, before the timer is cancelled and the seek bar loses
     * focusability; empty here.
     */
    public void onFadeOutComplete()
    {
    }
}

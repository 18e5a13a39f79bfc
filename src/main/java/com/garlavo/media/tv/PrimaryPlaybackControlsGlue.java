/*
 * Builds the Leanback transport controls for TV playback. It starts with the base glue's actions,
 * then rewind, fast-forward and optional picture-in-picture, and adds or removes subtitle, audio,
 * quality and closed-caption actions as media events report tracks. Clicks are first offered to an
 * optional OnControlActionClickListener, then routed to a ControllerViewClickListener, and D-pad
 * keys go through a SeekBarWrapper that turns them into seek offsets. Two extra time labels show
 * the controller's seek state, so the row must be bound before positions arrive. While attached to
 * a host, a player callback copies play/pause changes into the shared media session.
 */
package com.garlavo.media.tv;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.support.v17.leanback.media.PlaybackBaseControlGlue;
import android.support.v17.leanback.media.PlaybackGlue;
import android.support.v17.leanback.media.PlaybackGlueHost;
import android.support.v17.leanback.widget.AbstractDetailsDescriptionPresenter;
import android.support.v17.leanback.widget.Action;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.PlaybackControlsRow;
import android.support.v17.leanback.widget.PlaybackRowPresenter;
import android.support.v17.leanback.widget.PlaybackTransportRowPresenter;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v17.leanback.widget.SeekBar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.media.controller.BaseVideoController;
import com.garlavo.media.controller.impl.CommonMediaTimeFormat;
import com.garlavo.media.core.MediaEventListener;
import com.garlavo.media.core.MediaRequest;
import com.garlavo.media.core.OnPositionUpdateSupport;
import com.garlavo.media.core.model.AudioTrack;
import com.garlavo.media.core.model.QualityLevel;
import com.garlavo.media.core.model.TextTrack;
import com.garlavo.media.tv.adapter.TelevisionMediaControllerAdapter;
import com.garlavo.media.tv.callback.ControllerViewClickListener;
import com.garlavo.media.tv.callback.OnControlActionClickListener;
import com.garlavo.media.tv.callback.SupportFeatureCallBack;
import com.garlavo.media.tv.callback.TelevisionMediaControl;
import com.garlavo.media.tv.data.MultiAudioAction;
import com.garlavo.media.tv.data.SubTitleAction;
import com.garlavo.media.tv.manager.MediaSessionManager;
import com.garlavo.media.tv.widget.SeekBarWrapper;

import java.util.List;

/**
 * Acts as the row's key listener and as the SeekBarWrapper's key and change listener, so it
 * receives seek input both raw and already converted to offsets.
 */
public class PrimaryPlaybackControlsGlue extends PausePlaybackTransportControlGluePatch<TelevisionMediaControllerAdapter> implements SeekBarWrapper.OnSeekBarKeyListener, SeekBarWrapper.OnSeekBarChangeListener {

    /**
     * Never added at creation; it appears only when the quality list reported by the control has
     * more than one entry.
     */
    private final PlaybackControlsRow.HighQualityAction mQualityAction;

    private PlaybackControlsRow mPlaybackControlsRow;
    private TelevisionMediaControl mTelevisionMediaControl;
    /**
     * Set in onCreatePrimaryActions; onRefreshComponents uses it without a null check, so no
     * refreshing media event may arrive before the primary actions are created.
     */
    private ArrayObjectAdapter mPrimaryActionsAdapter;
    private final PlaybackControlsRow.PictureInPictureAction mPictureInPictureAction;
    private final PlaybackControlsRow.ClosedCaptioningAction mClosedCaptioningAction;
    private final PlaybackControlsRow.FastForwardAction mFastForwardAction;
    private final PlaybackControlsRow.RewindAction mRewindAction;

    private final MultiAudioAction mMultiAudioAction;
    private final SubTitleAction mSubTitleAction;
    private PlaybackRowPresenter mPlaybackRowPresenter;

    /**
     * Ignores the position it is given and rereads the full seek state from the control, so both
     * labels and the progress bar come from one source.
     */
    private OnPositionUpdateSupport.OnPositionUpdateListener mOnPositionUpdateListener = new OnPositionUpdateSupport.OnPositionUpdateListener() {
        @Override
        public void onPositionUpdate(long currentPosition) {
            PrimaryPlaybackControlsGlue.this.onPositionUpdate();
        }
    };

    /**
     * Optional; when it returns true from onActionClicked, the click is consumed and no default
     * routing happens.
     */
    private OnControlActionClickListener mOnControlActionClickListener;

    private ControllerViewClickListener mControllerViewClickListener;

    /**
     * This field and the wrapper and labels below are filled only when the row view is bound and
     * stay null until then.
     */
    private SeekBar mSeekBar;
    private SeekBarWrapper mSeekBarWrapper;
    private TextView mNLCurrentTimeLabel;
    private TextView mNLTotalTimeLabel;
    private SupportFeatureCallBack mSupportFeatureCallBack;

    /**
     * Each action is created once here; onActionClicked matches clicks by comparing action ids
     * against these instances.
     */
    public PrimaryPlaybackControlsGlue(Context context, TelevisionMediaControllerAdapter impl, ControllerViewClickListener controllerViewClickListener,
                                       SupportFeatureCallBack supportFeatureCallBack) {
        super(context, impl);
        mTelevisionMediaControl = impl.getTelevisionMediaControl();
        mControllerViewClickListener = controllerViewClickListener;
        mSupportFeatureCallBack = supportFeatureCallBack;
        mQualityAction = new PlaybackControlsRow.HighQualityAction(context);

        mPictureInPictureAction = new PlaybackControlsRow.PictureInPictureAction(context);
        mClosedCaptioningAction = new PlaybackControlsRow.ClosedCaptioningAction(context);
        mFastForwardAction = new PlaybackControlsRow.FastForwardAction(context);
        mRewindAction = new PlaybackControlsRow.RewindAction(context);
        mMultiAudioAction = new MultiAudioAction(context);
        mSubTitleAction = new SubTitleAction(context);
    }

    @Override
    public void setControlsRow(PlaybackControlsRow controlsRow) {
        super.setControlsRow(controlsRow);
        mPlaybackControlsRow = controlsRow;
    }

    /**
     * The description presenter reads title and subtitle from the glue passed as the bound item,
     * and the transport presenter wires the seek bar and time labels each time its row is bound.
     */
    @Override
    protected PlaybackRowPresenter onCreateRowPresenter() {
        AbstractDetailsDescriptionPresenter detailsPresenter = new AbstractDetailsDescriptionPresenter() {
            @Override
            protected void onBindDescription(ViewHolder vh, Object item) {
                PlaybackBaseControlGlue glue = (PlaybackBaseControlGlue) item;
                vh.getTitle().setText(glue.getTitle());
                vh.getSubtitle().setText(glue.getSubtitle());
            }
        };

        PlaybackTransportRowPresenter rowPresenter = new PlaybackTransportRowPresenter() {

            @Override
            protected void onBindRowViewHolder(RowPresenter.ViewHolder vh, Object item) {
                super.onBindRowViewHolder(vh, item);
                mSeekBar = (SeekBar) vh.view.findViewById(R.id.playback_progress);

                // The control's fast-forward/rewind offset becomes the step the wrapper uses for
                // each key-driven seek.
                mSeekBarWrapper = new SeekBarWrapper(mSeekBar, mTelevisionMediaControl.getFastForwardRewindOffset());
                mSeekBarWrapper.setOnSeekBarChangeListener(PrimaryPlaybackControlsGlue.this);
                mSeekBarWrapper.setOnSeekBarKeyListener(PrimaryPlaybackControlsGlue.this);


                mNLTotalTimeLabel = (TextView) vh.view.findViewById(R.id.nl_total_time);
                mNLCurrentTimeLabel = (TextView) vh.view.findViewById(R.id.nl_current_time);
                // Shows the empty-time placeholder until the first position update arrives.
                resetPosition();
                // Routes the row's key events to this glue's onKey so the seek wrapper sees them
                // first.
                vh.setOnKeyListener(PrimaryPlaybackControlsGlue.this);
            }

            @Override
            protected void onUnbindRowViewHolder(RowPresenter.ViewHolder vh) {
                super.onUnbindRowViewHolder(vh);
                // Clears the listener so an unbound view no longer forwards keys to this glue.
                vh.setOnKeyListener(null);
            }
        };

        rowPresenter.setDescriptionPresenter(detailsPresenter);
        mPlaybackRowPresenter = rowPresenter;
        return rowPresenter;
    }

    /**
     * The refresh methods insert optional actions at index 3, so the adapter must already hold at
     * least three items when they run, or the insert throws.
     */
    @Override
    protected void onCreatePrimaryActions(ArrayObjectAdapter primaryActionsAdapter) {
        super.onCreatePrimaryActions(primaryActionsAdapter);
        mPrimaryActionsAdapter = primaryActionsAdapter;
        mPrimaryActionsAdapter.getPresenter(null);
        primaryActionsAdapter.add(mRewindAction);
        primaryActionsAdapter.add(mFastForwardAction);
        // Requires both the device check and the callback's permission; either one false leaves
        // the action out.
        if (supportPictureInPicture() && mSupportFeatureCallBack.supportPictureInPicture()) {
            primaryActionsAdapter.add(mPictureInPictureAction);
        }
    }

    /**
     * The external listener gets the first chance; otherwise the id chain picks a handler, and
     * anything unmatched falls through to the base glue.
     */
    @Override
    public void onActionClicked(Action action) {
        if (mOnControlActionClickListener != null) {
            if (mOnControlActionClickListener.onActionClicked(action)) {
                return;
            }
        }
        if (action.getId() == mRewindAction.getId()) {
            rewind();
        } else if (action.getId() == mFastForwardAction.getId()) {
            fastForward();
        } else if (action.getId() == mPictureInPictureAction.getId()) {
            onPictureInPictureClick();
        } else if (action.getId() == mQualityAction.getId()) {
            onQualityClick();
        } else if (action.getId() == mClosedCaptioningAction.getId()) {
            onClosedCaptionClick();
        } else if (action.getId() == mMultiAudioAction.getId()) {
            onMultiAudioClick();
        } else if (action.getId() == mSubTitleAction.getId()) {
            onSubTitleClick();
        } else if (action instanceof PlaybackControlsRow.PlayPauseAction) {
            onPlayPauseClick();
            super.onActionClicked(action);
        } else {
            super.onActionClicked(action);
        }
    }

    /**
     * This and the click methods below only forward to the ControllerViewClickListener passed in
     * the constructor, which must be non-null.
     */
    public void onPlayPauseClick() {
        mControllerViewClickListener.onPlayPauseClick();
    }

    public void onClosedCaptionClick() {
        mControllerViewClickListener.onClosedCaptionClick();
    }

    public void onMultiAudioClick() {
        mControllerViewClickListener.onMultiAudioClick();
    }

    public void onSubTitleClick() {
        mControllerViewClickListener.onSubTitleClick();
    }

    public void rewind() {
        mControllerViewClickListener.onRewindClick();
    }

    public void fastForward() {
        mControllerViewClickListener.onFastForwardClick();
    }


    public void onPictureInPictureClick() {
        mControllerViewClickListener.onPictureInPictureClick();
    }

    public void onQualityClick() {
        mControllerViewClickListener.onQualityClick();
    }

    @Override
    protected void onUpdateProgress() {
        super.onUpdateProgress();
    }

    @Override
    protected void onUpdateDuration() {
        super.onUpdateDuration();
    }

    /**
     * Picture-in-picture needs API 24 or later, and the short-circuit skips the feature lookup on
     * older releases.
     */
    public boolean supportPictureInPicture() {
        return Build.VERSION.SDK_INT >= 24 && getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    @Override
    public PlaybackRowPresenter getPlaybackRowPresenter() {
        return mPlaybackRowPresenter;
    }

    public PlaybackControlsRow getPlaybackControlsRow() {
        return mPlaybackControlsRow;
    }

    public OnPositionUpdateSupport.OnPositionUpdateListener getOnPositionUpdateListener() {
        return mOnPositionUpdateListener;
    }

    public void setOnControlActionClickListener(OnControlActionClickListener onControlActionClickListener) {
        mOnControlActionClickListener = onControlActionClickListener;
    }

    /**
     * Needs the row to be bound, since both labels are dereferenced directly; then lets the base
     * glue refresh its own duration and progress.
     */
    protected void onPositionUpdate() {
        BaseVideoController.SeekState seekState = mTelevisionMediaControl.getSeekState();
        mNLCurrentTimeLabel.setText(seekState.positionString);
        mNLTotalTimeLabel.setText(seekState.durationString);
        onUpdateDuration();
        onUpdateProgress();
    }

    /**
     * The placeholder comes from CommonMediaTimeFormat.formatNone for both labels. Any exception,
     * such as labels not yet bound when media is released, is discarded so the reset simply does
     * nothing.
     */
    protected void resetPosition() {
        try {
            BaseVideoController.MediaTimeFormat format = new CommonMediaTimeFormat(getContext());
            CharSequence none = format.formatNone();
            mNLCurrentTimeLabel.setText(none);
            mNLTotalTimeLabel.setText(none);
            onUpdateDuration();
            onUpdateProgress();
        } catch (Exception e) {
        }
    }

    public SeekBar getSeekBar() {
        return mSeekBar;
    }


    /**
     * Maps the glue's state to PLAYING or PAUSED and pushes it only when it differs from the
     * session's current state, so repeated callbacks cause no extra session updates.
     */
    private final PlaybackGlue.PlayerCallback playPausePlayerCallback = new PlaybackGlue.PlayerCallback() {
        @Override
        public void onPlayStateChanged(PlaybackGlue glue) {
            super.onPlayStateChanged(glue);
            int newState = glue.isPlaying() ?
                    PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
            int oldState = MediaSessionManager.getInstance().getController()
                    .getPlaybackState().getState();
            if (oldState != newState) {
                MediaSessionManager.getInstance().updatePlaybackState(newState);
            }
        }
    };

    /**
     * Registering here and removing in onDetachedFromHost keeps session updates tied to the time
     * the glue has a host.
     */
    @Override
    protected void onAttachedToHost(PlaybackGlueHost host) {
        super.onAttachedToHost(host);
        addPlayerCallback(playPausePlayerCallback);
    }


    @Override
    protected void onDetachedFromHost() {
        super.onDetachedFromHost();
        // mSeekBarWrapper is only created when the row is bound, so it may not exist yet.
        if (mSeekBarWrapper != null) {
            mSeekBarWrapper.destroy();
        }
        // After removal, a detached glue no longer changes the media session state.
        removePlayerCallback(playPausePlayerCallback);
    }

    /**
     * For each feature the callback disables, the action is removed; otherwise it is shown only
     * when the control reports enough choices. Ending with a change notice over the whole adapter
     * makes the row rebind every action, including ones whose state changed in place.
     */
    private void onRefreshComponents() {
        if (mSupportFeatureCallBack.supportSubtitle())
            refreshCommonActionComponents(mSubTitleAction, mTelevisionMediaControl.getTextTracks(), 1);
        else
            removeActionComponents(mSubTitleAction);
        if (mSupportFeatureCallBack.supportMultiAudio())
            refreshCommonActionComponents(mMultiAudioAction, mTelevisionMediaControl.getAudioTracks(), 1);
        else
            removeActionComponents(mMultiAudioAction);
        if (mSupportFeatureCallBack.supportQuality())
            refreshCommonActionComponents(mQualityAction, mTelevisionMediaControl.getQualityLevels(), 1);
        else
            removeActionComponents(mQualityAction);
        if (mSupportFeatureCallBack.supportCC())
            refreshCloseCaptionComponents();
        else
            removeActionComponents(mClosedCaptioningAction);
        mPrimaryActionsAdapter.notifyArrayItemRangeChanged(0, mPrimaryActionsAdapter.size());
    }

    /**
     * Removes only when present, so calling it for an absent action does nothing.
     */
    private void removeActionComponents(PlaybackControlsRow.MultiAction action) {
        if (mPrimaryActionsAdapter.indexOf(action) != -1)
            mPrimaryActionsAdapter.remove(action);
    }

    /**
     * An action appears only with more entries than criticalValue; with 1, two audio tracks add
     * it, while one track, an empty list or null removes it. Adding is skipped when it is already
     * present, so repeated refreshes never duplicate it.
     */
    private void refreshCommonActionComponents(PlaybackControlsRow.MultiAction action, List arrayList, int criticalValue) {
        if (arrayList != null && arrayList.size() > criticalValue) {
            if (mPrimaryActionsAdapter.indexOf(action) == -1)
                mPrimaryActionsAdapter.add(3, action);
        } else {
            removeActionComponents(action);
        }
    }

    /**
     * Unlike the other actions, captions depend on the control's hasClosedCaption flag rather than
     * on the size of a list.
     */
    private void refreshCloseCaptionComponents() {
        if (mTelevisionMediaControl.hasClosedCaption()) {
            if (mPrimaryActionsAdapter.indexOf(mClosedCaptioningAction) == -1) {
                mPrimaryActionsAdapter.add(3, mClosedCaptioningAction);
            }
        } else {
            removeActionComponents(mClosedCaptioningAction);
        }
    }

    /**
     * Must be registered with the player through getMediaEventListener. Open, prepared and track
     * or quality events rebuild the optional actions, prepared also fills the time labels, and
     * release restores the placeholders; other events are ignored.
     */
    private MediaEventListener mMediaEventListener = new MediaEventListener() {
        @Override
        public void onOpen(MediaRequest req) {
            onRefreshComponents();
        }

        @Override
        public void onPrepared() {
            onRefreshComponents();
            onPositionUpdate();

        }

        @Override
        public void onResume() {

        }

        @Override
        public void onPause() {

        }

        @Override
        public void onCompletion() {

        }

        @Override
        public void onError(String details) {
        }

        @Override
        public void onReleaseMedia() {
            resetPosition();
        }

        @Override
        public void onSeek(long newPosition) {

        }

        @Override
        public void onSeekCompleted() {

        }

        @Override
        public void onBuffering() {

        }

        @Override
        public void onBufferingCompleted(long cost) {

        }

        @Override
        public void onVideoSizeChanged(int width, int height) {

        }

        @Override
        public void onQualityLevelsLoaded(List<QualityLevel> qualityLevels) {
            onRefreshComponents();
        }

        @Override
        public void onQualityChanged(QualityLevel qualityLevel, boolean isAutomatic) {
            onRefreshComponents();
        }

        @Override
        public void onSeekRangeChanged(long seekRangeStart, long seekRangeEnd) {

        }

        @Override
        public void onAudioTracksLoaded(List<AudioTrack> audioTracks) {
            onRefreshComponents();
        }

        @Override
        public void onAudioTrackChanged(AudioTrack audioTrack) {
            onRefreshComponents();
        }

        @Override
        public void onTextTracksLoaded(List<TextTrack> textTracks) {
            onRefreshComponents();
        }

        @Override
        public void onTextTrackChanged(TextTrack textTrack) {
            onRefreshComponents();
        }

        @Override
        public void onAdvancedEvent(int type, Bundle extras) {

        }
    };

    public MediaEventListener getMediaEventListener() {
        return mMediaEventListener;
    }

    /**
     * Keys go to the seek wrapper first and reach the base glue only if it does not consume them
     * or before the row is bound. Any exception yields false, leaving the key unhandled.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean ret = false;
        try {
            if (mSeekBar == null || mSeekBarWrapper == null) {
                ret = super.onKey(v, keyCode, event);
            } else {
                ret = mSeekBarWrapper.onKey(keyCode, event);
                if (!ret) {
                    ret = super.onKey(v, keyCode, event);
                }
            }
        } catch (Exception e) {

        }
        return ret;
    }

    @Override
    public void onSeekKeyClick(int keyCode) {

    }

    @Override
    public void onSeekKeyLongClick(int keyCode, boolean isPressed) {

    }

    /**
     * Left seeks backward and right forward; for an offset of 10000 the listener gets -10000 or
     * 10000, and any other key code is ignored.
     */
    @Override
    public void onSeekChange(int keyCode, long offset) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            mControllerViewClickListener.seekOffset(-1 * offset);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            mControllerViewClickListener.seekOffset(offset);
        }
    }


}

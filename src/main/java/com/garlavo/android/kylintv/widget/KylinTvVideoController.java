/*
 * Drives the on-screen control bar of a video player for remote-control and touch input, between a
 * bound VideoView and the playback callbacks of AbstractVideoControllerView. Player callbacks
 * (onOpenVideo, onPrepared, onPause, onCompletion, onError, onRelease) move the overlay, loading
 * views, buttons and seek bar between states, and forward events to a QosHolder and optional
 * listeners. dispatchKeyEvent turns media keys, D-pad, ENTER and volume keys into pause/resume,
 * delayed seeks and volume steps, then keeps focus inside the bar. A private Handler schedules the
 * bar's auto-hide and the periodic seek bar refresh. For non-live sources the position is saved to
 * PlayStateDatabaseHelper on release, restored on prepare, and cleared once playback completes or
 * fails; onOpenVideo must run before onPrepared so the controller is enabled and a QosHolder
 * exists.
 */
package com.garlavo.android.kylintv.widget;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garlavo.android.kylintv.database.PlayStateDatabaseHelper;
import com.garlavo.android.kylintv.holder.qos.QosHolder;
import com.garlavo.android.kylintv.util.VideoUtil;
import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.media.core.adapter.IMediaPlayerAdapter;
import com.garlavo.media.core.bean.MediaInformation;
import com.garlavo.media.core.util.MediaUtil;
import com.garlavo.media.core.widget.VideoView;
import com.garlavo.media.core.widget.controller.AbstractVideoControllerView;

import java.util.Date;

/**
 * 视频播放器控制条
 * <p/>
 */
public class KylinTvVideoController
        extends AbstractVideoControllerView
        implements Animation.AnimationListener, View.OnClickListener, View.OnFocusChangeListener
{
    /**
     * Auto-hide delay in milliseconds passed to showControlBar; passing 0 instead cancels the
     * pending hide, so the bar stays up.
     */
    private static final long DELAY_HIDE_CONTROL_BAR = 3000;
    /**
     * Placeholder written to both time labels whenever toogleEnabled resets the bar.
     */
    private static final String TIME_NONE = "--:--";
    /**
     * Fraction of the seek bar maximum used by the delayed BACKWARD media-key seek. It is static
     * and non-final because interceptMediaKey rewrites it on each press, so every instance shares
     * it and a posted runnable reads whatever was stored last.
     */
    private static float DIRECTION_BACKWARD = -.1f;

    /**
     * Forward counterpart of DIRECTION_BACKWARD, rewritten the same way by interceptMediaKey.
     */
    private static float DIRECTION_FORWARD = .1f;

    /**
     * Result codes of getMediaKeyEvent, consumed by interceptMediaKey; NONE means the key is not a
     * media key and falls through to normal dispatch.
     */
    public static final int MEDIA_KEY_EVENT_NONE = 0;
    public static final int MEDIA_KEY_EVENT_TOGGLE_PAUSE_RESUME = 1;
    public static final int MEDIA_KEY_EVENT_PAUSE = 2;
    public static final int MEDIA_KEY_EVENT_RESUME = 3;
    public static final int MEDIA_KEY_EVENT_BACKWARD = 4;
    public static final int MEDIA_KEY_EVENT_FORWARD = 5;

    private VideoView mVideoView;
    private OnToLiveListener mOnToLiveListener;
    private OnFullScreenListener mOnFullScreenListener;
    private OnControllerFocusChangeListener mOnControllerFocusChangeListener;
    private final Animation showAnimation;
    private final Animation hideAnimation;
    /**
     * Bound to the Looper of the thread that constructs the view; it owns the MSG_FADE_OUT and
     * MSG_SHOW_PROGRESS messages.
     */
    private final ControllerHandler handler;

    private View mControlBar;
    private View mOverlay;
    private View mLoading;
    private View mProgress;
    private View mToLiveSeparator;
    private View mFullScreenSeparator;
    private SeekBar mSeekBar;
    private TextView mCurrentTime;
    private TextView mDurationTime;
    private ImageButton mToLive;
    private ImageButton mFullScreen;
    private ImageButton mPauseResume;

    private boolean mIsFullScreen;
    private boolean mIsShowingControlBar;
    /**
     * Written only by toogleEnabled; true from onPrepared until the next open or release, and
     * checked by every pause/resume path.
     */
    private boolean mPauseResumeEnabled;
    /**
     * True while the user drags the seek bar or while a D-pad seek is pending; setProgress then
     * returns without touching the bar, so the refresh loop cannot overwrite the chosen position.
     */
    private boolean mDragging;
    /**
     * Raised around requestFocus in onAnimationEnd so onFocusChange does not treat that
     * programmatic focus move as a user action and show the bar again.
     */
    private boolean mBlockFocusListener;
    private QosHolder mQosHolder;
    private PlayStateDatabaseHelper mPlayStateDatabaseHelper;
    /**
     * Cleared in onOpenVideo; once set, onRelease skips saving a resume position.
     */
    private boolean mCompleted;// 播放是否完成

    /**
     * A second ENTER within 1000 ms of this value is swallowed and resets it to 0.
     */
    private long currentTime;// 上次按ENTER键暂停/恢复的时间
    private AudioManager mAudioManager;
    private int currentVolume;
    /**
     * Time of the latest D-pad seek step; each delayed runnable compares against it, so only a
     * step with no later press for 3000 ms performs the seek.
     */
    private long timeInterval;

    private OnLoopListener mOnLoopListener;
    private onVideoEventListener mVideoEventListener;

    /**
     * Loads both bar animations with this class as listener, creates the handler and the
     * play-state helper, and makes the controller focusable ahead of its children. It starts
     * disabled, so key, touch and focus handling stay inert until onOpenVideo enables it.
     */
    public KylinTvVideoController(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        showAnimation = AnimationUtils.loadAnimation(context, R.anim.comp_video_show);
        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.comp_video_hide);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        handler = new ControllerHandler();
        mIsFullScreen = false;
        mBlockFocusListener = false;

        showAnimation.setAnimationListener(this);
        hideAnimation.setAnimationListener(this);

        mPlayStateDatabaseHelper = new PlayStateDatabaseHelper(context);

        setOnFocusChangeListener(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // FOCUS_BEFORE_DESCENDANTS lets the controller take focus itself first; onFocusChange then
        // hands it on to the pause/resume button.
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);

        setEnabled(false);
    }

    /**
     * Maps a key event to a MEDIA_KEY_EVENT_* code. First presses map all listed media keys;
     * auto-repeated events map only fast forward and rewind, so holding those keeps producing seek
     * requests while a held play/pause key does not toggle again. SPACE toggles pause/resume when
     * intercule is true and otherwise means FORWARD. Any other key gives MEDIA_KEY_EVENT_NONE.
     */
    public static final int getMediaKeyEvent(KeyEvent keyEvent, boolean intercule)
    {
        if (keyEvent.getRepeatCount() == 0)
        {
            switch (keyEvent.getKeyCode())
            {
                case KeyEvent.KEYCODE_SPACE:
                    return intercule ? MEDIA_KEY_EVENT_TOGGLE_PAUSE_RESUME : MEDIA_KEY_EVENT_FORWARD;
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                	return MEDIA_KEY_EVENT_TOGGLE_PAUSE_RESUME;
                // Stop is mapped exactly like pause.
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    return MEDIA_KEY_EVENT_PAUSE;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    return MEDIA_KEY_EVENT_RESUME;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    return MEDIA_KEY_EVENT_FORWARD;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    return MEDIA_KEY_EVENT_BACKWARD;
            }
        }
        else
        {
            switch (keyEvent.getKeyCode())
            {

                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    return MEDIA_KEY_EVENT_FORWARD;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    return MEDIA_KEY_EVENT_BACKWARD;
            }
        }

        return MEDIA_KEY_EVENT_NONE;
    }

    /**
     * 释放playstatedatabasehelper资源
     */
    public void destroy()
    {
        // Closes the play-state helper and drops it; every later save, restore or clear of resume
        // positions checks for null and is skipped, so call this only when the controller is
        // finished with.
        if (mPlayStateDatabaseHelper != null)
        {
            mPlayStateDatabaseHelper.close();
            mPlayStateDatabaseHelper = null;
        }
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        mControlBar = findViewById(R.id.control_bar);
        mOverlay = findViewById(R.id.overlay);
        mLoading = findViewById(R.id.loading);
        mProgress = findViewById(R.id.progress);
        mToLiveSeparator = findViewById(R.id.to_live_separator);
        mFullScreenSeparator = findViewById(R.id.full_screen_separator);

        mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
        mCurrentTime = (TextView) findViewById(R.id.current_time);
        mDurationTime = (TextView) findViewById(R.id.duration_time);

        mToLive = (ImageButton) findViewById(R.id.to_live);
        mFullScreen = (ImageButton) findViewById(R.id.full_screen);
        mPauseResume = (ImageButton) findViewById(R.id.pause_resume);

        // Right after the constructor the controller is disabled, so the bar is forced GONE and
        // marked hidden, and the first showControlBar starts its show animation.
        if (isEnabled())
        {
            mIsShowingControlBar = mControlBar.getVisibility() == VISIBLE;
        }
        else
        {
            mIsShowingControlBar = false;
            mControlBar.setVisibility(GONE);
        }

        // The seek bar never takes D-pad focus; it moves by touch or through
        // vodBackward/vodForward.
        mSeekBar.setFocusable(false);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(final SeekBar seekBar)
            {
                // showControlBar(0) cancels the pending auto-hide so the bar stays up for the
                // whole drag, and stopping the refresh keeps it from fighting the thumb.
                mDragging = true;
                showControlBar(0);
                handler.toggleShowProgress(false);
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar)
            {
                // On release of the thumb the labels and bar refresh from the player position, and
                // the auto-hide and refresh loop restart.
                mDragging = false;
                updatePauseResume();
                setProgress();
                showControlBar(DELAY_HIDE_CONTROL_BAR);
                handler.toggleShowProgress(true);
            }

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
            {
                // Only user drags seek; setProgress calls from the refresh loop and the D-pad
                // helpers report fromUser false and are ignored here.
                if (fromUser)
                {
                    seekWithProgress(progress);
                }
            }
        });

        mToLive.setOnClickListener(this);
        mFullScreen.setOnClickListener(this);
        mPauseResume.setOnClickListener(this);

        mToLive.setOnFocusChangeListener(this);
        mFullScreen.setOnFocusChangeListener(this);
        mPauseResume.setOnFocusChangeListener(this);
        setOnFocusChangeListener(this);

        // Passing null hides the to-live and full-screen buttons with their separators until real
        // listeners are set.
        setOnFullScreenListener(null);
        setOnToLiveListener(null);

        toogleOverlay(true);
        toogleLoading(false);
        toogleToLive(true);
        updatePauseResume();
        // Resets both time labels and the seek bar and blocks pause/resume until onPrepared.
        toogleEnabled(false);
        // Runs with no VideoView bound, so only the button icon and mIsFullScreen are affected.
        setFullScreen(false);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event)
    {
        if (!isEnabled())
        {
            return super.dispatchKeyEvent(event);
        }

        final int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN)
        {
            // Media keys are handled first, on ACTION_DOWN only; when interceptMediaKey consumes
            // one, focus also moves to the pause/resume button because intercule is true.
            final int mediaKeyEvent = getMediaKeyEvent(event, true);
            if (interceptMediaKey(mediaKeyEvent, true))
            {
                return true;
            }
        }

        int keyCode = event.getKeyCode();
        // Adjust the device volume while the music is playing
        switch (keyCode)
        {
            // D-pad up/down step the volume on key down but are not consumed, so the event still
            // reaches the focus handling below.
            case KeyEvent.KEYCODE_DPAD_UP:
                if (action == KeyEvent.ACTION_DOWN)
                    changeVolume(true);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (action == KeyEvent.ACTION_DOWN)
                    changeVolume(false);
                break;
            // Volume keys skip all controller logic and go straight to default dispatch.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return super.dispatchKeyEvent(event);
        }

        // ENTER键控制暂停恢复
        if (keyCode == KeyEvent.KEYCODE_ENTER&&isFullScreen())
        {

            // In full screen, ENTER toggles pause/resume only while the bar is hidden; while it is
            // shown ENTER falls through to the focused button, and both source-type branches act
            // alike. Example: a toggle at t=5000 stores 5000; the key's ACTION_UP at t=5100, or
            // another ENTER at t=5600, is swallowed and resets currentTime to 0, so the next press
            // is handled again.
            long tempTime = new Date().getTime();
            if (tempTime - currentTime < 1000)
            {
                currentTime = 0;
                return true;
            }
            final int sourceType = mVideoView.getDataSourceType();
            if (sourceType == IMediaPlayerAdapter.DATA_SOURCE_TYPE_UNKNOWN)
            {
                // 控制栏关闭状态下按enter为暂停/恢复，显示状态下不改
                if (!mIsShowingControlBar)
                {
                    performPauseResume();
                    currentTime = new Date().getTime();
                    return true;
                }
            }
            else
            {
                // 默认状态下按暂停/恢复，控制栏显示状态下不改
                if (!mIsShowingControlBar)
                {
                    performPauseResume();
                    currentTime = new Date().getTime();
                    return true;
                }
            }
        }

        // Left/right seeking applies only to non-live sources; isLive and the checks below need a
        // bound VideoView.
        if (!isLive())
        {
            // 播放vod时←→键可以快退快进
            if (mVideoView.getDataSourceType() == IMediaPlayerAdapter.DATA_SOURCE_TYPE_NORMAL
                    && isFullScreen())
            {
                // For NORMAL sources this runs only in full screen: the bar is shown, the step is
                // taken on key down, and both down and up are consumed.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                {
                    if (!mIsShowingControlBar)
                    {
                        showControlBar(DELAY_HIDE_CONTROL_BAR);
                    }
                    if (action == KeyEvent.ACTION_DOWN)
                        vodBackward();
                    return true;
                }
                else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                {
                    if (!mIsShowingControlBar)
                    {
                        showControlBar(DELAY_HIDE_CONTROL_BAR);
                    }
                    if (action == KeyEvent.ACTION_DOWN)
                        vodForward();
                    return true;
                }
            }
            else if (mVideoView.getDataSourceType() == IMediaPlayerAdapter.DATA_SOURCE_TYPE_UNKNOWN)
            {
                // For UNKNOWN sources left/right seek in any screen mode; here the step is taken
                // before the bar is shown.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                {
                    if (action == KeyEvent.ACTION_DOWN)
                        vodBackward();
                    if (!mIsShowingControlBar)
                    {
                        showControlBar(DELAY_HIDE_CONTROL_BAR);
                    }
                    return true;
                }
                else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                {
                    if (action == KeyEvent.ACTION_DOWN)
                        vodForward();
                    if (!mIsShowingControlBar)
                    {
                        showControlBar(DELAY_HIDE_CONTROL_BAR);
                    }
                    return true;
                }
            }
        }

        // 解决问题当前焦点未获取到之前，直接点击direction pad中上下或左右键，不相应问题
        View currentFocused = findFocus();

        // findFocus returns the controller itself when it holds focus; that counts as no child
        // focused, so the pause/resume button gets focus and the key then dispatches normally.
        if (currentFocused == this)
        {
            currentFocused = null;
        }

        if (currentFocused == null)
        {
            mPauseResume.requestFocus();
        }
        else
        {
            // Down and right ask FocusFinder for the next view to the right of the focused child
            // inside this controller; when none exists the key is consumed, so focus cannot leave
            // the bar past its rightmost button.
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    View nextFocused = FocusFinder.getInstance().findNextFocus(this, currentFocused, View.FOCUS_RIGHT);
                    if (nextFocused == null)
                    {
                        return true;
                    }

                    break;

                default:
                    break;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev)
    {

        // Each motion event delivered here (down, move and up alike) toggles bar visibility while
        // enabled, before normal handling.
        toggleControlBarVisiblity();

        return super.onTouchEvent(ev);
    }

    public void changeVolume(boolean increase)
    {

        // Steps STREAM_MUSIC by one with the system volume UI. LIVE and NORMAL sources change
        // volume only in full screen, UNKNOWN sources in any mode; other cases leave it unchanged.
        // Any exception, including one from an unbound VideoView, is swallowed.
        try
        {
            currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if ((mVideoView.getDataSourceType() == IMediaPlayerAdapter.DATA_SOURCE_TYPE_LIVE || mVideoView
                    .getDataSourceType() == IMediaPlayerAdapter.DATA_SOURCE_TYPE_NORMAL)
                    && mIsFullScreen)
            {
                if (increase)
                {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume + 1,
                            AudioManager.FLAG_SHOW_UI);
                }
                else
                {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume - 1,
                            AudioManager.FLAG_SHOW_UI);
                }
            }
            else if (mVideoView.getDataSourceType() == IMediaPlayerAdapter.DATA_SOURCE_TYPE_UNKNOWN)
            {
                if (increase)
                {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume + 1,
                            AudioManager.FLAG_SHOW_UI);
                }
                else
                {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume - 1,
                            AudioManager.FLAG_SHOW_UI);
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * 进度后退1%，停止操作3秒后执行跳转
     */
    public void vodBackward()
    {
        // Each press moves the thumb at once but defers the real seek: the runnable posted 3000 ms
        // later seeks only if no later press updated timeInterval meanwhile. Example: max 1000,
        // progress 400 gives diff -10 and seekTo 390; a second press 1 s later moves to 380, and
        // only that press's runnable seeks.
        timeInterval = new Date().getTime();

        final int pro = mSeekBar.getProgress();
        final int max = mSeekBar.getMax();
        // diff = round(-0.01 × max); with max 100 this is -1, and the result is clamped to [0,
        // max] below.
        final int diff = Math.round(-0.01f * max);
        // 这里添加延时发送动作
        final int seekTo = Math.max(Math.min(Math.round(pro + diff), max), 0);
        // mDragging stays true until the deferred seek runs, pausing setProgress so the refresh
        // loop cannot pull the thumb back to the player position.
        mDragging = true;
        mSeekBar.setProgress(seekTo); // not onProgressChanged

        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, as key dispatch does.
        Handler han = new Handler();
        han.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {

                long curTime = new Date().getTime();
                if ((curTime - timeInterval) >= 3000)
                {
                    seekWithProgress(seekTo);
                    mDragging = false;
                }

            }
        }, 3000);

    }

    /**
     * 进度前进1%，停止操作3秒后执行跳转
     */
    public void vodForward()
    {
        // Mirror of vodBackward with +1% of the seek bar maximum; e.g. max 1000 and progress 995
        // clamp to 1000. Presses less than 3000 ms apart add up on the thumb and only the last one
        // seeks.
        timeInterval = new Date().getTime();

        final int pro = mSeekBar.getProgress();
        final int max = mSeekBar.getMax();
        final int diff = Math.round(0.01f * max);
        final int seekTo = Math.max(Math.min(Math.round(pro + diff), max), 0);
        mDragging = true;
        mSeekBar.setProgress(seekTo); // not onProgressChanged

        Handler han = new Handler();
        han.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                long curTime = new Date().getTime();
                if ((curTime - timeInterval) >= 3000)
                {
                    seekWithProgress(seekTo);
                    mDragging = false;
                }

            }
        }, 3000);

    }

    @Override
    public boolean onTrackballEvent(final MotionEvent ev)
    {
        toggleControlBarVisiblity();

        return super.onTrackballEvent(ev);
    }

    @Override
    public void onAnimationStart(final Animation animation)
    {
    }

    public void onAnimationStart(final boolean isShow)
    {
        // Called directly by showControlBar/hideControlBar, since the Animation callbacks are
        // empty. Showing sets the flag, restarts the progress refresh and makes the bar VISIBLE;
        // hiding only clears the flag here.
        if (isShow)
        {
            mIsShowingControlBar = true;

            handler.toggleShowProgress(true);

            if (mControlBar != null)
            {
                toogleControlBar(true);
            }

        }
        else
        {
            mIsShowingControlBar = false;
        }
    }

    @Override
    public void onAnimationEnd(final Animation animation)
    {
    }

    public void onAnimationEnd(final boolean isShow)
    {
        // Hiding makes the bar INVISIBLE rather than GONE, keeping its layout space; this runs
        // before the hide animation is started.
        if (!isShow && mControlBar != null)
        {
            // if a child of the control bar is focused, move focus to the controller before hiding
            if (findFocus() != null)
            {
                // The flag keeps onFocusChange from treating this as user focus, which would call
                // showControlBar and undo the hide.
                mBlockFocusListener = true;
                requestFocus();
                mBlockFocusListener = false;
            }

            toogleControlBar(false);
        }
    }

    @Override
    public void onAnimationRepeat(final Animation animation)
    {
    }

    @Override
    public void onClick(final View v)
    {
        switch (v.getId())
        {
            case R.id.to_live:
                // The listener decides first; when it returns false the player seeks to 0. Nothing
                // happens without a bound view or a listener.
                if (mVideoView != null && mOnToLiveListener != null)
                {
                    boolean handled = mOnToLiveListener.onToLive(isLive());
                    if (!handled)
                    {
                        mVideoView.seekTo(0);
                    }
                }

                break;

            case R.id.full_screen:
                // Toggles full screen, which also resumes a paused player (see setFullScreen).
                setFullScreen(!mIsFullScreen);
                break;

            case R.id.pause_resume:
                performPauseResume();

                break;

            default:
                break;
        }
    }

    @Override
    public void onFocusChange(final View view, final boolean hasFocus)
    {
        // Handles focus changes of the controller and its three buttons, and only while enabled.
        if (isEnabled())
        {
            if (hasFocus)
            {
                // if focus by user, show control bar and request default focus
                if (!mBlockFocusListener && view == this)
                {
                    showControlBar(DELAY_HIDE_CONTROL_BAR);
                    mPauseResume.requestFocus();
                }

                // Every focus gain reports true, so listeners may get repeated true callbacks as
                // focus moves between buttons.
                if (mOnControllerFocusChangeListener != null)
                {
                    mOnControllerFocusChangeListener.onFocusChange(this, true);
                }
            }
            else
            {
                // only report focus loss when neither the controller nor any child holds focus
                if (!isFocused() && findFocus() == null)
                {
                    if (mOnControllerFocusChangeListener != null)
                    {
                        mOnControllerFocusChangeListener.onFocusChange(this, false);
                    }
                }
            }
        }
    }

    /**
     * 播放器初始化，绑定视频播放视图
     *
     * @param videoView
     */
    @Override
    public void onBindVideoView(final VideoView videoView)
    {
        mVideoView = videoView;

        // Unbinding stops the progress refresh; binding alone does not start it.
        if (videoView == null)
        {
            handler.toggleShowProgress(false);
        }
    }

    @Override
    public void onOpenVideo()
    {
        // Clearing mCompleted allows a position save for the new source again, and enabling the
        // controller turns on key, touch and focus handling.
        mCompleted = false;
        setEnabled(true);

        MediaInformation mediaInformation = mVideoView != null ? mVideoView.getMediaInformation() : null;

        toogleOverlay(true);
        toogleLoading(true);
        // When dataSourceType equals 2 both the to-live and pause/resume buttons are disabled;
        // with no media information both stay enabled.
        toogleToLive(mediaInformation == null || mediaInformation.dataSourceType != 2);
        toogleToPause(!(mediaInformation != null && mediaInformation.dataSourceType == 2));
        updatePauseResume();
        toogleEnabled(false);

        /**
         * Qos holder, one for each open: onRelease ended the last one's reports
         */
        mQosHolder = new QosHolder(mVideoView);

        // A new QosHolder is made on each open; the other callbacks check it for null, which it is
        // before the first open.
        mQosHolder.onOpenVideo();
    }

    @Override
    public void onPrepared()
    {

        // Hides overlay and loading views, shows the bar with auto-hide and starts the refresh
        // loop; toogleEnabled(true) comes last, so pause/resume works from here on.
        toogleOverlay(false);
        toogleLoading(false);
        updatePauseResume();
        showControlBar(DELAY_HIDE_CONTROL_BAR);
        handler.toggleShowProgress(true);
        toogleEnabled(true);
        // 视频播放断点续播，获取当前数据源，得到视频id，并判断是否能够续播
        if (mPlayStateDatabaseHelper != null && mVideoView != null && !isLive())
        {

            // Restores a saved position for non-live sources whose media information carries a
            // non-null id; only a stored position above 0 triggers a seek.
            MediaInformation mediaInformation = mVideoView.getMediaInformation();
            if (mediaInformation instanceof VideoUtil.KylinTvMediaInformation)
            {
                String id = ((VideoUtil.KylinTvMediaInformation) mediaInformation).id;
                if (id != null)
                {
                    int position = mPlayStateDatabaseHelper.query(id);
                    if (position > 0)
                    {
                        mVideoView.seekTo(position);
                    }
                }
            }
        }
        /**
         * Qos holder
         */
        if (mQosHolder != null)
        {
            mQosHolder.onPrepared();
        }

        if (mVideoEventListener != null)
        {
            mVideoEventListener.OnPrepared();
        }
    }

    @Override
    public void onResume()
    {
        // Refreshes the icon and restarts the progress loop.
        updatePauseResume();
        handler.toggleShowProgress(true);
    }

    @Override
    public void onPause()
    {
        // Re-enables the to-live button, which onOpenVideo may have disabled.
        toogleToLive(true);
        updatePauseResume();
    }

    @Override
    public void onSeekTo(final int millis)
    {
        updatePauseResume();
        // Shows the seek target in the current-time label at once, before the refresh loop catches
        // up.
        mCurrentTime.setText(MediaUtil.stringForTime(millis));

    }

    @Override
    public void onRelease()
    {
        // 当视频未播放完时，保存播放状态，以便下次续播，场景目前仅限于VOD视频，live暂时不需要保存
        if (!mCompleted && mPlayStateDatabaseHelper != null && mVideoView != null && !isLive())
        {
            // Saves the resume point by deleting any old row for the id and inserting the current
            // position when above 0, so a release at position 0 leaves no record. Skipped after
            // completion or error (mCompleted) and for live sources.
            MediaInformation mediaInformation = mVideoView.getMediaInformation();
            if (mediaInformation instanceof VideoUtil.KylinTvMediaInformation)
            {
                String id = ((VideoUtil.KylinTvMediaInformation) mediaInformation).id;
                if (id != null)
                {
                    mPlayStateDatabaseHelper.delete(id);
                    int position = mVideoView.getCurrentPosition();
                    if (position > 0)
                    {
                        mPlayStateDatabaseHelper.insert(id, position);
                    }
                }
            }
        }

        // Returns the UI to the loading state and disables controls whether or not a position was
        // saved.
        toogleOverlay(true);
        toogleLoading(true);
        updatePauseResume();
        handler.toggleShowProgress(false);
        toogleEnabled(false);

        /**
         * Qos holder
         */
        if (mQosHolder != null)
        {
            mQosHolder.onRelease();
        }
        if (mVideoEventListener != null)
        {
            mVideoEventListener.onRelease();
        }

    }

    @Override
    public void onBufferingUpdate(final int percent)
    {

    }

    @Override
    public void onSeekComplete()
    {
        updatePauseResume();
    }

    @Override
    public void onCompletion(boolean isLooping)
    {

        updatePauseResume();

        // Stops the refresh loop; the thumb stays where the last refresh left it.
        handler.toggleShowProgress(false);

        /**
         * Qos holder
         */
        if (mQosHolder != null)
        {
            mQosHolder.onCompletion();
        }
        // When looping, the resume record is kept and mCompleted stays false, so onRelease will
        // still save a position.
        if (!isLooping)
            performCompleted();

        /**
         * OnLoopListener
         */
        if (mOnLoopListener != null)
        {
            mOnLoopListener.onCompletion();
        }

        if (mVideoEventListener != null)
        {
            mVideoEventListener.OnCompletion();
        }
    }

    @Override
    public boolean onError(final int what, final int extra)
    {
        // 返回false，错误不在此处消费
        performCompleted();

        toogleLoading(false);
        updatePauseResume();

        handler.toggleShowProgress(false);
        /**
         * Qos holder
         */
        if (mQosHolder != null)
        {
            // Errors reach the QosHolder through onCompletion.
            mQosHolder.onCompletion();
        }

        if (mVideoEventListener != null)
        {
            mVideoEventListener.onError(what, extra);
        }

        return false;
    }

    public void setNextFocusIdsForChannel(int id_program, int id_channel)
    {

        // Left from the pause/resume button or the controller goes to id_program; up from any
        // button or the controller goes to id_channel.
        mPauseResume.setNextFocusLeftId(id_program);
        this.setNextFocusLeftId(id_program);

        mPauseResume.setNextFocusUpId(id_channel);
        mToLive.setNextFocusUpId(id_channel);
        mFullScreen.setNextFocusUpId(id_channel);
        this.setNextFocusUpId(id_channel);
    }

    /**
     * 根据值判断是否截取
     *
     * @param mediaKeyEvent(MEDIA_KEY_EVENT_*)
     * @param intercule(true:处理后焦点移到暂停/恢复按钮)
     * @return 是否已处理
     */
    public boolean interceptMediaKey(final int mediaKeyEvent, final boolean intercule)
    {
        // Runs a MEDIA_KEY_EVENT_* code and returns whether it was consumed; NONE and unknown
        // codes return false without showing the bar. Pause applies only when playing and not
        // live, resume only when not playing, and both need mPauseResumeEnabled.
        switch (mediaKeyEvent)
        {
            case MEDIA_KEY_EVENT_TOGGLE_PAUSE_RESUME:
                performPauseResume();
                break;
            case MEDIA_KEY_EVENT_PAUSE:
                if (mPauseResumeEnabled && mVideoView != null && mVideoView.isPlaying() && !isLive())
                {
                    mVideoView.pause();
                }
                break;
            case MEDIA_KEY_EVENT_RESUME:
                if (mPauseResumeEnabled && mVideoView != null && !mVideoView.isPlaying())
                {
                    mVideoView.resume();
                }
                break;
            case MEDIA_KEY_EVENT_BACKWARD:
            {
                // Live sources return false. Otherwise the step depends on whole minutes of
                // duration: videoratio = 1000 / minutes by integer division. E.g. 90 min gives 11,
                // so 0.1; 150 min gives 6, so 0.06; 300 min gives 3, so 0.05; under a minute gives
                // MAX_VALUE, so 0.1.
                if (!isLive())
                {
                    int videolength = mVideoView.getDuration() / 60000;
                    // 不足1分钟的视频按最大比例处理
                    int videoratio = videolength > 0 ? Math.round(1000 / videolength) : Integer.MAX_VALUE;
                    if (videoratio > 10)
                    {
                        DIRECTION_BACKWARD = -.1f;
                    }
                    else if (videoratio < 5)
                    {
                        DIRECTION_BACKWARD = -.05f;
                    }
                    else
                    {
                        DIRECTION_BACKWARD = (float) (-videoratio / 100.0f);
                    }

                    // Each accepted press posts its own seek 3000 ms later, and the runnable reads
                    // the static DIRECTION_BACKWARD when it runs, not the value computed just
                    // above.
                    Handler han = new Handler();
                    han.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            seekWithDirection(DIRECTION_BACKWARD);
                        }
                    }, 3000);

                }
                else
                {
                    return false;
                }

                break;
            }
            case MEDIA_KEY_EVENT_FORWARD:
            {
                // Same duration-based step as the backward case, with positive fractions stored in
                // DIRECTION_FORWARD.
                if (!isLive())
                {

                    int videolength = mVideoView.getDuration() / 60000;
                    // 不足1分钟的视频按最大比例处理
                    int videoratio = videolength > 0 ? Math.round(1000 / videolength) : Integer.MAX_VALUE;
                    if (videoratio > 10)
                    {
                        DIRECTION_FORWARD = 0.1f;
                    }
                    else if (videoratio < 5)
                    {
                        DIRECTION_FORWARD = .05f;
                    }
                    else
                    {
                        DIRECTION_FORWARD = (float) (videoratio / 100.0f);
                    }

                    Handler han = new Handler();
                    han.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            seekWithDirection(DIRECTION_FORWARD);
                        }
                    }, 3000);

                }
                else
                {
                    return false;
                }

                break;
            }
            default:
                return false;

        }

        // Every consumed code shows the bar and restarts its auto-hide timer.
        showControlBar(DELAY_HIDE_CONTROL_BAR);

        if (intercule)
        {
            mPauseResume.requestFocus();
        }

        return true;
    }

    public void setOnToLiveListener(final OnToLiveListener listener)
    {
        mOnToLiveListener = listener;

        // The button and its separator are visible exactly when a listener is set.
        int visibility = listener == null ? GONE : VISIBLE;
        mToLive.setVisibility(visibility);
        mToLiveSeparator.setVisibility(visibility);
    }

    public void setOnFullScreenListener(final OnFullScreenListener listener)
    {
        mOnFullScreenListener = listener;

        // Same rule as setOnToLiveListener: full-screen button and separator are shown only with a
        // listener.
        int visibility = listener == null ? GONE : VISIBLE;
        mFullScreen.setVisibility(visibility);
        mFullScreenSeparator.setVisibility(visibility);
    }

    public void setOnControllerFocusChangeListener(final OnControllerFocusChangeListener listener)
    {
        mOnControllerFocusChangeListener = listener;
    }

    public void setOnLoopListener(final OnLoopListener listener)
    {
        mOnLoopListener = listener;
    }

    public void setFullScreen(boolean isFullScreen)
    {
        // Changes the icon and mIsFullScreen only after inflation, then notifies the listener and
        // QosHolder. If the player is in a playback state but not playing, any call resumes it, so
        // switching modes also ends a pause.
        if (mFullScreen != null)
        {
            int drawable = R.drawable.comp_video_btn_full_screen_state;
            mIsFullScreen = isFullScreen;
            if (isFullScreen)
            {
                drawable = R.drawable.comp_video_btn_exit_full_screen_state;
            }

            mFullScreen.setImageResource(drawable);
        }

        if (mOnFullScreenListener != null)
        {
            mOnFullScreenListener.onFullScreen(isFullScreen);
        }

        if (mQosHolder != null)
        {
            mQosHolder.onFullscreen(isFullScreen);
        }

        if (mVideoView != null && mVideoView.isInPlaybackState() && !mVideoView.isPlaying())
        {
            mVideoView.resume();
        }
    }

    public boolean isFullScreen()
    {
        return mIsFullScreen;
    }

    public boolean isShowControlBar()
    {
        return mIsShowingControlBar;
    }

    public boolean isLive()
    {
        // Dereferences mVideoView directly, so a bound view is a precondition; most callers here
        // check mVideoView != null first.
        return mVideoView.getDataSourceType() == IMediaPlayerAdapter.DATA_SOURCE_TYPE_LIVE;
    }

    /**
     * 控制视频 暂停播放
     */
    private void performPauseResume()
    {

        // Does nothing before onPrepared or without a bound view. Pausing is refused for live
        // sources, resuming is not; the icon is not changed here.
        if (mPauseResumeEnabled && mVideoView != null)
        {
            if (mVideoView.isPlaying())
            {
                if (!isLive())
                {

                    mVideoView.pause();

                    showControlBar(DELAY_HIDE_CONTROL_BAR);
                }
            }
            else
            {
                mVideoView.resume();

                showControlBar(DELAY_HIDE_CONTROL_BAR);
            }
        }
    }

    private void showControlBar(final long delayMillis)
    {

        // When already shown the state change is skipped, but the auto-hide is always rescheduled,
        // so each call extends the visible time.
        if (!mIsShowingControlBar)
        {
            // Calling both handlers directly updates flag, visibility and refresh loop before the
            // animation is started.
            onAnimationStart(true);
            onAnimationEnd(true);
            mControlBar.startAnimation(showAnimation);

        }

        handler.postHideControlBar(delayMillis);
    }

    private void hideControlBar()
    {
        // Nothing happens when the bar is already hidden, so a stale MSG_FADE_OUT is harmless.
        if (mIsShowingControlBar)
        {
            onAnimationStart(false);
            onAnimationEnd(false);
            mControlBar.startAnimation(hideAnimation);
        }
    }

    private void toogleControlBar(boolean enabled)
    {
        mControlBar.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    private void toogleOverlay(boolean enabled)
    {
        mOverlay.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    private void toogleLoading(boolean enabled)
    {
        int visibility = enabled ? View.VISIBLE : View.GONE;

        mLoading.setVisibility(visibility);

        mProgress.setVisibility(visibility);
    }

    private void toogleToLive(boolean enabled)
    {
        // Clearing focusability as well lets D-pad navigation skip the disabled button.
        mToLive.setFocusable(enabled);
        mToLive.setEnabled(enabled);
    }

    private void toogleToPause(boolean enabled)
    {
        mPauseResume.setEnabled(enabled);
    }

    private void updatePauseResume()
    {
        // Shows the pause icon while playing and the resume icon otherwise, including when no view
        // is bound.
        if (mPauseResume != null)
        {
            int drawable = R.drawable.comp_video_btn_resume_state;
            if (mVideoView != null && mVideoView.isPlaying())
            {
                drawable = R.drawable.comp_video_btn_pause_state;
            }
            mPauseResume.setImageResource(drawable);
        }
    }

    /**
     * 视频播放前后跳转
     *
     * @param fractionpro
     */
    private void seekWithDirection(float fractionpro)
    {
        // Example: fraction 0.06, max 1000, progress 500 gives diff 60 and 560, clamped to [0,
        // max] before conversion to milliseconds.
        final int pro = mSeekBar.getProgress();
        final int max = mSeekBar.getMax();
        final int diff = Math.round(fractionpro * max);
        seekWithProgress(Math.max(Math.min(Math.round(pro + diff), max), 0));
    }

    private void seekWithProgress(final int progress)
    {
        // Converts a seek bar value to milliseconds proportionally; skipped for live sources or
        // zero duration. Example: max 1000, progress 250, duration 600000 gives seekTo(150000).
        if (mVideoView != null && !isLive())
        {
            int total = mVideoView.getDuration();

            if (total != 0)
            {
                // use long to avoid overflow
                mVideoView.seekTo((int) ((long) progress * total / mSeekBar.getMax()));
            }

        }
    }

    private int setProgress()
    {
        // Copies the player position to seek bar and labels and returns it in ms. It returns 0
        // without changes while dragging, unbound or live, and 0 when duration is not above 0.
        // Example: max 1000, position 30000, duration 120000 sets progress 250.
        if (mDragging || mVideoView == null || isLive())
        {
            return 0;
        }

        int position = 0;
        int duration = mVideoView.getDuration();
        if (duration > 0)
        {
            position = mVideoView.getCurrentPosition();
            if (mSeekBar != null)
            {
                // use long to avoid overflow
                mSeekBar.setProgress((int) ((long) mSeekBar.getMax() * position / duration));
            }
            if (mCurrentTime != null)
            {
                mCurrentTime.setText(MediaUtil.stringForTime(position));
            }
            if (mDurationTime != null)
            {
                mDurationTime.setText(MediaUtil.stringForTime(duration));

            }
        }

        return position;
    }

    private void toggleControlBarVisiblity()
    {
        // Does nothing while disabled, so touches before onOpenVideo never show the bar.
        if (isEnabled())
        {
            if (mIsShowingControlBar)
            {
                hideControlBar();
            }
            else
            {
                showControlBar(DELAY_HIDE_CONTROL_BAR);
            }
        }
    }

    private void toogleEnabled(boolean enabled)
    {
        // Enabling and disabling both reset labels to TIME_NONE and progress to 0; the refresh
        // loop fills them again. The seek bar is enabled only for a bound non-live source.
        mPauseResumeEnabled = enabled;
        mCurrentTime.setText(TIME_NONE);
        mDurationTime.setText(TIME_NONE);
        mSeekBar.setProgress(0);
        mSeekBar.setEnabled(enabled && mVideoView != null && !isLive());
    }

    private void performCompleted()
    {
        // Marks completion and deletes the resume record, so the next open of the same id starts
        // from the beginning.
        mCompleted = true;
        // 当前视频已经播放完毕，删除当前数据源的视频断点就绪保存状态
        if (mPlayStateDatabaseHelper != null && mVideoView != null && !isLive())
        {
            MediaInformation mediaInformation = mVideoView.getMediaInformation();
            if (mediaInformation instanceof VideoUtil.KylinTvMediaInformation)
            {
                String id = ((VideoUtil.KylinTvMediaInformation) mediaInformation).id;
                if (id != null)
                {
                    mPlayStateDatabaseHelper.delete(id);
                }
            }
        }
    }

    /**
     * Runs auto-hide and progress refresh on the controller's thread with two message types.
     */
    private class ControllerHandler
            extends Handler
    {
        private static final int MSG_FADE_OUT = 1;
        private static final int MSG_SHOW_PROGRESS = 2;

        @Override
        public void handleMessage(final Message msg)
        {
            switch (msg.what)
            {
                case MSG_FADE_OUT:
                    hideControlBar();
                    break;
                case MSG_SHOW_PROGRESS:
                {
                    int position = setProgress();
                    // The loop reschedules itself only while not dragging, bar shown, non-live and
                    // playing; otherwise it stops until toggleShowProgress(true). The delay aims
                    // at the next whole second, capped at 200 ms: position 12950 gives 50 ms,
                    // 12100 gives 200 ms.
                    if (!mDragging && mIsShowingControlBar && mVideoView != null && !isLive() && position >= 0
                            && mVideoView.isPlaying())
                    {
                        sendMessageDelayed(obtainMessage(MSG_SHOW_PROGRESS), Math.min(1000 - position % 1000, 200));
                    }

                    break;
                }
                default:
                    break;
            }
        }

        public void postHideControlBar(final long delayMillis)
        {
            // Removes any pending hide before scheduling, so only the latest delay counts; a delay
            // of 0 or less leaves no hide pending.
            Message msg = obtainMessage(MSG_FADE_OUT);
            removeMessages(MSG_FADE_OUT);

            if (delayMillis > 0)
            {
                sendMessageDelayed(msg, delayMillis);
            }
        }

        public void toggleShowProgress(final boolean enabled)
        {
            // Enabling sends a refresh right away without removing one already queued; disabling
            // removes all pending refreshes.
            if (enabled)
            {
                sendEmptyMessage(MSG_SHOW_PROGRESS);
            }
            else
            {
                removeMessages(MSG_SHOW_PROGRESS);
            }
        }
    }

    /**
     * 点击回到直播按钮时回调，返回false时跳转到开头
     */
    public interface OnToLiveListener
    {
        /**
         * Return true when handled; false makes the controller seek to 0.
         */
        boolean onToLive(boolean isLive);
    }

    public interface OnFullScreenListener
    {
        void onFullScreen(boolean isFullScreen);
    }

    public interface OnControllerFocusChangeListener
    {
        /**
         * Called with true on each focus gain and with false only when neither the controller nor
         * a child holds focus.
         */
        void onFocusChange(KylinTvVideoController controller, boolean hasFocus);
    }

    public interface OnLoopListener
    {
        /**
         * Called on every completion, looping or not, after the resume record is handled.
         */
        void onCompletion();
    }

    public void setOnVideoEventListener(onVideoEventListener mVideoEventListener)
    {
        this.mVideoEventListener = mVideoEventListener;
    }

    /**
     * 视频播放相关事件监听
     */
    public interface onVideoEventListener
    {
        /**
         * Called at the end of onPrepared, after any resume seek has been issued.
         */
        void OnPrepared();

        void onRelease();

        void onError(int what, int extra);

        void OnCompletion();
    }
}

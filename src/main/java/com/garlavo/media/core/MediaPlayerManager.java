/*
 * Drives one NeuPlayer2 at a time through a small state machine, turning each MediaRequest into a
 * prepared player and passing player events on to a MediaEventListener, a MetadataUpdateListener
 * and an optional MediaTracker. openMedia releases any previous player and builds and configures a
 * new one in setupNeuPlayer, then calls prepareAsync. The inner MediaEventsListener moves
 * mCurrentState from preparing to prepared when the player first reports ready, and
 * innerOnPrepared then applies any pending seek and the target state set by play or pause. Track
 * lists, the seek range and the current tracks are filled by player callbacks and cleared by
 * innerReleaseMedia. Surface lifecycle callbacks pause and resume playback, and user track choices
 * are also reported to the MediaConfigurator.
 */
package com.garlavo.media.core;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.metadata.Metadata;
import com.garlavo.media.core.analytics.MediaAnalyticsManager;
import com.garlavo.media.core.analytics.MediaTracker;
import com.garlavo.media.core.assist.ErrorBuilder;
import com.garlavo.media.core.model.AudioTrack;
import com.garlavo.media.core.model.QualityLevel;
import com.garlavo.media.core.model.TextTrack;
import com.garlavo.media.core.model.TracksHelper;
import com.garlavo.media.core.util.MediaUtil;
import com.garlavo.media.neuplayer.NeuC;
import com.garlavo.media.neuplayer.NeuDataType;
import com.garlavo.media.neuplayer.NeuEventListener;
import com.garlavo.media.neuplayer.NeuParameter;
import com.garlavo.media.neuplayer.NeuPlayer2;
import com.garlavo.media.neuplayer.NeuSubtitleView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Instances come only from newVideoInstance because the constructor is private; two state fields
 * drive everything: mCurrentState tracks where the player is, mTargetState records where the
 * caller wants it once preparing finishes.
 */
class MediaPlayerManager implements MediaPlayer {

    public static final String TAG = "MediaPlayerManager";

    /**
     * Orders levels by ascending bitrate, with a null level treated as the lowest possible
     * bitrate. Whenever rhs is the auto level the result is 1 before any bitrate is read. Example:
     * lhs 800000 and rhs 1500000 give -1, so lhs sorts first; equal bitrates give 0.
     */
    private static final Comparator<QualityLevel> BITRATE_COMPARATOR = new Comparator<QualityLevel>() {

        @Override
        public int compare(QualityLevel lhs, QualityLevel rhs) {
            int ret = 1;
            if (rhs.isAuto()) {
                return ret;
            }
            int lhsBitrate = lhs != null ? lhs.bitrate : Integer.MIN_VALUE;
            int rhsBitrate = rhs != null ? rhs.bitrate : Integer.MIN_VALUE;
            if (lhsBitrate < rhsBitrate) {
                ret = -1;
            } else if (lhsBitrate == rhsBitrate) {
                ret = 0;
            }
            return ret;
        }
    };

    static void innerSetDebugging(boolean value) {
    }

    /**
     * Uses the monotonic clock since boot, so prepare and buffering durations measured with it are
     * not affected by wall-clock changes.
     */
    private static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Returns true unconditionally, so setupNeuPlayer never takes its init-failure branch with
     * this body.
     */
    static synchronized boolean initPlayer(Context context) {
        return true;
    }

    /**
     * Looks up a raw resource named m_license in the app's own package; getIdentifier returns 0
     * when it is missing, and both that case and an empty read give the empty string.
     */
    private static String generateLicense(Context context) {
        final String packageName = context.getPackageName();
        Resources resources = context.getResources();
        int id = resources.getIdentifier("m_license", "raw", packageName);
        if (id != 0) {
            String license = MediaUtil.readDataFromStream(resources.openRawResource(id));
            if (!TextUtils.isEmpty(license)) {
                return license;
            }
        }
        return "";
    }

    /**
     * Application context, so the manager holds no reference to the Activity or other context it
     * was created with.
     */
    private final Context mApplicationContext;

    /**
     * Computed once in the constructor and passed to every player through NeuParameter.
     */
    private final String mUserAgent;

    /**
     * Outlives individual players: each new player gets it in innerOpenMedia.
     */
    private SurfaceHolder mSurfaceHolder;

    /**
     * Shared scratch buffer handed out by getStringBuffer; each call clears it, so a caller must
     * use its text before anything else asks for the buffer.
     */
    private StringBuffer mStringBuffer;

    /**
     * Non-null from a successful creation in innerOpenMedia until innerReleaseMedia; most queries
     * test it directly or through isInPlaybackState.
     */
    private NeuPlayer2 mMediaPlayer;

    /**
     * Only read when a player is built, so changing it after openMedia does not reach the current
     * player.
     */
    private NeuSubtitleView mSubtitleRender;

    /**
     * Created lazily by getConfigurator when nothing was set.
     */
    private MediaConfigurator mMediaConfigurator;

    /**
     * Null unless the request carried tracking params; isTrackingEnabled is just a null test on
     * this field.
     */
    private MediaTracker mMediaTracker;

    /**
     * Statistics filled by the bandwidth, dropped-frame and track callbacks; reset on the first
     * open of a session and at session end.
     */
    private final MediaInfo mMediaInfo;

    /**
     * One listener reused for every player; attached on creation and detached by passing null in
     * innerReleaseMedia.
     */
    private final MediaEventsListener mMediaEventsListener;

    /**
     * May be null; every call through it is guarded.
     */
    private MediaEventListener mCallback;

    private MetadataUpdateListener mMetadataListener;

    /**
     * Current request; kept through a non-resetting release so getMediaRequest still returns a
     * request that failed.
     */
    private MediaRequest mMediaRequest;

    /**
     * Two entries, start and end, from onSeekRangeChanged. Positions given to callers are offset
     * by the start, and seeks subtract it. It is null until the player reports a range, so seeks
     * made before then are deferred.
     */
    private long[] mSeekRange;

    // 当前状态: 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused, 5 completed, 6 error
    private int mCurrentState;
    //最初设置状态
    private int mTargetState;

    /**
     * Kept across players and applied to each new one when it is created.
     */
    private boolean mMute;

    /**
     * Unmodifiable and sorted by bitrate; built once per session from the first
     * onVideoTrackChanged.
     */
    private List<QualityLevel> mVideoTracks;
    /**
     * Last level the player reported as playing; used to suppress repeated change notifications.
     */
    private QualityLevel mCurrentVideoTrack;

    private List<AudioTrack> mAudioTracks;
    private AudioTrack mCurrentAudioTrack;

    private List<TextTrack> mTextTracks;
    private TextTrack mCurrentTextTrack;

    //记录openMedia后第一次prepare之前的seek操作
    private Long mSeekWhenPrepared;
    /**
     * Set when the player reports a processed seek; while non-null, the next ready state is
     * treated as seek completion.
     */
    private Long mSeekProcessedTime;
    //prepare开始时间
    private Long mStartPreparing;

    /**
     * Makes onOpen, tracker creation and session-start tracking happen once per session; only a
     * resetting release clears it.
     */
    private boolean mFirstOpened;

    /**
     * Set when a non-resetting release, such as the error path, leaves a session open. The next
     * resetting release then still sends onReleaseMedia and ends tracking, even though the state
     * is already idle.
     */
    private boolean mWaitingOnReleaseListener;

    /**
     * Absolute position captured on pause, or -1. On resume of a live stream it decides whether to
     * jump back into the seek window.
     */
    private long mLastPausedPosition = -1;

    /**
     * Starts idle with no player; nothing is created until openMedia.
     */
    private MediaPlayerManager(Context context) {
        mCurrentState = STATE_IDLE;
        mMediaEventsListener = new MediaEventsListener();
        mApplicationContext = context.getApplicationContext();
        mUserAgent = MediaUtil.getNLUserAgent(mApplicationContext);
        mMediaInfo = new MediaInfo();
    }

    static MediaPlayerManager newVideoInstance(Context context) {
        return new MediaPlayerManager(context);
    }

    /**
     * Runs when the surface is created. It resumes only when the player is past preparing and the
     * caller still wants playback, so a pause the user chose is not overridden. The surface event
     * goes out whenever a player exists.
     */
    void bindSurface() {
        if (mMediaPlayer != null) {
            if (isInPlaybackState() && mTargetState == STATE_STARTED) {
                innerResumeMedia(true, true);
            }
            if (mCallback != null) {
                // surface created
                mCallback.onAdvancedEvent(MediaEventListener.ADV_EVENT_SURFACECREATED, null);
            }
        }
    }

    /**
     * Pauses only a started player. innerPauseMedia changes mCurrentState but leaves mTargetState
     * at started, so bindSurface resumes playback when a new surface arrives.
     */
    void unbindSurface() {
        if (mMediaPlayer != null) {
            if(mCurrentState == STATE_STARTED) {
                innerPauseMedia(true,true);
            }
            if (mCallback != null) {
                // surface destroyed
                mCallback.onAdvancedEvent(MediaEventListener.ADV_EVENT_SURFACEDESTROYED, null);
            }
        }
    }

    /**
     * Does nothing for the same holder. Otherwise it moves the surface callback from the old
     * holder to the new one, so only the current holder drives bind and unbind, and passes the
     * holder, possibly null, to a live player.
     */
    @Override
    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        if (mSurfaceHolder != surfaceHolder) {
            SurfaceHolder oldSurfaceHolder = mSurfaceHolder;
            mSurfaceHolder = surfaceHolder;
            if (oldSurfaceHolder != null) {
                oldSurfaceHolder.removeCallback(mSurfaceHolderCallback);
            }
            if (mSurfaceHolder != null) {
                mSurfaceHolder.addCallback(mSurfaceHolderCallback);
            }
            if (mMediaPlayer != null) {
                mMediaPlayer.setSurfaceHolder(mSurfaceHolder);
            }
        }
    }


    @Override
    public void setTextTrackOutput(NeuSubtitleView textTrackOutput) {
        mSubtitleRender = textTrackOutput;
    }

    @Override
    public void setConfigurator(MediaConfigurator configurator) {
        mMediaConfigurator = configurator;
    }

    /**
     * Falls back to a default configurator built on the application context and stores it, so
     * later calls return the same object.
     */
    @Override
    public MediaConfigurator getConfigurator() {
        MediaConfigurator mediaConfigurator = mMediaConfigurator;
        if (mediaConfigurator == null) {
            mediaConfigurator = MediaConfigurator.DefaultMediaConfigurator.newInstance(mApplicationContext);
            mMediaConfigurator = mediaConfigurator;
        }
        return mediaConfigurator;
    }

    /**
     * Setting the target before opening makes innerOnPrepared start playback once the player is
     * ready; passing true requests a full session reset.
     */
    @Override
    public void openMedia(MediaRequest request) throws NullPointerException {
        mTargetState = STATE_STARTED;

        innerOpenMedia(request, true);
    }

    /**
     * Acts only in the paused or prepared state. While preparing, only the target is recorded and
     * innerOnPrepared applies it; in the completed, idle or error state nothing else happens.
     */
    @Override
    public void play() {
        mTargetState = STATE_STARTED;
        switch (mCurrentState) {
            case STATE_PAUSED:
            case STATE_PREPARED:
                if (mMediaPlayer != null) {
                    innerResumeMedia(true, true);
                }
                break;
        }
    }

    /**
     * While preparing, only the target is recorded; innerOnPrepared then pauses instead of
     * starting.
     */
    @Override
    public void pause() {
        mTargetState = STATE_PAUSED;
        if (mMediaPlayer != null) {
            switch (mCurrentState) {
                case STATE_PREPARED:
                case STATE_STARTED:
                    innerPauseMedia(true, true);
                    break;
            }
        }
    }

    /**
     * The resetting release ends the session and notifies listeners; the target becomes idle
     * afterwards, so no later prepare event starts playback.
     */
    @Override
    public void releaseMedia() {
        innerReleaseMedia(true, false);
        mTargetState = STATE_IDLE;
    }

    /**
     * Drops the tracker reference after releasing media; a later openMedia still builds a fresh
     * player.
     */
    @Override
    public void release() {
        releaseMedia();

        if (mMediaTracker != null) {
            mMediaTracker = null;
        }

        if (mMediaPlayer != null) {
            NeuPlayer2 nlMediaPlayer = mMediaPlayer;
            nlMediaPlayer.release();
            bindListener(nlMediaPlayer, null);
            mMediaPlayer = null;
        }
    }

    /**
     * Negative positions are ignored. Once the player is prepared and a seek range is known, the
     * absolute position becomes player-relative. Example: range start 60000 and seek 90000 give
     * seekTo(30000). Otherwise the position is kept for innerOpenMedia or innerOnPrepared.
     */
    @Override
    public void seek(long position) {
        long seekPosition = -1L;
        if (position >= 0L) {
            // Values at or above this cap are clamped to it; the same cap is the value
            // innerResumeMedia passes to request the default live position.
            if (position >= 9223372036854775L) {
                seekPosition = 9223372036854775L;
            } else {
                seekPosition = position;
            }
        } else {
            return;
        }
        if (isInPlaybackState() && mSeekRange != null) {
            long seekStart = mSeekRange[0];
            mSeekWhenPrepared = null;
            if (MediaLog.isLoggingEnabled()) {
                MediaLog.d(TAG, "onSeek(" + seekPosition + ")");
            }
            // On a live stream the cap value selects the player's default position instead of a
            // numeric seek.
            if (isLive() && seekPosition == 9223372036854775L) {
                mMediaPlayer.seekToDefaultPosition();
            } else {
                mMediaPlayer.seekTo(seekPosition - seekStart);
            }

            if (mCallback != null) {
                mCallback.onSeek(seekPosition);
            }
            if (isTrackingEnabled()) {
                mMediaTracker.trackSeek(seekPosition);
            }
        } else {
            // A newer call overwrites an older pending seek; only the last one is applied.
            mSeekWhenPrepared = seekPosition;
        }
    }

    /**
     * The flag is always stored, but volume is set only on an existing player; innerOpenMedia
     * applies it to new players.
     */
    @Override
    public void mute(boolean mute) {
        mMute = mute;
        if (mMediaPlayer != null) {
            float volume = mMute ? 0.0f : 1.0f;

            mMediaPlayer.setVolume(volume);
        }
    }

    @Override
    public boolean isMute() {
        // Mute is only reported while a player exists; a new player takes the stored mute state
        // when it is created.
        return mMediaPlayer != null && mMute;
    }

    /**
     * Also reads playWhenReady, so buffering while playback is requested counts as playing.
     */
    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.getPlayWhenReady();
    }

    @Override
    public boolean isCompleted() {
        return mCurrentState == STATE_COMPLETED;
    }

    /**
     * Reports false until the player is prepared, even for a live source.
     */
    @Override
    public boolean isLive() {
        return isInPlaybackState() && mMediaPlayer.isLive();
    }

    @Override
    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    @Override
    public MediaRequest getMediaRequest() {
        return mMediaRequest;
    }

    /**
     * Absolute position is seek start plus player position. Example: start 60000 and player
     * position 5000 give 65000. It returns -1 before the player is prepared or before a range is
     * known.
     */
    @Override
    public long getCurrentPosition() {
        return isInPlaybackState() && mSeekRange != null && mSeekRange.length > 0 ? mSeekRange[0] + mMediaPlayer.getCurrentPosition() : -1L;
    }

    @Override
    public long getDuration() {
        // Returned as the player reports it, without the seek-range offset that getCurrentPosition
        // adds.
        return isInPlaybackState() ? mMediaPlayer.getDuration() : -1L;
    }

    @Override
    public boolean isMBR() {
        return mVideoTracks != null && mVideoTracks.size() > 2;
    }

    @Override
    public List<QualityLevel> getQualityLevels() {
        return mVideoTracks;
    }

    /**
     * Asks the player for its current format on every call rather than using mCurrentVideoTrack.
     */
    @Override
    public QualityLevel getCurrentQuality() {
        return mMediaPlayer == null ? null : findCurrentVideoTrack(mVideoTracks, mMediaPlayer.getPlayingVideoTrackFormat());
    }

    /**
     * A level matches only when both id and bitrate equal the format's; no format, no list or no
     * match gives null.
     */
    private QualityLevel findCurrentVideoTrack(List<QualityLevel> videoTracks, Format format) {
        if (format == null) {
            return null;
        }
        if (videoTracks == null || videoTracks.isEmpty()) {
            return null;
        }
        for (QualityLevel qualityLevel : videoTracks) {
            if ((TextUtils.equals(qualityLevel.id, format.id)) && (qualityLevel.bitrate == format.bitrate)) {
                return qualityLevel;
            }
        }
        return null;
    }

    /**
     * The bitrate reaches the configurator even without a player; the switch itself uses the three
     * indexes TracksHelper derives from the level.
     */
    @Override
    public void setQuality(QualityLevel quality) {
        if (quality == null) {
            return;
        }
        innerSetDefaultBandwidth(quality.bitrate);

        if (mMediaPlayer != null) {
            int[] idx = TracksHelper.getIndex(quality);
            mMediaPlayer.switchVideoTrack(idx[0], idx[1], idx[2]);
        }
    }

    /**
     * A negative bitrate is reported as 0, for example -1 becomes 0.
     */
    private void innerSetDefaultBandwidth(int defaultBandwidth) {
        defaultBandwidth = Math.max(defaultBandwidth, 0);
        getConfigurator().onQualitySwitched(defaultBandwidth);
    }

    @Override
    public boolean isMultiAudioTrack() {
        return mAudioTracks != null && mAudioTracks.size() > 1;
    }

    @Override
    public List<AudioTrack> getAudioTracks() {
        return mAudioTracks;
    }

    @Override
    public AudioTrack getCurrentAudioTrack() {
        return mMediaPlayer == null ? null : findCurrentAudioTrack(mAudioTracks, mMediaPlayer.getPlayingAudioTrackFormat());
    }

    /**
     * A track matches on id and language together; the first match in list order wins.
     */
    private AudioTrack findCurrentAudioTrack(List<AudioTrack> audioTracks, Format format) {
        if (format == null) {
            return null;
        }
        if (audioTracks == null || audioTracks.isEmpty()) {
            return null;
        }
        for (AudioTrack track : audioTracks) {
            if ((TextUtils.equals(track.id, format.id)) && (TextUtils.equals(track.language, format.language))) {
                return track;
            }
        }
        return null;
    }

    private void innerSetDefaultAudioLanguage(String language) {
        getConfigurator().onAudioTrackSwitched(language);
    }

    /**
     * The listener is told about the change right away, without waiting for the player to report
     * the new format.
     */
    @Override
    public void setAudioTrack(AudioTrack audioTrack) {
        if (audioTrack == null) {
            return;
        }

        innerSetDefaultAudioLanguage(audioTrack.language);
        if (mMediaPlayer != null) {
            int[] idx = TracksHelper.getIndex(audioTrack);
            mMediaPlayer.switchAudioTrack(idx[0], idx[1], idx[2]);
        }
        if (mCallback != null) {
            mCallback.onAudioTrackChanged(audioTrack);
        }
    }

    @Override
    public boolean isMultiTextTrack() {
        return mTextTracks != null && mTextTracks.size() > 1;
    }

    @Override
    public List<TextTrack> getTextTracks() {
        return mTextTracks;
    }

    @Override
    public TextTrack getCurrentTextTrack() {
        return mMediaPlayer == null ? null : findCurrentTextTrack(mTextTracks, mMediaPlayer.getPlayingTextTrackFormat());
    }

    /**
     * Same id-and-language match as for audio tracks.
     */
    private TextTrack findCurrentTextTrack(List<TextTrack> textTracks, Format format) {
        if (format == null) {
            return null;
        }
        if (textTracks == null || textTracks.isEmpty()) {
            return null;
        }
        for (TextTrack textTrack : textTracks) {
            if ((TextUtils.equals(textTrack.id, format.id)) && (TextUtils.equals(textTrack.language, format.language))) {
                return textTrack;
            }
        }
        return null;
    }

    /**
     * The configurator is updated first, then the player switches, then the listener is told.
     */
    @Override
    public void setTextTrack(TextTrack textTrack) {
        if (textTrack == null) {
            return;
        }

        innerSetDefaultSubtitleLanguage(textTrack);
        if (mMediaPlayer != null) {
            int[] idx = TracksHelper.getIndex(textTrack);
            mMediaPlayer.switchTextTrack(idx[0], idx[1], idx[2]);
        }
        if (mCallback != null) {
            mCallback.onTextTrackChanged(textTrack);
        }
    }

    /**
     * Three cases. A disabled track turns closed captions off and clears the text language. A
     * closed-caption track turns captions on and leaves the language alone. Any other track sets
     * the text language only.
     */
    private void innerSetDefaultSubtitleLanguage(TextTrack textTrack) {
        if (textTrack.isDisable()) {
            getConfigurator().onClosedCaptionSwitched(false);
            getConfigurator().onTextTrackSwitched(null);
        } else if (textTrack.isClosedCaption()) {
            getConfigurator().onClosedCaptionSwitched(true);
        } else {
            getConfigurator().onTextTrackSwitched(textTrack.language);
        }
    }

    @Override
    public void setPlaybackSpeed(double speed) {
        throw new UnsupportedOperationException(" setPlaybackSpeed!");
    }

    @Override
    public double getPlaybackSpeed() {
        throw new UnsupportedOperationException("Unsupport getPlaybackSpeed");
    }

    /**
     * With seekable true the configurator session begins, the previous session is released with a
     * reset, and the request's start position becomes the pending seek. A null data source is
     * reported only after onOpen and tracker setup, so listeners see the session open and then
     * fail.
     */
    private void innerOpenMedia(MediaRequest request, boolean seekable) throws NullPointerException {
        if (request == null) {
            throw new NullPointerException("Media request cannot be null.");
        }
        if (seekable) {
            getConfigurator().beginSession();
        }

        ErrorBuilder errorBuilder = null;
        String source = request.getDataSource();
        if (source == null) {
            errorBuilder = new ErrorBuilder();
            errorBuilder.set("DataSource cannot be null.");
        }
        // Must run before the state becomes preparing, because the release decides what to report
        // from the previous state.
        innerReleaseMedia(seekable, true);

        mMediaRequest = request;

        // onPlayerStateChanged treats the first ready state as prepare completion only while the
        // state is preparing.
        mCurrentState = STATE_PREPARING;

        if (seekable) {
            mSeekWhenPrepared = request.getSeekWhenPrepared();
        }

        // The resetting release above clears mFirstOpened, so a reset open always runs this block
        // and starts a new tracked session.
        if (!mFirstOpened) {
            mMediaInfo.reset();
            mFirstOpened = true;
            if (mCallback != null) {
                mCallback.onOpen(request);
            }
            createTracker();
            if (isTrackingEnabled()) {
                mMediaTracker.trackSessionStart(request);
            }
        }
        log(request);

        // innerOnError releases without reset and leaves the state as error.
        if (errorBuilder != null) {
            innerOnError(errorBuilder.getMessage().toString());
            return;
        }

        // Any exception while building the player is reported with its message, and the method
        // stops before a player is stored.
        NeuPlayer2 mediaPlayer;
        try {
            mediaPlayer = createMediaPlayer();
        } catch (Exception ex) {
            StringBuffer stringBuffer = getStringBuffer();
            stringBuffer.append("Failed to create media player:\n");
            stringBuffer.append(ex.getMessage());
            innerOnError(stringBuffer.toString());
            return;
        }
        mMediaPlayer = mediaPlayer;
        // New players start at full volume unless the stored mute flag says otherwise.
        mediaPlayer.setVolume(mMute ? 0.0f : 1.0f);
        // The listener is attached before prepareAsync so events raised during preparing reach it.
        bindListener(mediaPlayer, mMediaEventsListener);

        if (mSurfaceHolder != null) {
            mediaPlayer.setSurfaceHolder(mSurfaceHolder);
        }

        try {

            // The seek is passed unconverted because no seek range exists yet; clearing it stops
            // innerOnPrepared from seeking again.
            if (mSeekWhenPrepared != null) {
                mediaPlayer.seekTo(mSeekWhenPrepared);
                mSeekWhenPrepared = null;
            }

            // Start mark for the prepare duration that MediaEventsListener.onPrepared computes.
            mStartPreparing = elapsedRealtime();
            mediaPlayer.prepareAsync();
        } catch (Exception ex) {
            StringBuffer stringBuffer = getStringBuffer();
            stringBuffer.append("Unable to connect: ");
            stringBuffer.append(source);
            innerOnError(stringBuffer.toString());
        }
    }

    /**
     * Reads mMediaRequest, so innerOpenMedia must assign the request before calling it.
     */
    private NeuPlayer2 createMediaPlayer() throws IllegalStateException {
        NeuPlayer2 mediaPlayer = setupNeuPlayer(mMediaRequest);
        return mediaPlayer;
    }

    /**
     * Builds a multi-line description in the shared buffer only when logging is on; each header
     * goes on its own indented line.
     */
    private void log(MediaRequest request) {
        if (MediaLog.isLoggingEnabled()) {
            StringBuffer out = getStringBuffer();

            out.append("Open media request:\n");
            request.toString(out, "    ");
            out.append("    ").append("datasource: '").append(request.getDataSource()).append("'\n");
            out.append("    ").append("headers: {");
            Map<String, String> headers = mMediaRequest.getRequestHeaders();
            if (headers != null && !headers.isEmpty()) {
                String prefix = "\n";
                if (out != null) {
                    prefix += "        ";
                }
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    out.append(prefix).append(entry.getKey()).append(": ").append(entry.getValue());
                }
            }
            out.append("}\n");
            out.append("    ").append("version: '").append("18.0117").append("'\n");
            MediaLog.i(TAG, out);
        }
    }

    /**
     * Sets the state to started before anything else. For a live stream with a recorded pause
     * position outside the current window, playback first jumps to the live position. Example:
     * window [120000, 300000] and paused at 100000 triggers the jump. Listener and tracker are
     * notified even when the resume flag is false.
     */
    private void innerResumeMedia(boolean prepared, boolean resume) {
        mCurrentState = STATE_STARTED;
        if (resume) {
            if (isLive() && mLastPausedPosition > 0) {
                if(mSeekRange[0] >= mLastPausedPosition || mSeekRange[1] <= mLastPausedPosition) {
                    seek(9223372036854775L);
                }
            }
            mMediaPlayer.play();
            mLastPausedPosition = -1;

        }

        if (mCallback != null) {
            mCallback.onResume();
        }
        if (isTrackingEnabled()) {
            mMediaTracker.trackResume();
        }
    }

    /**
     * Records the absolute position after pausing; it is -1 when no seek range is known.
     */
    private void innerPauseMedia(boolean prepared, boolean pause) {
        mCurrentState = STATE_PAUSED;

        if (pause) {
            mMediaPlayer.pause();
            mLastPausedPosition = getCurrentPosition();
        }

        if (mCallback != null) {
            mCallback.onPause();
        }
        if (isTrackingEnabled()) {
            mMediaTracker.trackPause();
        }
    }

    // 停止并释放播放器，重置状态与轨道信息；reset时同时结束会话并通知回调
    private void innerReleaseMedia(boolean reset, boolean prepare) {
        // True for any state other than idle, including prepared, started, paused, completed and
        // error.
        boolean preparing = mCurrentState != STATE_IDLE;
        NeuPlayer2 player = mMediaPlayer;
        // End-of-session notifications run only when something was open or an earlier
        // non-resetting release deferred them.
        if (reset) {
            if (preparing || mWaitingOnReleaseListener) {
                mWaitingOnReleaseListener = false;
                if (mCallback != null) {
                    mCallback.onReleaseMedia();
                }
                if (isTrackingEnabled()) {
                    mMediaTracker.trackSessionEnd();
                }
                destroyTracker();
                mMediaInfo.reset();
            }
        } else {
            // A non-resetting release only remembers that a session is open, so the end is
            // reported once, at the next resetting release.
            if (preparing) {
                mWaitingOnReleaseListener = true;
            }
        }
        // The state becomes idle before the player is stopped, so queries made during teardown
        // already see no playback.
        mCurrentState = STATE_IDLE;

        // The player is stopped and released, then detached from the shared listener.
        if (player != null) {
            player.stop();
            player.release();
            bindListener(player, null);
            mMediaPlayer = null;
        }
        mStartPreparing = null;

        // Track callbacks rebuild video and audio lists only while these are null, so clearing
        // them lets the next session load fresh tracks.
        mVideoTracks = null;
        mAudioTracks = null;
        mTextTracks = null;

        mCurrentVideoTrack = null;
        mCurrentAudioTrack = null;
        mCurrentTextTrack = null;

        mSeekProcessedTime = null;
        mSeekRange = null;
        mLastPausedPosition = -1;
        // Only a reset forgets the request and any pending seek; the error path keeps them.
        if (reset) {
            mFirstOpened = false;
            mSeekWhenPrepared = null;
            mMediaRequest = null;
        }
        System.gc();
    }

    //报错函数
    private void innerOnError(String message) {
        if (message != null) {
            if (MediaLog.isLoggingEnabled()) {
                MediaLog.e(TAG, message);
            }
        }
        if (mCallback != null) {
            mCallback.onError(message);
        }
        if (isTrackingEnabled()) {
            mMediaTracker.trackError(message);
        }
        innerReleaseMedia(false, false);
        mCurrentState = STATE_ERROR;
        mTargetState = STATE_ERROR;
    }

    /**
     * Warnings are logged at error level and tracked, but no listener is called.
     */
    private void innerOnWarning(String message) {
        if (message != null) {
            if (MediaLog.isLoggingEnabled()) {
                MediaLog.e(TAG, message);
            }
        }
        if (isTrackingEnabled()) {
            mMediaTracker.trackWarning(message);
        }
    }

    //prepared函数
    private void innerOnPrepared(long time) {
        mCurrentState = STATE_PREPARED;

        if (mCallback != null) {
            mCallback.onPrepared();
        }
        if (isTrackingEnabled()) {
            mMediaTracker.trackPrepared(time);
        }
        if (mSeekWhenPrepared != null) {
            seek(mSeekWhenPrepared.longValue());
        }
        switch (mTargetState) {
            case STATE_PAUSED:
                innerPauseMedia(false, true);
                break;
            case STATE_STARTED:
                innerResumeMedia(false, true);
                break;
        }
    }

    /**
     * True only with a player present and a state of prepared, started, paused or completed.
     */
    @Override
    public boolean isInPlaybackState() {
        boolean ret = false;
        if (mMediaPlayer != null) {
            switch (mCurrentState) {
                case STATE_IDLE:
                case STATE_PREPARING:
                case STATE_ERROR:
                    break;
                default:
                    ret = true;
            }
        }
        return ret;
    }

    /**
     * Returns the same cleared buffer each time; the previous contents are lost.
     */
    private StringBuffer getStringBuffer() {
        if (mStringBuffer == null) {
            mStringBuffer = new StringBuffer();
        } else {
            mStringBuffer.setLength(0);
        }
        return mStringBuffer;
    }

    @Override
    public void setMediaEventListener(MediaEventListener listener) {
        mCallback = listener;
    }

    @Override
    public void setMetadataUpdateListener(MetadataUpdateListener listener) {
        mMetadataListener = listener;
    }

    /**
     * A tracker exists only when the request carries tracking params.
     */
    private void createTracker() {
        if (mMediaRequest != null && mMediaRequest.getTrackingParams() != null) {
            mMediaTracker = MediaAnalyticsManager.get().createTracker(this);
        }
    }

    private void destroyTracker() {
        if (mMediaTracker != null) {
            MediaAnalyticsManager.get().destroyTracker(mMediaTracker);
            mMediaTracker = null;
        }
    }

    private boolean isTrackingEnabled() {
        return mMediaTracker != null;
    }

    /**
     * Passing null detaches the listener from the player.
     */
    private static void bindListener(NeuPlayer2 player, MediaEventsListener listener) {
        player.setNeuEventListener(listener);
    }

    /**
     * Turns NeuPlayer2 callbacks into state changes, listener calls and tracker events; as an
     * inner class it reads and writes the manager's fields directly.
     */
    private class MediaEventsListener implements NeuEventListener {

        /**
         * Non-null only between a buffering state and the next ready state.
         */
        private Long bufferStartTime;

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            if (MediaLog.isLoggingEnabled()) {
                StringBuffer sb = getStringBuffer();
                sb.append("Video size changed: ").append(width).append(" * ").append(height);
                MediaLog.d(TAG, sb);
            }
            // A zero width or height is logged but not passed to the listener.
            if (width != 0 && height != 0) {
                if (mCallback != null) {
                    mCallback.onVideoSizeChanged(width, height);
                }
            }
        }

        @Override
        public void onDrmSessionManagerError(Exception e) {

        }

        @Override
        public void onDroppedFrames(int count, long elapsedMs) {
            // Stores the count from the latest callback rather than adding counts up.
            mMediaInfo.droppedFrames = count;
        }

        @Override
        public void onRenderedFirstFrame(Surface surface) {
            if (mCallback != null) {
                // first frame rendered
                mCallback.onAdvancedEvent(MediaEventListener.ADV_EVENT_RENDEREDFIRSTFRAME, null);
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (MediaLog.isLoggingEnabled()) {
                MediaLog.d(TAG, "onPlayerStateChanged->" + playWhenReady + "->" + playbackState);
            }
            switch (playbackState) {
                case 2: // buffering
                    onBufferStarted();

                    // Buffering after completion puts both states back to started, so isCompleted
                    // turns false and play and pause work again.
                    if (mCurrentState == STATE_COMPLETED)
                    {
                        mCurrentState = STATE_STARTED;
                        mTargetState = STATE_STARTED;
                    }

                    break;
                case 3: // ready
                    onBufferCompleted();

                    // The first ready state finishes preparing; later ready states close a seek
                    // only when onSeekProcessed left a marker.
                    if (mCurrentState == STATE_PREPARING) {
                        onPrepared();
                    } else {
                        if (mSeekProcessedTime != null) {
                            mSeekProcessedTime = null;
                            if (MediaLog.isLoggingEnabled()) {
                                MediaLog.i(TAG, "onSeekCompleted");
                            }
                            if (mCallback != null) {
                                mCallback.onSeekCompleted();
                            }
                            if (isTrackingEnabled()) {
                                mMediaTracker.trackSeekCompleted();
                            }
                        }
                    }
                    break;
                case 4: // ended
                    onCompletion();
                    break;
            }
        }

        /**
         * The duration is -1 without a start mark. Example: start 1000 and now 1850 give 850
         * milliseconds.
         */
        private void onPrepared() {
            long time = -1L;
            Long temp = mStartPreparing;
            if (temp != null) {
                time = elapsedRealtime() - temp;
            }
            if (MediaLog.isLoggingEnabled()) {
                StringBuffer out = getStringBuffer();
                out.append("Media prepared in ").append(time).append(" milliseconds.");
                MediaLog.i(TAG, out);
            }
            innerOnPrepared(time);
        }

        /**
         * Each buffering event restarts the timer, so repeated events measure from the latest one.
         */
        private void onBufferStarted() {
            if (MediaLog.isLoggingEnabled()) {
                MediaLog.i(TAG, "Start buffering....");
            }
            bufferStartTime = elapsedRealtime();
            if (mCallback != null) {
                mCallback.onBuffering();
            }
            if (isTrackingEnabled()) {
                mMediaTracker.trackBufferStart();
            }
        }

        /**
         * Reports only when a start was recorded. Example: start 4000 and now 4600 give 600
         * milliseconds; the start is then cleared, so a second ready state reports nothing.
         */
        private void onBufferCompleted() {
            if (bufferStartTime != null) {
                long bufferTime = elapsedRealtime();
                bufferTime -= bufferStartTime;
                bufferStartTime = null;
                if (MediaLog.isLoggingEnabled()) {
                    MediaLog.i(TAG, "BufferTime:" + bufferTime);
                }
                if (mCallback != null) {
                    mCallback.onBufferingCompleted(bufferTime);
                }
                if (isTrackingEnabled()) {
                    mMediaTracker.trackBufferComplete(bufferTime);
                }
            }
        }

        /**
         * The target also becomes completed, so bindSurface does not resume a finished stream.
         */
        private void onCompletion() {
            mCurrentState = STATE_COMPLETED;
            mTargetState = STATE_COMPLETED;

            if (isTrackingEnabled()) {
                mMediaTracker.trackCompletion();
            }
            if (mCallback != null) {
                mCallback.onCompletion();
            }
            if (MediaLog.isLoggingEnabled()) {
                MediaLog.i(TAG, "onCompletion");
            }

        }

        @Override
        public void onPlayerError(String error) {
            innerOnError(error);
        }

        @Override
        public void onPlayerWarning(String warning) {
            innerOnWarning(warning);
        }

        /**
         * Builds the list only while none exists, so later calls in the same session are ignored.
         * Entries with group index 2048 are skipped, and the rest are sorted by bitrate. A
         * positive default bitrate from the configurator then selects the nearest level, but only
         * when a listener is set.
         */
        @Override
        public void onVideoTrackChanged(Vector<NeuDataType.TrackFormat> tracks) {
            if (mVideoTracks == null) {
                List<QualityLevel> video = null;
                if (tracks != null && !tracks.isEmpty()) {
                    video = new ArrayList<>(tracks.size());
                    for (NeuDataType.TrackFormat trackFormat : tracks ) {
                        if(trackFormat.groupIndex != 2048) {
                            video.add(new QualityLevel(trackFormat.rendererIndex, trackFormat.groupIndex, trackFormat.trackIndex, trackFormat.format));
                        }
                    }
                }
                if (video != null) {
                    Collections.sort(video, BITRATE_COMPARATOR);
                }
                mVideoTracks = video != null ? Collections.unmodifiableList(video) : null;
                if (mVideoTracks != null && mCallback != null) {
                    mCallback.onQualityLevelsLoaded(mVideoTracks);
                    int defaultBitrate = getConfigurator().getDefaultBitrate();
                    if (defaultBitrate > 0) {
                        QualityLevel level = findDefaultBitrate(defaultBitrate, mVideoTracks);
                        if (level != null) {
                            setQuality(level);
                        }
                    }
                }
            }
        }

        /**
         * Picks the level with the smallest bitrate difference; the strict comparison keeps the
         * earlier level on ties. Example: levels 500000, 1200000, 2500000 and a default of 1000000
         * give differences 500000, 200000 and 1500000, so 1200000 wins. An empty list gives null.
         */
        private QualityLevel findDefaultBitrate(int defaultBitrate, List<QualityLevel> levels) {
            int position = -1;
            int delta = Integer.MAX_VALUE;
            for (int index = 0; index < levels.size(); ++index) {
                QualityLevel level = levels.get(index);
                int subtract = Math.abs(level.bitrate - defaultBitrate);
                if (subtract < delta) {
                    position = index;
                    delta = subtract;
                }
            }
            return position >= 0 && position < levels.size() ? levels.get(position) : null;
        }

        /**
         * Same one-time build as the video list, but without sorting or any default selection.
         */
        @Override
        public void onAudioTrackChanged(Vector<NeuDataType.TrackFormat> tracks) {
            if (mAudioTracks == null) {
                List<AudioTrack> audio = null;
                if (tracks != null && !tracks.isEmpty()) {
                    audio = new ArrayList<>(tracks.size());
                    for (NeuDataType.TrackFormat trackFormat : tracks ) {
                        if(trackFormat.groupIndex != 2048) {
                            audio.add(new AudioTrack(trackFormat.rendererIndex, trackFormat.groupIndex, trackFormat.trackIndex, trackFormat.format));
                        }
                    }
                }

                mAudioTracks = audio != null ? Collections.unmodifiableList(audio) : null;
                if (mAudioTracks != null && mCallback != null) {
                    mCallback.onAudioTracksLoaded(mAudioTracks);
                }
            }
        }

        /**
         * Unlike video and audio, this list is rebuilt whenever it is missing, the input is null,
         * or the track count changes, and no entries are filtered. Closed captions are selected
         * automatically when the configurator enables them and a listener is set.
         */
        @Override
        public void onTextTrackChanged(Vector<NeuDataType.TrackFormat> tracks) {
            if (mTextTracks == null || tracks == null || mTextTracks.size() != tracks.size()) {
                List<TextTrack> text = null;
                if (tracks != null && !tracks.isEmpty()) {
                    text = new ArrayList<>(tracks.size());
                    for (NeuDataType.TrackFormat trackFormat : tracks) {
                        text.add(new TextTrack(trackFormat.rendererIndex, trackFormat.groupIndex, trackFormat.trackIndex, trackFormat.format));
                    }
                }

                mTextTracks = text != null ? Collections.unmodifiableList(text) : null;
                if (mTextTracks != null && mCallback != null) {
                    mCallback.onTextTracksLoaded(mTextTracks);
                    boolean ccEnabled = getConfigurator().enableClosedCaption();
                    if (ccEnabled) {
                        TextTrack ccTextTrack = findCCTextTrack(mTextTracks);
                        if (ccTextTrack != null) {
                            setTextTrack(ccTextTrack);
                        }
                    }
                }
            }
        }

        /**
         * Returns the first closed-caption track in list order, or null.
         */
        private TextTrack findCCTextTrack(List<TextTrack> tracks) {
            for (TextTrack track : tracks) {
                if (track.isClosedCaption()) {
                    return track;
                }
            }
            return null;
        }

        @Override
        public void onSeekRangeChanged(long seekStart, long seekEnd) {
            if(MediaLog.isLoggingEnabled()){
                MediaLog.i(TAG, "onSeekRangeChanged:[" + seekStart + "," + seekEnd + "]");
            }

            // The whole range is replaced; getCurrentPosition, seek and the live resume check all
            // read it.
            mSeekRange = new long[]{seekStart, seekEnd};
            if (mCallback != null) {
                mCallback.onSeekRangeChanged(seekStart, seekEnd);
            }

        }

        @Override
        public void onSeekProcessed() {
            // Only a marker; onPlayerStateChanged treats the next ready state as seek completion
            // and clears it.
            mSeekProcessedTime = elapsedRealtime();
            if (MediaLog.isLoggingEnabled()) {
                MediaLog.d(TAG, "onSeekProcessed");
            }
        }

        @Override
        public void onMetadata(Metadata metadata) {
            // Metadata goes only to the metadata listener, and is dropped when none is set.
            if (mMetadataListener != null) {
                mMetadataListener.onMetadata(metadata);
            }
        }

        @Override
        public void onADClickStart(final String uri, @Nullable String trace) {
            if (mCallback != null) {
                // The ad URI is passed to the listener in the extras bundle.
                Bundle extras = new Bundle();
                extras.putString(NLMediaPlayer.Constants.EXTRA_KEY_URI, uri);
                // ad click began
                mCallback.onAdvancedEvent(10089, extras);
            }
        }

        @Override
        public void onADClickEnd() {
            if (mCallback != null) {
                // ad click ended
                mCallback.onAdvancedEvent(10090, null);
            }
        }

        @Override
        public void onBandwidthSample(int elapsedMs, long bytes, long bitrate){
            // Zero or negative samples are ignored. Bandwidth is bits per second: 250000 bytes
            // over 500 ms gives 250000 * 8000 / 500 = 4000000. The byte total adds up across
            // samples.
            if(bytes > 0 && elapsedMs > 0){
                mMediaInfo.totalBytesTransferred += bytes;
                mMediaInfo.bandwidth = bytes * 8000 / elapsedMs;
            }
        }

        @Override
        public void onCurrentVideoTrackChanged(Format videoTrackFormat) {
            QualityLevel quality = findCurrentVideoTrack(mVideoTracks, videoTrackFormat);

            Log.d("AdaptiveTrackSelection", "onCurrentVideoTrackChanged:" + videoTrackFormat.toString());
            // The listener and tracker are told only when the format matches a known level that
            // differs from the last one.
            if (quality != null && quality != mCurrentVideoTrack) {
                // switch mode 1 means adaptive (auto) selection
                boolean autoTrack = mMediaPlayer.getCurrentSwitchMode() == 1;
                mMediaInfo.adaptiveStream = autoTrack;
                if (mCallback != null) {
                    mCallback.onQualityChanged(quality, autoTrack);
                }
                if (isTrackingEnabled()) {
                    mMediaTracker.trackBitrateChanged(quality, autoTrack);
                }
                if (MediaLog.isLoggingEnabled()) {
                    MediaLog.d(TAG, "onCurrentVideoTrackChanged: " + quality.bitrate);
                }
            }
            // Updated even when no level matched, so an unknown format resets the last level to
            // null.
            mCurrentVideoTrack = quality;
        }

        @Override
        public void onCurrentAudioTrackChanged(Format audioTrackFormat) {
            AudioTrack track = findCurrentAudioTrack(mAudioTracks, audioTrackFormat);
            // Same rule as video: notify only on a matched, different track, then always store the
            // result.
            if (track != null && track != mCurrentAudioTrack) {
                if (mCallback != null) {
                    mCallback.onAudioTrackChanged(track);
                }
                if (isTrackingEnabled()) {
                    mMediaTracker.trackAudioTrackChanged(track);
                }
                if (MediaLog.isLoggingEnabled()) {
                    MediaLog.d(TAG, "onCurrentAudioTrackChanged: " + track.id);
                }
            }
            mCurrentAudioTrack = track;

        }

        @Override
        public void onCurrentTextTrackChanged(Format textTrackFormat) {
            TextTrack track = findCurrentTextTrack(mTextTracks, textTrackFormat);
            // Same notify-then-store rule for text tracks.
            if (track != null && track != mCurrentTextTrack) {
                if (mCallback != null) {
                    mCallback.onTextTrackChanged(track);
                }
                if (isTrackingEnabled()) {
                    mMediaTracker.trackTextTrackChanged(track);
                }
                if (MediaLog.isLoggingEnabled()) {
                    MediaLog.d(TAG, "onCurrentTextTrackChanged: " + track.id);
                }
            }
            mCurrentTextTrack = track;
        }

        @Override
        public void onDrmKeysLoaded() {

        }

        @Override
        public void onDrmKeysRestored() {

        }

        @Override
        public void onDrmKeysRemoved() {

        }

    }

    /**
     * Chooses how the player is built. On devices where isAndroid18 holds, an offline DASH source
     * restores its stored license by key set id, and an online source with both license server and
     * token gets a license request with auth headers. In every other case a plain player is built.
     * The player then receives the source, subtitle view and parameters taken from the request and
     * configurator.
     */
    private NeuPlayer2 setupNeuPlayer(MediaRequest request) {
        if (!initPlayer(mApplicationContext)) {
            throw new IllegalStateException("Failed to init player library.");
        }

        NeuPlayer2 player = null;

        final String dataSource = request.getDataSource();

        if (MediaUtil.isAndroid18()) {      // for android 4.3 later, drm

            if (MediaUtil.isOfflineDASHDataSource(dataSource)) {// offline dash drm, need to restore license using current kid

                // The license is activated before its key set id is read.
                DRMLicenseManager.getInstance().activeLicense(dataSource);
                byte[] keySetId = DRMLicenseManager.getInstance().queryLicenseKeySetId(dataSource);
                player = new NeuPlayer2(mApplicationContext, NeuC.WIDEVINE_UUID, keySetId);

            } else {// online drm, need to support servers

                String drmServer = request.getDRMLicenseServer();
                String drmToken = request.getDRMToken();
                // If either the server or the token is empty, no DRM player is built and the plain
                // player below is used.
                if (!TextUtils.isEmpty(drmServer) && !TextUtils.isEmpty(drmToken)) {
                    Map<String, String> drmKeyRequest = new HashMap<>(4);
                    drmKeyRequest.put("Content-Type", "application/x-www-form-urlencoded");
                    drmKeyRequest.put("Authorization", drmToken);
                    player = new NeuPlayer2(mApplicationContext, NeuC.WIDEVINE_UUID, drmServer, drmKeyRequest);
                }
            }
        }

        if (player == null) {// normal player

            player = new NeuPlayer2(mApplicationContext);
        }

        player.init();

        final MediaConfigurator config = getConfigurator();
        final String audioLanguage = config.getDefaultAudioLanguage();
        final String textLanguage = config.getDefaultTextLanguage();

        final int mbr = request.getMaxVideoBitrate();

        player.setDataSource(player.buildMediaSource(Uri.parse(dataSource), null));
        player.setNeuSubtitleView(mSubtitleRender);
        NeuParameter parameter = new NeuParameter();
        parameter.withUserAgent(mUserAgent).withPreferredAudioLanguage(audioLanguage).withPreferredTextLanguage(textLanguage);
        parameter.withPlayWhenReady(false);// player will not start auto after initialize
        // A maximum bitrate is applied only when the request gives a positive value.
        if(mbr > 0){
            parameter.withMaxStreamBitrate(mbr);
        }
        player.setNeuParameters(parameter);

        return player;
    }


    /**
     * Surface creation and destruction map to bindSurface and unbindSurface; size changes are only
     * logged.
     */
    private final SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (MediaLog.isLoggingEnabled()) {
                MediaLog.d(TAG, "Surface created.");
            }
            bindSurface();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (MediaLog.isLoggingEnabled()) {
                StringBuffer sb = getStringBuffer();
                sb.append("Surface fixed size changed: ").append(width).append(" * ").append(height).append('.');
                MediaLog.d(TAG, sb);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (MediaLog.isLoggingEnabled()) {
                MediaLog.d(TAG, "Surface destroyed.");
            }
            unbindSurface();
        }
    };

}

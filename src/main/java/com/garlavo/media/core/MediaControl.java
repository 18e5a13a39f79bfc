package com.garlavo.media.core;

import com.garlavo.media.core.model.AudioTrack;
import com.garlavo.media.core.model.QualityLevel;
import com.garlavo.media.core.model.TextTrack;

import java.util.List;

/**
 * Playback control contract. The state constants form a consecutive chain from 0 to 6 (idle,
 * preparing, prepared, started, paused, completed, error), so inserting a state in the middle
 * shifts every later value.
 */
public interface MediaControl {
    /*------------------------------------------------------------------------------
    | Constant
    +----------------------------------------------------------------------------*/
    /** Player state - idle */
    int STATE_IDLE = 0;

    /** Player state - preparing */
    int STATE_PREPARING = STATE_IDLE + 1;

    /** Player state - ready */
    int STATE_PREPARED = STATE_PREPARING + 1;

    /** Player state - started(playing) */
    int STATE_STARTED = STATE_PREPARED + 1;

    /** Player state - paused */
    int STATE_PAUSED = STATE_STARTED + 1;

    /** Player state - completed */
    int STATE_COMPLETED = STATE_PAUSED + 1;

    /** Player state - error */
    int STATE_ERROR = STATE_COMPLETED + 1;

    /** Value that not be set */
    int UNSET_VALUE = -1;

    /** Value for the max value of the seek position  */
    long SEEK_POSITION_MAX_VALUE = Long.MAX_VALUE/1000;

    /** Playback speed, 1/8 of the theoretical normal speed */
    double PLAYBACKSPEED_SLOW_ONE_EIGHTH = 0.125;

    /** Playback speed, 1/4 of the theoretical normal speed */
    double PLAYBACKSPEED_SLOW_QUARTER = 0.25;
    
    /** Playback speed, 1/2 of the theoretical normal speed */
    double PLAYBACKSPEED_SLOW_HALF = 0.5;

    /** Playback speed, theoretical normal speed */
    double PLAYBACKSPEED_NORMAL = 1;

    /** Playback speed, 2x of the theoretical normal speed */
    double PLAYBACKSPEED_FAST_2X = 2.0;


    /** Version */
    String VERSION = "18.0117";

    /*------------------------------------------------------------------------------
    | Configuration methods
    +----------------------------------------------------------------------------*/
    void setConfigurator(MediaConfigurator configurator);
    /**
     * Pairs with setConfigurator; implementations hand back whatever configurator was last set.
     */
    MediaConfigurator getConfigurator();

    /*------------------------------------------------------------------------------
    | Control methods
    +----------------------------------------------------------------------------*/
    /**
     * Seek to the specified position.<br>
     * Note: You should call seek when the state is
     * Started / Paused / Completed.
     *
     * @param seekTo
     *            Seek time (unit: ms)
     */
    void seek(long seekTo);

    /**
     * Play<br>
     * Note: You should call play when the state is Started / Paused /
     * Completed.
     */
    void play();

    /**
     * Pause<br>
     * Note: You should call pause when the state
     * is Started.
     */
    void pause();

    /**
     * Set the mute mode.
     * Note: When mute = true, will disable audio track.
     *
     * @param toggle
     *            true: Mute. false: Not mute.
     */
    void mute(boolean toggle);

    /**
     * Set the playback speed. Default is 1.0 (standard playback speed).
     *
     * @param speed
     *              Playback speed (1 means 1 * theoretical normal playback speed)
     */
    void setPlaybackSpeed(double speed);

    /*------------------------------------------------------------------------------
    | Query methods
    +----------------------------------------------------------------------------*/
    /**
     * Return whether the player is in a playback state.<br>
     *
     * @return whether it is in a playback state
     * @see #STATE_IDLE
     * @see #STATE_PREPARING
     * @see #STATE_PREPARED
     * @see #STATE_STARTED
     * @see #STATE_PAUSED
     * @see #STATE_COMPLETED
     * @see #STATE_ERROR
     */
    boolean isInPlaybackState();

    /**
     * Return whether the current is playing.
     * @return whether it is playing
     */
    boolean isPlaying();

    /**
     * Get the mute state.
     *
     * @return true: Mute. false: Not mute.
     */
    boolean isMute();

    /**
     * Get current position in the media.
     * Note: You should call getCurrentPosition when
     * the state is Started / Paused / Completed, unless it will return -1.
     *
     * @return Current time
     */
    long getCurrentPosition();

    /**
     * Get video duration time.<br>
     * Note: You should call getDuration when
     * the state is Started / Paused / Completed, unless it will return -1.
     *
     * @return Video total length (unit: ms)
     */
    long getDuration();

    /**
     * Returns a MediaInfo snapshot of playback statistics such as dropped frames, bandwidth and
     * bytes transferred.
     */
    MediaInfo getMediaInfo();

    /**
     * Reports whether playback has reached the completed state, which is separate from isPlaying
     * being false.
     */
    boolean isCompleted();

    /**
     * Return playback speed.
     * @return PlaybackSpeed Playback speed.
     */
    double getPlaybackSpeed();

    /*------------------------------------------------------------------------------
    | Media Source
    +----------------------------------------------------------------------------*/
    /**
     * Open the specified media.<br>
     *
     * @param request information of the media source.
     */
    void openMedia(MediaRequest request) throws NullPointerException;

    /**
     * Release Media.<br>
     * Close the specified media.
     */
    void releaseMedia();

    /**
     * Get the media request.
     * @return the media request.
     */
    MediaRequest getMediaRequest();

    /**
     * Return whether it plays live video.
     * @return whether it is live.
     */
    boolean isLive();

    /**
     * Release Video Player.<br>
     * Close Player for ever.
     */
    void release();

    /*------------------------------------------------------------------------------
    | MBR (Multiple bit rate)
    +----------------------------------------------------------------------------*/
    /**
     * Get whether the media has multiple bit rates.
     *
     * @return true: multiple bit rates. false: single bit rate.
     */
    boolean isMBR();


    /**
     * Return current quality information.
     * @return QualityLevel
     */
    QualityLevel getCurrentQuality();

    /**
     * Return stream qualities support for current media.
     * @return list of QualityLevel
     */
    List<QualityLevel> getQualityLevels();

    /**
     * Set as the quality level.
     * @param level QualityLevel
     */
    void setQuality(QualityLevel level);

    /*------------------------------------------------------------------------------
     | AudioTrack/TextTrack
     +----------------------------------------------------------------------------*/
    /**
     * Get whether current media have multi audio track options.
     *
     * @return whether it supports multi audio track.
     */
    boolean isMultiAudioTrack();

    /**
     * Get whether current media have multi text track(subtitles) options.
     *
     * @return whether it supports multi text track.
     */
    boolean isMultiTextTrack();

    /**
     * Return current audio track information.
     * @return AudioTrack
     */
    AudioTrack getCurrentAudioTrack();

    /**
     * Return audio track options for current media.
     * @return list of audio tracks of current media.
     */
    List<AudioTrack> getAudioTracks();

    /**
     * Set as the audio track.
     * @param audioTrack the audio track to set.
     */
    void setAudioTrack(AudioTrack audioTrack);

    /**
     * Return current text track information.
     * @return TextTrack
     */
    TextTrack getCurrentTextTrack();

    /**
     * Return text track options for current media.
     * @return list of TextTrack of current media.
     */
    List<TextTrack> getTextTracks();

    /**
     * Set as the text track(subtitles).
     * @param textTrack the text track to set.
     */
    void setTextTrack(TextTrack textTrack);

    /*------------------------------------------------------------------------------
    | MediaEventListener
    +----------------------------------------------------------------------------*/
    /**
     * Set MediaEventListener<br>
     *
     * @param listener
     *            Callback
     */
    void setMediaEventListener(MediaEventListener listener);

    /*------------------------------------------------------------------------------
    | MetaData Callback
    +----------------------------------------------------------------------------*/
    void setMetadataUpdateListener(MetadataUpdateListener listener);
}

package com.garlavo.media.core.adapter;

import android.view.SurfaceHolder;

import com.garlavo.media.core.bean.MediaStatus;
import com.garlavo.media.core.exception.MediaException;
import com.garlavo.media.core.logger.ILogger;

/**
 * 这个类定义了所有播放适配器的基本功能：播放、暂停、停止、获取播放状态等
 */
public interface IMediaPlayerAdapter {

    /**
     * 媒体事件侦听器
     */
    interface IMediaEventsListener {

        /**
         * 缓冲进度更新
         */
        void onBufferingUpdate(int percent);

        /**
         * 媒体播放结束
         *
         * @param isLooping 是否自动循环播放
         */
        void onCompletion(boolean isLooping);

        /**
         * 播放发生错误
         *
         * @param what  错误类型
         * @param extra 特定编码内容
         */
        boolean onError(int what, int extra);

        /**
         * 播放信息
         *
         * @param what  信息类型
         * @param extra 附加信息
         */
        boolean onInfo(int what, int extra);

        /**
         * 媒体资源加载完成
         */
        void onPrepared(IMediaPlayerAdapter adapter);

        /**
         * 媒体资源加载成功，不只是prepare完成，seekable等信息都已经初始化完成
         */
        void onCompletelyPrepared(IMediaPlayerAdapter adapter);

        /**
         * 跳转到目的位置完成
         */
        void onSeekComplete();

        /**
         * 媒体尺寸发生变化
         *
         * @param width  变化后尺寸
         * @param height 变化后尺寸
         */
        void onVideoSizeChanged(int width, int height);
    }

    //开始缓冲视频
    public static final int STATE_BUFFERING = 7;
    //开始播放视频
    public static final int STATE_PLAYING = 3;
    //开始准备视频
    public static final int STATE_PREPARING = 1;
    // 准备失败的状态值
    public static final int STATE_PREPARED_FAILED = 6;
    //完成准备视频
    public static final int STATE_PREPARED = 2;

    //视频播放完成
    public static final int STATE_PLAYBACK_COMPLETED = 5;

    //播放器出错状态
    public static final int STATE_ERROR = 9;

    /**
     * 媒体默认状态
     */
    public static final int STATE_IDLE = 0;

    /**
     * 暂停状态
     */
    public static final int STATE_PAUSED = 4;

    /**
     * Set by stop(); the numbering puts it between STATE_BUFFERING (7) and STATE_ERROR (9), so
     * state values are not in lifecycle order and must not be compared with < or >.
     */
    public static final int STATE_STOP = 8;

    /**
     * Data source type values; an adapter may report DATA_SOURCE_TYPE_LIVE on its own once it
     * finds the stream has no duration, overriding what setDataSourceType stored.
     */
    public static final int DATA_SOURCE_TYPE_UNKNOWN = 0;

    public static final int DATA_SOURCE_TYPE_NORMAL = 1;

    public static final int DATA_SOURCE_TYPE_LIVE = 2;

    /**
     * Adapter-level error codes, kept apart from the raw what/extra values a platform player
     * passes to onError.
     */
    public static final int MEDIA_ERROR_UNKNOWN = 1;

    public static final int MEDIA_ERROR_PREPARED_FAILED = 2;

    /**
     * The MEDIA_INFO_* values below are this interface's own numbering; an adapter maps its
     * player's info codes onto them before calling onInfo.
     */
    public static final int MEDIA_ERROR_NETWORK = 3;
    /**
     * Unspecified media player info.
     */
    public static final int MEDIA_INFO_UNKNOWN = 1;

    /**
     * The video is too complex for the decoder: it can't decode frames fast
     * enough. Possibly only the audio plays fine at this stage.
     */
    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 5;

    /**
     * Bad interleaving means that a media has been improperly interleaved or not
     * interleaved at all, e.g has all the video samples first then all the
     * audio ones. Video is not playable but audio works. to be used as a std
     * error code.
     */
    public static final int MEDIA_INFO_BAD_INTERLEAVING = 2;

    /**
     * The media cannot be seeked (streaming live mediaSource
     * for example)
     */
    public static final int MEDIA_INFO_NOT_SEEKABLE = 4;

    /**
     * A new set of metadata is available.
     */
    public static final int MEDIA_INFO_METADATA_UPDATE = 3;

    /**
     * There is no video stream in specified mediaSource.
     */
    public static final int MEDIA_INFO_NO_VIDEO_DISPLAY = 6;

    /**
     * There is no audio stream in specified mediaSource.
     */
    public static final int MEDIA_INFO_NO_AUDIO_DISPLAY = 8;

    /**
     * There is video stream in specified mediaSource.
     */
    public static final int MEDIA_INFO_HAS_VIDEO_DISPLAY = 7;

    /**
     * There is audio stream in specified mediaSource.
     */
    public static final int MEDIA_INFO_HAS_AUDIO_DISPLAY = 9;

    /**
     * 设置日志记录器
     */
    void setLogger(ILogger loggerImpl);

    /**
     * 设置媒体事件侦听器
     *
     * @param mediaEventsListener 侦听器
     */
    void setMediaEventsListener(IMediaEventsListener mediaEventsListener);

    /**
     * 设置自动循环
     */
    void setLooping(boolean looping);

    /**
     * 指定媒体资源路径
     */
    void setDataSource(String dataSource) throws MediaException;

    /**
     * 设置媒体播放类型
     */
    void setDataSourceType(int type);

    /**
     * 异步加载媒体资源
     */
    void prepareAsync();

    /**
     * 同步加载媒体资源
     */
    void prepare() throws MediaException;

    /**
     * 开始播放媒体
     *
     * @param millsec 开始播放时的偏移量
     */
    void start(int millsec);

    /**
     * 重新开始播放
     *
     * @param millsec 播放时的偏移量
     */
    void restart(int millsec);

    /**
     * 恢复播放媒体
     */
    void resume();

    /**
     * 暂停播放媒体
     */
    void pause();

    /**
     * 停止播放媒体
     */
    void stop();

    /**
     * 释放媒体资源
     */
    void release();

    /**
     * 设置播放起始点
     */
    void seekTo(int millsec);

    /**
     * 是否正在播放媒体
     */
    boolean isPlaying();

    /**
     * 是否自动循环播放
     */
    boolean isLooping();

    /**
     * 当前播放的视频地址
     */
    String getDataSource();

    /**
     * 媒体类型
     */
    int getDataSourceType();

    /**
     * 当前播放位置
     */
    int getCurrentPosition();

    /**
     * 媒体资源时长，如果返回0则判断为直播
     */
    int getDuration();

    /**
     * 获得当前播放状态
     */
    int getCurrentState();

    /**
     * May return null; the default adapter always does, so callers must check before use.
     */
    MediaStatus getMediaStatus();

    /**
     * 设置媒体界面
     */
    void setDisplay(SurfaceHolder holder);

    /**
     * 本播放器释放之后是否可重复利用
     */
    boolean isReusableAfterDestroyed();

    /**
     * 本播放器播放结束之后是否可重复利用
     */
    boolean isReusableAfterCompleted();

    /**
     * 播放时屏幕是否常亮
     */
    void setScreenOnWhilePlaying(boolean onScreen);

    /**
     * 媒体宽度
     */
    int getVideoWidth();

    /**
     * 媒体高度
     */
    int getVideoHeight();

    /**
     * 是否支持MBR视频
     */
    boolean isSupportMbr();

    /**
     * 表明mediaSource是否MBR视频
     *
     * @throws IllegalStateException 如果本适配器不支持MBR视频则抛出此异常
     */
    boolean isMbrStream() throws IllegalStateException;

    /**
     * 获得当前码率
     *
     * @throws IllegalStateException 如果本适配器不支持MBR视频则抛出此异常
     */
    int getStreamBitrate() throws IllegalStateException;
}

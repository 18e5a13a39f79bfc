/*
 * Declares a media player contract: a source is set by string and integer type, video goes to an
 * Android Surface, and events arrive through one playerNotifyIF callback as an event code plus two
 * integers. Methods cover source setup, preparation with a timeout or asynchronously, transport
 * control, seeking, and bitrate and status queries. The nested value classes carry what the query
 * methods return.
 */
package garlavo.playcontrol;

import android.view.Surface;

import java.util.List;

public interface IGarlavoPlayer {

  public static class streamInfo {

    public boolean bHasVideo;
    public boolean bHasAudio;
    public int iVideoWidth;
    public int iVideoHeight;
    public int ichannel;
    public int ibitpersample;
    public int iSamplerate;
  }

  public static class downloadInfo {

    public int downloadID;
    public int totalnumber;
  }

  public static class playInfo {

    public int dropedsample;
    public int playedsample;
    public int parsedSample;
    public int parseID;
    public int downloadid;
    public int downloadspeed;
    public int streambitrate;
    public int videoSource_Length;
    public int audioSource_Length;
    public int rgbList_length;
    public int pcmList_length;
    public long lastVideoPTS;
    public long lastAudioPTS;
    public int convertdroppedframe;
    public long downloaddatasize;
    public long playingtime;
    public long audioposition;
  }

  public static class seekInfo {

    public int mSeekRangeStart;
    public int mSeekRangeEnd;
  }

  /**
   * One playlist variant; its int programid and bandwidth have the same types as the two arguments
   * of setPlayingurl.
   */
  public static class m3u8item {

    public int programid = 0;
    public int bandwidth = 0;
    public String absurl = null;

    public m3u8item(int id,int bw,String url) {
      programid = id;
      bandwidth = bw;
      absurl = url;
    }
  }

  public static class AacImageInfo {

    public byte[] imageData = null;
    public int imageSize;
    public int imageType;
  }

  /**
   * NotifyID takes one of the codes 0 to 10 below; the interface gives arg1 and arg2 no fixed
   * meaning.
   */
  public interface playerNotifyIF {

    public static final int PLAYING = 0;
    public static final int BUFFERING = 1;
    public static final int PREPARED = 2;
    public static final int PREPAREFAILED = 3;
    public static final int NOVIDEODISP = 4;
    public static final int NOAUDIODISP = 5;
    public static final int HAVEVIDEODISP = 6;
    public static final int HAVEAUDIODISP = 7;
    public static final int REACHEND = 8;
    public static final int ERROROCER = 9;
    public static final int SETSURFACE = 10;

    void OnNotify(int NotifyID, int arg1, int arg2);
  }

  /**
   * Values for getPlayState; they start at 1, so a result of 0 matches none of them.
   */
  public static final int PLAYSTATE_PLAYING = 1;
  public static final int PLAYSTATE_PAUSED = 2;
  public static final int PLAYSTATE_STOPPED = 3;

  /**
   * Raw List, so the compiler does not check element types.
   */
  List getPlayList();

  boolean isLiveSource();

  void setOnNotifyListener(playerNotifyIF mPlayerNotifyListener);

  int setDataSource(String datasource,int sourcetype);

  void setVideoSurface(Surface surface);

  void abortSetDataSource();

  void aboutPrepare();

  void prepareAsync();

  int getDuration();

  boolean isMbrSource();

  boolean setMaxBandWidth(long totalbandwidth);

  void prepare(long timeout);

  void start();

  void stop();

  void pause();

  void resume();

  int getCurrentPosition();

  int getPlayState();

  streamInfo getStreamInfo();

  int getStreamBitrate();

  int setPlayingurl(int programID,int BandWidth);

  int seekTo(long seekTime);

  playInfo getPlayInformation();

  int getNativeVer();

  seekInfo updateSeekRange();

  downloadInfo getDownloadInfo();

  /**
   * Declaring finalize here widens Object's protected method to public, so callers can invoke it
   * directly, and every implementation must make it public.
   */
  void finalize();
}

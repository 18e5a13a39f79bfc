/*
 * Wraps a native media player reached through JNI, plays the PCM that the native side decodes
 * through an Android AudioTrack, and resolves HLS master playlists before passing a stream URL to
 * native code. The constructor registers a WeakReference with the native layer. The private static
 * callbacks that take that reference forward notifications to the app listener and set up or tear
 * down audio. Once audio starts, a writer thread pulls PCM chunks from native code under
 * mPositionLock, and AudioTrack periodic notifications count the played frames and report time and
 * stream timestamps back to native. initLibrary has to load the JNI library before a player is
 * constructed, because the constructor already calls a native method.
 */
package garlavo.playcontrol;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Implements OnPlaybackPositionUpdateListener so the AudioTrack built in playAudio_local reports
 * its notification periods to this instance, which drives the played-frame bookkeeping.
 */
public class GarlavoPlayer
	implements
		AudioTrack.OnPlaybackPositionUpdateListener,
		IGarlavoPlayer
{
	//app level listener
	private IGarlavoPlayer.playerNotifyIF mNotify = null;
	private int mnativeContext = 0;
	private int mnativeListener = 0;
	/**
	 * getPlayInformation and getDownloadInfo return these same instances on every call, as
	 * updateSeekRange does with mseekInfo, so an object a caller keeps changes on the next call.
	 */
	private IGarlavoPlayer.playInfo mPlayinfo = new IGarlavoPlayer.playInfo();
	private IGarlavoPlayer.AacImageInfo m_aacImageInfo = new IGarlavoPlayer.AacImageInfo();
	private IGarlavoPlayer.downloadInfo mDowninfo = new IGarlavoPlayer.downloadInfo();
	
	private AudioTrack mAudioTrack = null;
	private byte[] mAudiodata = null;
	/**
	 * Guards mAudioTrack, the format fields, the counters and the timestamp queue, which the
	 * writer thread, the AudioTrack callback and the public calls all touch.
	 */
	private Object mPositionLock = new Object();
	private String LOG_TAG = "GarlavoPlayer";
	private int mChannels = 0;
	private int mBitsPerSample = 0;
	private int mSampleRate = 0;
	/**
	 * Bytes per frame, (bitpersample/8)*channels, for example 4 for 16-bit stereo; it is zero
	 * while no audio is set up, and the division guards test for that.
	 */
	private int mFrameSize = 0;
	private int mNotifyFrames = 0;
	/**
	 * Byte offset already played within the chunk at the head of mAudioDTSList, not a sample
	 * count.
	 */
	private int mcurSampleNotified = 0;
	/**
	 * mPlayedFrames grows in whole notification periods and mWriteBytes by bytes written; written
	 * frames minus played frames is the audio still buffered.
	 */
	private long mPlayedFrames = 0;
	private long mWriteBytes = 0;
	/**
	 * Loop condition of the writer thread; stopAudio_local sets it, and so does writeAudio when
	 * native reports no more data.
	 */
	private boolean mIsStop = true;
	private WriteAudioThread maudiothread = null;
	/**
	 * FIFO with one (timestamp, byte count) pair per chunk handed to the AudioTrack, consumed in
	 * write order by the position callbacks.
	 */
	private Queue<Pair<Long, Integer>> mAudioDTSList = new LinkedList<Pair<Long,Integer>>();
	private long mAudioDTS = 0;
	private long mSeekRangeStart = 0;
	private long mSeekRangeEnd = 0;
	private IGarlavoPlayer.seekInfo mseekInfo = new IGarlavoPlayer.seekInfo();
	
	/**
	 * Variant entries from the last parsed master playlist, in file order; getPlayList hands out
	 * this list itself, not a copy.
	 */
	LinkedList<m3u8item> m_m3u8map = new LinkedList<m3u8item>();
	HttpClient mclient = null;
	String m_oriurl = null;
	boolean m_bIsmbr = false;
	/**
	 * Kept so setPlayingurl can reattach the surface after it rebuilds the native player.
	 */
	Surface m_surface = null;
	
	
	
	/**
	 * Makes finalize run the native teardown at most once.
	 */
	boolean m_bIsfinalized = false ;
	
	/**
	 * Picks which JNI library to load from the CPU features and SDK level, then runs the static
	 * native init; it returns true only if loading succeeds and init returns zero or more.
	 */
	public static boolean initLibrary(String path, int logoutput)
	{
		boolean ret = false;
		
		boolean bneon = false;
		try 
		{
		    String[] args = { "/system/bin/cat", "/proc/cpuinfo"};
			ProcessBuilder cmd = new ProcessBuilder(args);

			Process process = cmd.start();
			InputStream in = process.getInputStream();
			byte[] re = new byte[1024];
			int startfeature = 0;
			int endfeature = 0;
			// Each 1024-byte chunk is searched on its own for the Features line; any exception
			// ends detection and leaves bneon as found so far.
			while(in.read(re) != -1)
			{
				String result = new String(re);
				startfeature = result.indexOf("Features\t:");
				result = result.substring(startfeature);
				if(result != null)
				{
					endfeature = result.indexOf("\n");
					result = result.substring(0, endfeature);
					if(result != null)
					{
						// neon must occur after the first character of the Features line to count.
						startfeature = result.indexOf("neon");
						if(startfeature > 0)
						{
							bneon = true;
						}
						else
						{
							startfeature = result.indexOf("vfp");
						}
					}
					
				}
			}
			in.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		int iver = Build.VERSION.SDK_INT;
		
		String strneon = bneon ? "_neon" : "";
	
		// SDK 9 and above map to 9, SDK 8 stays 8, lower levels map to 7; for example SDK 21 on a
		// neon CPU loads neulionplayerjni_9_neon.
		if(iver >= 9)
		{
			iver = 9;
		}
		else if(iver == 8 || iver > 7)
		{
			;
		}
		else
		{
			iver = 7;
		}
		
		
		try 
		{
			// Only the level-7 build loads stlport first.
			if(iver <= 7)
			{
				System.loadLibrary("stlport");
			}
			
			
			Log.v("main","load library:" + ("neulionplayerjni_" + iver + strneon));
			
			System.loadLibrary(("neulionplayerjni_" + iver + strneon));

			// The index passed to native init is 0 with neon and 2 without.
			int indexffmpeg = bneon ? 0 : 2;
			if(0 <= jni_nativeinitstatic(Build.VERSION.SDK_INT, logoutput, indexffmpeg, path))
				ret = true;
		} 
		catch(UnsatisfiedLinkError e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
	
	public int getNativeVer()
	{
		return jni_getNativeVer();
	}
	
	/**
	 * Synchronized together with the flag so the native teardown cannot run twice, even if
	 * finalize is called explicitly as well as by the collector.
	 */
	@Override
	public synchronized void finalize()
	{
		if(m_bIsfinalized)
			return;
		m_bIsfinalized = true;
		jni_native_finalize();
		
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * The native side receives only a weak reference, so it does not keep this player alive; the
	 * static callbacks return early once it has been collected.
	 */
	public GarlavoPlayer()
	{
		jni_native_setup(Build.VERSION.SDK_INT, new WeakReference<GarlavoPlayer>(this));
	}
	
	public void setOnNotifyListener(IGarlavoPlayer.playerNotifyIF notify)
	{
		mNotify = notify;
	}
	public void setVideoSurface(Surface face)
	{	
		m_surface = face;
		jni_setSurface(face);
	}
	
 	/**
 	 * pcmList_length is the buffered audio in milliseconds; for example 16-bit stereo at 44100 Hz
 	 * with 705600 bytes written (176400 frames) and 88200 played gives 2000.
 	 */
 	public IGarlavoPlayer.playInfo getPlayInformation()
	{
		jni_getPlayInfo();
		synchronized (mPositionLock) 
		{			
			mPlayinfo.pcmList_length = mSampleRate != 0 && mFrameSize != 0 ? (int)(((mWriteBytes / mFrameSize - mPlayedFrames) * 1000 / mSampleRate)) : 0;
		}
		return mPlayinfo;
	}
	
	public int getStreamBitrate()
	{
		return jni_getBitrate();
	}
 
	public void start()
	{
		Log.v(LOG_TAG,"play");
		if(!jni_isPlaying())
		{
			jni_play();
		}
	}
	
	/**
	 * After pausing the track, the loop empties the timestamp queue and counts its queued audio as
	 * played, one notification period at a time. This leaves mcurSampleNotified at the leftover
	 * offset.
	 */
	public void pause()
	{
		synchronized (mPositionLock) 
		{
			if(mAudioTrack != null &&  AudioTrack.PLAYSTATE_PLAYING == mAudioTrack.getPlayState())
			{
				mAudioTrack.pause();
				while(!mAudioDTSList.isEmpty() && mSampleRate != 0 && mFrameSize != 0)
				{
					mPlayedFrames += mNotifyFrames;
					mcurSampleNotified += mNotifyFrames * mFrameSize;
					while(!mAudioDTSList.isEmpty() && 
							mcurSampleNotified >= mAudioDTSList.element().second)
					{
						mcurSampleNotified -= mAudioDTSList.element().second;
						mAudioDTSList.poll();
					}
				}
			}
		}
	}
	
	public void resume()
	{
		synchronized (mPositionLock) 
		{
			// Only a paused track is restarted; a stopped or missing track is left alone.
			if(mAudioTrack != null && AudioTrack.PLAYSTATE_PAUSED == mAudioTrack.getPlayState())
			{
				mAudioTrack.play();
			}
		}
	}
	
	public void stop()
	{
		Log.v(LOG_TAG,"stop");
		if(jni_isPlaying())
		{
			jni_stop();
			Log.v(LOG_TAG,"stop OK");
		}
	}
	
	/**
	 * Returns -1 without seeking while there is no AudioTrack. The millisecond position is sent to
	 * native as microseconds.
	 */
	public int seekTo(long posms)
	{		
		int playstate = -1;
		synchronized (mPositionLock) 
		{
			if (mAudioTrack == null) 
			{
				return -1;
			}
			playstate = mAudioTrack.getPlayState();
		}
		int jni_seekTo = jni_seekTo(1000l * posms);
		switch (playstate)
		{
		// If the track was paused before the seek, pause() runs again. It acts only if the track
		// is playing by then.
		case AudioTrack.PLAYSTATE_PAUSED:
			pause();
			break;
		default:
			break;
		}
		return jni_seekTo;
	}
	
	/**
	 * The range fields are divided by 1000 into int milliseconds, the same conversion getDuration
	 * and getCurrentPosition use.
	 */
	public IGarlavoPlayer.seekInfo updateSeekRange()
	{
		jni_updateSeekRange();
		mseekInfo.mSeekRangeStart = (int)(mSeekRangeStart/1000l);
		mseekInfo.mSeekRangeEnd = (int)(mSeekRangeEnd/1000l);		
		return mseekInfo;
	}
	
	/**
	 * Only a URL whose path extension begins with .m3u8 is handled; anything else returns -1
	 * without touching native state. index chooses a variant and falls back to the first entry
	 * when it is out of range.
	 */
	public int setDataSource(String strurl, int index)
	{
		int ret = -1;
		Uri oriUri = Uri.parse(strurl);
		String uripath = oriUri.getPath();
		int dotindex = uripath.lastIndexOf('.');
		if(dotindex >= 0 && uripath.substring(dotindex).startsWith(".m3u8"))
		{
			int port = oriUri.getPort();
			
			// When the URL has no explicit port, the scheme's default port is written into the rebuilt URL.
			if(port <= 0)
				port = "https".equalsIgnoreCase(oriUri.getScheme()) ? 443 : 80;
			
			uripath = oriUri.getScheme() + "://" + oriUri.getHost() +
										":" + port + uripath;
			
			String strm3u8file = null;
			
		    mclient = new DefaultHttpClient();
		    
			HttpGet getreq;
			try 
		    {
				// The request uses the full original URL, query included, while variant resolution
				// and m_oriurl use the rebuilt one.
				getreq = new HttpGet(strurl);
		    } 
		    catch (Exception e) 
		    {   	
			    e.printStackTrace();
			    return -1;
		    } 	
			HttpResponse response = null;
			try 
			{
				response = mclient.execute(getreq);
			} 
			catch (ClientProtocolException e) 
			{
				
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			
			if(null != response)
			{
				int statuscode = response.getStatusLine().getStatusCode();
				if (statuscode == HttpStatus.SC_OK)
				{
					
					m_oriurl = uripath;
					try {					
						strm3u8file = EntityUtils.toString(response.getEntity());
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if(strm3u8file == null || 0 > parserM3U8File(strm3u8file,uripath))
					{
						return -1;
					}
					else
					{
						ret = 0;
						// A plain media playlist plays from the rebuilt URL; a master playlist
						// plays one variant's absolute URL.
						if(!m_bIsmbr)
							jni_setDataSource(uripath);
						else
						{
							if(m_m3u8map.size() > 0) 
							{
								m3u8item item = m_m3u8map.get(0);
								if(index >= 0 && index < m_m3u8map.size()) 
								{
									item = m_m3u8map.get(index);
								}
								String playurl = item.absurl;
								jni_setDataSource(playurl);
							}
							
						}
					}
				}
				// Only a playlist that was parsed and fetched with status 200 returns 0 and
				// reaches jni_setDataSource.
			}
		}
		
		return ret;
	}
	
	/**
	 * Shuts down the connection manager of the client made by the latest setDataSource; does
	 * nothing before the first call.
	 */
	public void abortSetDataSource()
	{
		Log.v(LOG_TAG,"abort setdatasource");
		if(mclient != null)
		{
			ClientConnectionManager man = mclient.getConnectionManager();
			man.shutdown();
		}
		
	}
	
	public boolean isMbrSource() 
	{
		return m_bIsmbr;
	}
	
	/**
	 * For a single-stream source the list has one entry with program id 0 and bandwidth 0, or is
	 * empty when no playlist was fetched.
	 */
	public List getPlayList() 
	{
		List retList = null;;
		if(m_bIsmbr && m_m3u8map.size() != 0)
		{
			retList = m_m3u8map;
		}
		else
		{
			retList = new LinkedList<m3u8item>();
			if(m_oriurl != null)
				retList.add(new m3u8item(0, 0, m_oriurl));
		}
		return retList;
	}
	
	/**
	 * Uses the first entry whose program id and bandwidth both match, and returns -1 if there is
	 * none. The native player is then torn down and set up again, and the stored surface and new
	 * URL are passed in.
	 */
	public synchronized int setPlayingurl(int progid, int bandwidth) 
	{
		String url = null;
		int i = 0;
		for(;i < m_m3u8map.size();i++)
		{
			m3u8item item = m_m3u8map.get(i);
			if(item.bandwidth == bandwidth && item.programid == progid)
			{
				url = item.absurl;
				break;
			}
		}
		if(i == m_m3u8map.size() || url == null)
			return -1;
		else
		{
			//終了処理を一旦します。
			jni_native_finalize();
			jni_native_setup(Build.VERSION.SDK_INT, new WeakReference<GarlavoPlayer>(this));
			jni_setSurface(m_surface);
			jni_setDataSource(url);
		}
		return 0;
	}
	
	public void prepare(long timeoutus)
	{
		jni_prepare(timeoutus);
	}
	
	public void prepareAsync()
	{
		jni_prepareAsync();
	}
	
	public void aboutPrepare()
	{
		jni_aboutPrepare();
	}
		
 	public boolean isLiveSource()
 	{
 		return jni_isLiveSource();
 	}
	
 	public IGarlavoPlayer.streamInfo getStreamInfo() 
 	{
 		 IGarlavoPlayer.streamInfo strInfo = new IGarlavoPlayer.streamInfo();
 		 strInfo.bHasAudio = jni_hasAudio();
 		 strInfo.bHasVideo = jni_hasVideo();
 		 strInfo.ibitpersample = jni_getbitpersample();
 		 strInfo.ichannel = jni_getchannels();
 		 strInfo.iSamplerate = jni_getsamplerate();
 		 strInfo.iVideoHeight = jni_getVideoHeight();
 		 strInfo.iVideoWidth = jni_getVideoWidth();
 		 
 		 
 		 return strInfo;
 	}
	
	/**
	 * Maps the track state to 1 playing, 2 paused and 3 for anything else, including no track.
	 */
	public int getPlayState()
	{
		synchronized (mPositionLock) 
		{
			if(mAudioTrack != null)
			{
				switch(mAudioTrack.getPlayState())
				{
				case AudioTrack.PLAYSTATE_PAUSED:
					return 2;
				case AudioTrack.PLAYSTATE_PLAYING:
					return 1;
				default:
					return 3;
				}
			}
		}
		return 3;
	}
	
	/**
	 * Native time arrives in microseconds and is cut to int milliseconds.
	 */
	public int getDuration()
	{
		return (int)(jni_getDuration()/1000l) ;
	}
	
	public int getCurrentPosition()
	{
		return (int)(jni_getCurrentPosition()/1000l);
	}
	
	public IGarlavoPlayer.downloadInfo getDownloadInfo()
	{
		jni_getDownloadInfo();
		return mDowninfo;
	}
	
	public boolean setMaxBandWidth(long maxBandWidth)
	{
		jni_setMaxBandWidth(maxBandWidth);
		return true;
	}
	
	private void playAudio_local(int channels, int bitpersample, int samplerate)
	{
		assert(channels != 0);
		assert(bitpersample != 0);
		assert(samplerate != 0);
		
		synchronized (mPositionLock) 
		{
			mChannels = channels;
			mBitsPerSample = bitpersample;
			mSampleRate = samplerate;
			mFrameSize = (bitpersample/8)*channels;
			
			Log.v(LOG_TAG,"channel:" + mChannels + "bitpersample:" + mBitsPerSample + "samplerate:" + mSampleRate);
			//get buffersize
			int channel = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
			int audioFormat = bitpersample == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
			// Two channels map to stereo and any other count to mono; 16 bits map to 16-bit PCM
			// and any other value to 8-bit.
			int bufferBytes = AudioTrack.getMinBufferSize(samplerate, channel, audioFormat);
			// Notifications come every 2048 frames; at 44100 Hz the period sent to native is
			// 2048*1000000/44100 = 46439 microseconds.
			mNotifyFrames = 2048;
			int updatePeriod = mNotifyFrames * 1000000/mSampleRate;
			// The buffer holds at least one notification period, for example 8192 bytes for 16-bit
			// stereo, and the write array matches it.
			if(bufferBytes < mFrameSize * mNotifyFrames)
				bufferBytes = mFrameSize * mNotifyFrames;
			jni_setAudioBufferBytes(bufferBytes);
			jni_setNotifydelta(updatePeriod);

			mAudiodata = new byte[bufferBytes];			
			mAudioTrack = 
					new AudioTrack(AudioManager.STREAM_MUSIC, 
							samplerate,
							channel, 
							bitpersample == 16 ? 
	       				 				AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT, 
	       				 				 bufferBytes,
	 				              		 AudioTrack.MODE_STREAM);
			// The listener and the period are set and the counters reset before play() and before
			// the writer thread starts, so the first callback and the first write see a consistent
			// state.
			mAudioTrack.setPlaybackPositionUpdateListener(this);
			mAudioTrack.setPositionNotificationPeriod(mNotifyFrames);
			mPlayedFrames = 0;
			mWriteBytes = 0;
			mAudioTrack.play();
			mIsStop = false;
			maudiothread = new WriteAudioThread(this);
			maudiothread.start();
		}
	}
	
	/**
	 * Writes only while the track plays and no more than ten notification periods beyond the
	 * played frames are buffered (20480 frames, about 464 ms at 44100 Hz). The lock is held across
	 * the native read and the track write.
	 */
	private boolean writeAudio()
	{
		boolean bwrite = false;
		synchronized (mPositionLock) 
		{	
			if(AudioTrack.PLAYSTATE_PLAYING == 
					mAudioTrack.getPlayState() && mWriteBytes / mFrameSize <= mPlayedFrames + mNotifyFrames * 10)
			{				
				int size = jni_writeAudio(mAudiodata,mAudiodata.length);
				if(size > 0)
				{
					mAudioTrack.write(mAudiodata, 0, size);
					// Each chunk is queued with the current mAudioDTS so the callbacks can map
					// played bytes back to stream time.
					mAudioDTSList.add(new Pair<Long, Integer>(mAudioDTS,size));
					mWriteBytes += size;
				}
				else if(size == 0)
				{
					// A size of zero ends the writer loop; a negative size writes nothing and the
					// loop retries after its sleep.
					Log.v("Audio Player Thread","read Audio Data end");
					mIsStop = true;
				}
				bwrite = true;
			}
		}
		return bwrite;
	}
	
	/**
	 * Sets the stop flag and joins the writer thread first.
	 */
	private void stopAudio_local()
	{
		try {
			mIsStop = true;
			if(maudiothread != null)
				maudiothread.join();
		} catch (IllegalMonitorStateException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// The thread has to be gone before the track is nulled, because writeAudio uses
		// mAudioTrack without a null check.
		synchronized (mPositionLock) 
		{
			if (mAudioTrack != null)
			{
				mAudioTrack.stop();
				mAudioTrack.release();
				mAudioTrack = null;
			}
			mChannels = 0;
			mBitsPerSample = 0;
			mSampleRate = 0;
			mFrameSize = 0;
			mNotifyFrames = 0;
			mPlayedFrames = 0;
			mWriteBytes = 0;
			mAudioDTSList.clear();
			// Reports -1 for both time and timestamp once audio is torn down.
			jni_updatePosition(-1, -1);
			mcurSampleNotified = 0;
		}
	}
	
	/**
	 * Holds the player explicitly and only runs its write loop.
	 */
	private class WriteAudioThread extends Thread
	{
		private GarlavoPlayer m_player = null;
		WriteAudioThread( GarlavoPlayer s)
		{
			m_player = s;
			setName("Audio player Thread");
		}
		public void run()
		{

			m_player.onWriteAudioThread();
			Log.v("Audio Player Thread","audio thread out");
		}
	};
	public void onMarkerReached(AudioTrack track)
	{
		return;
	}
		
	/**
	 * Runs once per mNotifyFrames played frames. It reports played time and the head chunk's
	 * timestamp plus the offset into it, then advances that offset.
	 */
	public void onPeriodicNotification(AudioTrack track)
	{
		synchronized (mPositionLock) 
		{		
			if(!mAudioDTSList.isEmpty() && mSampleRate != 0 && mFrameSize != 0)
			{
				mPlayedFrames += mNotifyFrames;
				// For example, at 44100 Hz with 4-byte frames and an offset of 4096 bytes, the
				// timestamp is head DTS + 4096000000/44100/4 = DTS + 23219 microseconds.
				jni_updatePosition(mPlayedFrames * 1000000l/mSampleRate, 
						mAudioDTSList.element().first + mcurSampleNotified * 1000000l / mSampleRate / mFrameSize);
				mcurSampleNotified += mNotifyFrames * mFrameSize;
				// Drops every chunk the offset has passed and carries the remainder; a 8192-byte
				// chunk at offset 0 plus one 8192-byte period pops with offset 0.
				while(!mAudioDTSList.isEmpty() && 
						mcurSampleNotified >= mAudioDTSList.element().second)
				{
					mcurSampleNotified -= mAudioDTSList.element().second;
					mAudioDTSList.poll();
				}
			}
		}
	}
	
	
	/**
	 * Receives the reference given to jni_native_setup and forwards the code and parameters
	 * unchanged to the app listener, if one is set.
	 */
	private static void postEventFromNative(Object mediaplayer_ref, int notifycode, int params1, int params2)
	{
		GarlavoPlayer weekplayer = ((WeakReference<GarlavoPlayer>)mediaplayer_ref).get();
		if(weekplayer == null)
		{
			return;
		}
		if(weekplayer.mNotify != null)
		{
			weekplayer.mNotify.OnNotify(notifycode, params1, params2);
		}		
	}
	
	private static void playAudio(Object mediaplayer_ref, int channels, int bitpersample, int samplerate)
	{
		GarlavoPlayer weekplayer = ((WeakReference<GarlavoPlayer>)mediaplayer_ref).get();
		if(weekplayer == null)
		{
			return;
		}
		weekplayer.playAudio_local(channels,bitpersample,samplerate);
		
	}
	
	private static void stopAudio(Object mediaplayer_ref)
	{
		GarlavoPlayer weekplayer = ((WeakReference<GarlavoPlayer>)mediaplayer_ref).get();
		if(weekplayer == null)
		{
			return;
		}
		weekplayer.stopAudio_local();
	}
		
	/**
	 * Polls about every 10 ms until mIsStop is set; an interrupt is only logged and does not end
	 * the loop.
	 */
	public void onWriteAudioThread()
	{
		while(!mIsStop)
		{
			writeAudio();
			try {
				Thread.sleep(10,0);
			} catch (InterruptedException e) {
			
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fills m_m3u8map from EXT-X-STREAM-INF entries, each followed by its URI line; other tags and
	 * plain segment lines are skipped, so a media playlist leaves m_bIsmbr false. It returns 0 on
	 * every path.
	 */
	private int parserM3U8File(String m3u8file, String oriurl) {

		String m3u8string = m3u8file;
		int strleft = m3u8string.length();
		m_m3u8map.clear();
		m_bIsmbr = false;
		
		// A URL not ending in m3u8 leaves the map empty and m_bIsmbr false.
		if(!oriurl.endsWith("m3u8"))
			return 0;
		// Directory of the playlist, trailing slash included, used to resolve relative URIs.
		String relativeurl = oriurl.substring(0,oriurl.lastIndexOf('/') + 1);

		while(strleft > 0)
		{
			int linesize =  getLine(m3u8string);//ここから一行です。
			strleft -= linesize;
			String strline = m3u8string.substring(0, linesize);
			m3u8string = m3u8string.substring(linesize);
			
			// Lines keep their newline characters, so only lines starting with # are examined
			// here.
			if(strline.charAt(0) == '#')
			{
				// Removes the leading # and the trailing CR/LF run, so tag comparisons see the
				// bare text.
				strline = strline.substring(1,strline.length() -  subffixnum(strline));
				if(strline.startsWith("EXTM3U"))
				{
					continue;
				}
				else if(strline.startsWith("EXT-X-STREAM-INF"))
				{
					int iprogramID = 0;
					int ibandwidth = 0;
					// Skips the tag name and the colon after it.
					strline = strline.substring("EXT-X-STREAM-INF".length() + 1);
					while(strline.length() > 0)
					{							
						// Takes one attribute plus its separator; cutting it at the comma leaves,
						// for example, PROGRAM-ID=1, and only the leading digits after = are
						// parsed.
						String subline = getNextattr(strline);
						strline = strline.substring(subline.length());
						int index_ = subline.indexOf(',');
						if(index_ > 0)
						{
							subline = subline.substring(0, index_);
						}
						if(subline.startsWith("PROGRAM-ID"))
						{
							String programstring = subline.substring(subline.indexOf('=') + 1);
							int index = 0;
							while(index < programstring.length() && programstring.charAt(index) >= '0' && programstring.charAt(index) <= '9')
								index++;
							iprogramID = Integer.valueOf(programstring.substring(0, index));								
						}
						if(subline.startsWith("BANDWIDTH"))
						{
							String programstring = subline.substring(subline.indexOf('=') + 1);
							int index = 0;
							while(index < programstring.length() && programstring.charAt(index) >= '0'&& programstring.charAt(index) <= '9')
								index++;
							ibandwidth = Integer.valueOf(programstring.substring(0,index));								
						}
					}
					// The line after the tag is taken as the variant URI and consumed here, so the
					// outer loop does not see it.
					int Nextline =  getLine(m3u8string);//ここから一行です。
					strleft -= Nextline;
					strline = m3u8string.substring(0, Nextline);
					
					int suffixindex = strline.indexOf('\r');
					if(suffixindex < 0)
					{
						suffixindex = strline.indexOf('\n');
					}
					if(suffixindex > 0)
					{
						strline = strline.substring(0,suffixindex);
					}
					
					String absurl;
					m3u8string = m3u8string.substring(Nextline);
					if(strline.indexOf("://") > 0)
					{
						absurl = strline;
					}
					else if(strline.indexOf("/") == 0)
					{
						int index = relativeurl.indexOf("://");
						assert(-1 != index);
						String strrelative = relativeurl.substring(index + 3);
						int index1 = strrelative.indexOf("/");
						int indextotal = 0;
						if(index1 == -1)
						{
							indextotal = index + 3;
						}
						else
						{
							indextotal = index1 + index + 3;
						}
						absurl = relativeurl.substring(0,indextotal) + strline;
					}
					else
					{
						absurl = relativeurl + strline;
					}
					{
						m3u8item item = new m3u8item(iprogramID, ibandwidth, absurl);
						m_m3u8map.addLast(item);
						m_bIsmbr = true;
					}
					continue;
				}
				else if(strline.startsWith("EXT-X-TARGETDURATION" ))
				{
					
				}
				else if(strline.startsWith("EXT-X-MEDIA-SEQUENCE" ))
				{
					
				}
				else if(strline.startsWith("EXTINF" ))
				{
					
				}
				else if(strline.startsWith("EXT-X-PROGRAM-DATE-TIME" ))
				{
				}
			}		
		}
		
		return 0;
	}
	
	/**
	 * Length of the first line including its whole CR/LF run; for ab\r\ncd it returns 4, and with
	 * no newline it returns the full length.
	 */
	private int getLine(String str)
	{
		boolean bgetline = false;
		for(int index = 0;index < str.length();index++)
		{
			if(str.charAt(index) == '\r'|| str.charAt(index) == '\n')
			{
				bgetline = true;
			}
			else
			{
				if(bgetline)
				{
					return index - 1 + 1;
				}
			}
		}
		return str.length();
	}
	/**
	 * Counts trailing CR/LF characters, for example 2 for #EXTM3U\r\n; a string made only of them
	 * returns 0.
	 */
	private int subffixnum(String str)
	{
		int suffixnum = 0;
		for(int i = str.length() ;i  > 0; i--)
		{
			if(str.charAt(i - 1) == '\n' || str.charAt(i - 1) == '\r')
				suffixnum++;
			else
				return suffixnum;
		}
		return 0;
	}
	/**
	 * Returns the text up to the first comma plus any spaces and commas after it; with no comma,
	 * or a comma at index 0, the whole string is returned.
	 */
	private String getNextattr(String attrstring)
	{
		int index = attrstring.indexOf(',');
		if(index > 0)
		{
			while(attrstring.charAt(index) == ' ' || attrstring.charAt(index) == ',')
				index++;
			attrstring = attrstring.substring(0, index);
		}
		return attrstring;
	}
	
	
	
	/**
	 * Bound by the library loaded in initLibrary; the Java side converts times by factors of 1000
	 * when crossing this boundary.
	 */
	private native int jni_getNativeVer();
	private native boolean jni_isPrepared();
	private native boolean jni_isPlaying();
	private native void jni_setSurface(Object surface);
	private native void jni_setDataSource(String path);
	private native void jni_setNotifydelta(long notifytime_us);
	private native void jni_updatePosition(long curus, long dtsus);
	private native void jni_updateSeekRange();
	private native void jni_setAudioBufferBytes(int buffersize);
	private native int jni_writeAudio(byte[] audio_data, int data_size);
	private native void jni_native_setup(int sdkver, Object mediaplayer_aef);
	private static native int jni_nativeinitstatic(int usdkver, int logFlag, int ffmpeg4index, String path);
	private native void jni_native_finalize();  
	private native int jni_seekTo(long microSec);
	private native void jni_prepare(long timeout);
	private native void jni_prepareAsync();
	private native void jni_aboutPrepare();
	private native void jni_pause();
	private native void jni_resume();
	private native int jni_play();
	private native void jni_stop();
	private native long jni_getDuration();
	private native long jni_getCurrentPosition();
	private native int jni_getBitrate();
	private native boolean jni_hasAudio();
	private native boolean jni_hasVideo();
	private native int jni_getVideoWidth();
	private native int jni_getVideoHeight();
	private native int jni_getbitpersample();
	private native int jni_getchannels();
	private native int jni_getsamplerate();
	private native boolean jni_isLiveSource();
	private native void jni_getDownloadInfo();
	private native void jni_getPlayInfo();
	private native void jni_setMaxBandWidth(long maxbandwidth);
}

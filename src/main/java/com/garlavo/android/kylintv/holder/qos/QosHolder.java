/*
 * Gathers playback quality data for one VideoView and, when the media's qos settings turn it on,
 * posts it on a timer to the qos server. The player reports opening, prepare, buffering,
 * fullscreen, completion and release through the public on* methods, which stamp times, count
 * buffers and start or stop a Timer-based QosService. Each timer tick calls getQosParams, which
 * fills a QosParam from the view, device, network and counters and renders it as a form-encoded
 * string for an HTTP POST. Completion resets counters and stamps; release also drops the view,
 * activity and qos references, after which getQosParams returns null.
 */
package com.garlavo.android.kylintv.holder.qos;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.garlavo.android.common.util.Log;
import com.garlavo.android.kylintv.util.VideoUtil;
import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.media.core.adapter.IMediaPlayerAdapter;
import com.garlavo.media.core.widget.VideoView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class QosHolder {
	private Activity mActivity;

	/**
	 * Wall-clock milliseconds; their difference is the reported startup time.
	 */
	private long applyStamp;
	private long preparedStamp;
	/**
	 * For live streams, the player position in ms at the first heartbeat; live play time is
	 * measured from it.
	 */
	private int startStampTime;
	
	private static final String EVENT_TYPE = "HEARTBEAT";
	/**
	 * A new random UUID on each onOpenVideo, tagging every heartbeat of that playback.
	 */
	private String mViewId;
	private VideoView mVideoView;
	private VideoUtil.KylinTvQos qos;
	private PlayerManager pm;
	private NetworkManager nm;
	private String productId;
	private QosService mQosService;
	
	private boolean mFullscreen;
	private int bufferCount;
	
	/**
	 * Heartbeat counter starting at 0, reset by onCompletion and onRelease.
	 */
	private int msgId;

	/**
	 * The view's context must be an Activity and its media information a KylinTvMediaInformation,
	 * or the casts throw ClassCastException.
	 */
	public QosHolder(VideoView videoView) {
		mActivity = (Activity) videoView.getContext();
		mVideoView = videoView;
		qos = ((VideoUtil.KylinTvMediaInformation)videoView.getMediaInformation()).qos;
	}
	
	public void onOpenVideo(){
		mViewId = UUID.randomUUID().toString();
		applyStamp = System.currentTimeMillis();
	}
	
	/**
	 * Any running service is stopped first, so at most one timer runs; when isQos is false the old
	 * service is stopped and no new one starts.
	 */
	public void onPrepared() {
		preparedStamp = System.currentTimeMillis();
		if (mQosService != null)
			mQosService.stopService();
		if (qos.isQos)
		{
			mQosService = new QosService();
			mQosService.startService();
		}
	}

	public void onFullscreen(boolean isFullscreen) {
		mFullscreen = isFullscreen; 
	}

	public void onBufferCount() {
		bufferCount ++;
	}

	/**
	 * Keeps the view, activity, view id and qos, so a later onPrepared can start heartbeats again.
	 */
	public void onCompletion() {
		applyStamp = 0L;
		preparedStamp = 0L;
		startStampTime = 0;
		bufferCount = 0;
		msgId = 0;
		if (mQosService != null)
			mQosService.stopService();
	}
	
	/**
	 * After this mVideoView is null, so getQosParams returns null.
	 */
	public void onRelease(){
		mActivity = null;
		mVideoView = null;
		mViewId = null;
		pm = null;
		nm = null;
		productId = null;
		
		mFullscreen = false;
		
		applyStamp = 0L;
		preparedStamp = 0L;
		startStampTime = 0;
		bufferCount = 0;
		msgId = 0;
		if (mQosService != null)
			mQosService.stopService();
		mQosService = null;
		qos = null;
	}
	
	/**
	 * Runs on the Timer thread from MyTask; throws MalformedURLException when the data source is
	 * not a valid URL.
	 */
	public String getQosParams() throws MalformedURLException{
		StringBuilder postParams = null;
		if(mVideoView != null){
			QosParam qosParam = new QosParam();
			
			if (pm == null)
				pm = new PlayerManager();
			if (nm == null)
				nm = new NetworkManager();
			URL url = new URL(mVideoView.getMediaInformation().dataSource);

			Videoperformance vp = null;
			boolean hasVideoPer = vp !=null;
			qosParam.setSiteId(qos.qosSiteID);
			qosParam.setMsgId(getMessageId()); //消息id,按顺序递增
			qosParam.setCdnName(url.getHost()); //cdn负载均衡的资源域名
			qosParam.setEventType(EVENT_TYPE);
			qosParam.setViewID(mViewId);
			qosParam.setProductID(getProductId()); //区分不同的产品
			// Falls back to the media description when the qos description is null or empty.
			qosParam.setStreamDescription(qos.description !=null && qos.description.length()!=0 ?qos.description:((VideoUtil.KylinTvMediaInformation)mVideoView.getMediaInformation()).description); //流自身的标识
			qosParam.setDeviceType(pm.getDeviceType());//手机型号_厂商
			
			qosParam.setOs(pm.getOS());//操作系统
			qosParam.setClientID(pm.getDeviceID(mActivity));//设备ID
			qosParam.setNetworkType(nm.getNetworkType(mActivity));//网络类型: WIFI 或 3G
			qosParam.setSwitchMethod(0);//切换方式： 没切换为0

	        if (url.toString().contains("?"))
	        	qosParam.setStreamURL(url.toString().substring(0, url.toString().lastIndexOf("?"))); // 播放地址的URL，去掉查询参数
	        else
	        	qosParam.setStreamURL(url.toString());
	        
	        // Live streams are sent as type 0, anything else as 1.
	        if (mVideoView.getDataSourceType() == IMediaPlayerAdapter.DATA_SOURCE_TYPE_LIVE)
	        	qosParam.setStreamType(0);//流类型
	        else
	        	qosParam.setStreamType(1);//流类型
	        
	        if (mFullscreen)
	        	qosParam.setWindowMode("fullscreen");
	        else
	        	qosParam.setWindowMode("normal");


	        //统计数据
	        qosParam.setStartupTime(getStartUpTime());//起播时间
	        // On demand, play time is position in whole seconds, e.g. 65400 ms gives 65.
	        if  (mVideoView.getDataSourceType() != IMediaPlayerAdapter.DATA_SOURCE_TYPE_LIVE)
	        	qosParam.setPlayTime((int)(mVideoView.getCurrentPosition() / 1000));//播放时长
	        else
	        {
	        	// The first live call records the base; e.g. base 120000 and position 150000 give
	        	// 30. A base of 0 is taken again on the next call.
	        	if (startStampTime == 0)
	        		startStampTime = mVideoView.getCurrentPosition();
	        	qosParam.setPlayTime((int)((mVideoView.getCurrentPosition() - startStampTime) / 1000));//播放时长
	        }
	        qosParam.setBitrate(hasVideoPer?vp.streambitrate/1000:0);//码率
	        qosParam.setBytesLoaded(hasVideoPer?vp.downloaddatasize:0);//加载的大小
	        qosParam.setDropFrameCount(hasVideoPer?vp.droppedframe:0);//丢帧个数
	        qosParam.setBufferLength(0);//缓冲时长,
	        qosParam.setBufferTime(0);//缓冲时刻,
	        qosParam.setBufferCount(bufferCount);//缓冲次数,
	        postParams = new StringBuilder(qosParam.toString());
			
		}
		return postParams == null ? null : postParams.toString();
	}

	private long getStartUpTime() {
		// Example: open at 1000 and prepare at 3500 give 2500 ms; with no onOpenVideo, applyStamp
		// is 0, the gap exceeds Integer.MAX_VALUE and 0 is sent.
		long value = Math.abs(preparedStamp - applyStamp);
		value = value > Integer.MAX_VALUE ? 0 : value;
		return value;
	}
	
	private int getMessageId() {
		// Post-increment, so the first message carries 0 and the next 1.
		return msgId ++;
	}

	private String getProductId() {
		// Read once from resources and cached; needs mActivity, which onRelease clears.
		if (productId == null)
			productId = mActivity.getResources().getString(R.string.APP_NAME);
		return productId;
	}

	private final class NetworkManager {
		public static final String NETWORK_WIFI = "WIFI"; 
		public static final String NETWORK__3G = "3G"; 

		/**
		 * Any other network type yields null; with no active network getActiveNetworkInfo returns
		 * null and this call throws, which MyTask catches, skipping that heartbeat.
		 */
		public final String getNetworkType(Context context) {
			// TYPE_WIFI ---> WIFI
			// TYPE_MOBILE ---> 3G

			String networkType = null;
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();

			if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				networkType = NETWORK_WIFI;
			} else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				networkType = NETWORK__3G;
			}
			return networkType;
		}
	}

	private final class PlayerManager {
		private String os;
		private String deviceType;
		private String deviceId;

		/**
		 * Read once and cached; TelephonyManager.getDeviceId needs the READ_PHONE_STATE
		 * permission.
		 */
		public String getDeviceID(Activity mActivity) {
			if (deviceId == null) {
				TelephonyManager tm = (TelephonyManager) mActivity
						.getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = tm.getDeviceId();
			}
			return deviceId;
		}

		public String getDeviceType() {
			if (deviceType == null) {
				// Joined as MODEL_MANUFACTURER and cached after the first call.
				deviceType = android.os.Build.MODEL + "_"
						+ android.os.Build.MANUFACTURER;
			}
			return deviceType;
		}

		public String getOS() {
			if (os == null) {
				os = "android_" + android.os.Build.VERSION.RELEASE;
			}
			return os;
		}
	}

	private final class QosService {
		private static final int DELAYTIME = 0;
		private Timer timer;

		public void startService() {
			// Example: 30 becomes 30000 ms, while 5000 stays 5000 ms; zero or a negative value
			// starts no timer.
			long period = qos != null ? qos.qosPeriodTime : 0l;
			// values below 1000 are taken as seconds
			period = period < 1000 ? period * 1000 : period;
			if (qos!=null && period>0) {
				if (timer != null) {
					timer.cancel();
					timer.purge();
					timer = null;
				}
				timer = new Timer();
				// DELAYTIME is 0, so the first heartbeat goes out at once on the Timer's own
				// thread, then once every period.
				timer.scheduleAtFixedRate(new MyTask(), DELAYTIME, period);
			}
		}
		
		/**
		 * Safe to call repeatedly; a second call finds timer null and does nothing.
		 */
		public void stopService() {
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
			timer = null;
		}

		class MyTask extends TimerTask {

			@Override
			public void run() {
				postMessage_HttpURL();
			}

			/**
			 * Any failure, including a null content string, is caught and printed;
			 * DataOutputStream.writeBytes keeps only the low byte of each char.
			 */
			private void postMessage_HttpURL() {
				try {
					URL url = new URL(qos.qosServer);
					HttpURLConnection urlConn = (HttpURLConnection) url
							.openConnection();
					urlConn.setDoOutput(true);
					urlConn.setDoInput(true);
					urlConn.setRequestMethod("POST");
					urlConn.setUseCaches(false);
					urlConn.setInstanceFollowRedirects(true);
					urlConn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					urlConn.connect();

					// 播放状态数据
					DataOutputStream out = new DataOutputStream(
							urlConn.getOutputStream());
					String content = getQosParams();
					out.writeBytes(content);
					Log.d("_param", content);
					out.flush();
					out.close();
					InputStream is = urlConn.getInputStream();
					// Only the first response line is read and logged.
					Log.d("_response", new DataInputStream(is).readLine());
					urlConn.disconnect();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Values are joined without URL encoding, and a null field is written as the text "null".
	 */
	private final class QosParam{
		private  String siteId;
		private int msgId; //消息id,按顺序递增
		private  String cdnName; //cdn负载均衡的资源域名
		private  String eventType;
		private  String viewID;
		private  String productID; //区分不同的产品
		private  String streamDescription; //流自身的标识
		private  String deviceType;//手机型号_厂商
		private  String os;//操作系统
		private  String clientID;//设备ID
		private  String networkType;//网络类型: WIFI 或 3G
		private  int switchMethod;//切换方式： 没切换为0
		
		private  String streamURL; // 播放地址的URL，去掉查询参数
        private int streamType;//流类型
        private  String windowMode;//normal 或 fullscreen
        
        private long startupTime;//起播时间:(准备完成时刻 - 打开视频时刻)
        private int playTime;//播放时长
        
        private  int bitrate;//码率
        private  long bytesLoaded;//加载的大小
        private  int dropFrameCount;//丢帧个数
        private  int bufferLength;//缓冲时长,
        private  int bufferTime;//缓冲时刻,
        private  int bufferCount;//缓冲次数,

		
		public void setSiteId(String siteId) {
			this.siteId = siteId;
		}

		public void setMsgId(int msgId) {
			this.msgId = msgId;
		}

		public void setCdnName(String cdnName) {
			this.cdnName = cdnName;
		}


		public void setEventType(String eventType) {
			this.eventType = eventType;
		}


		public void setViewID(String viewID) {
			this.viewID = viewID;
		}


		public void setProductID(String productID) {
			this.productID = productID;
		}


		public void setStreamDescription(String streamDescription) {
			this.streamDescription = streamDescription;
		}


		public void setDeviceType(String deviceType) {
			this.deviceType = deviceType;
		}


		public void setOs(String os) {
			this.os = os;
		}


		public void setClientID(String clientID) {
			this.clientID = clientID;
		}


		public void setNetworkType(String networkType) {
			this.networkType = networkType;
		}


		public void setStreamURL(String streamURL) {
			this.streamURL = streamURL;
		}


		public void setStreamType(int streamType) {
			this.streamType = streamType;
		}


		public void setWindowMode(String windowMode) {
			this.windowMode = windowMode;
		}


		public void setStartupTime(long startupTime) {
			this.startupTime = startupTime;
		}


		public void setPlayTime(int playTime) {
			this.playTime = playTime;
		}


		public void setSwitchMethod(int switchMethod) {
			this.switchMethod = switchMethod;
		}


		public void setBitrate(int bitrate) {
			this.bitrate = bitrate;
		}

		public void setBytesLoaded(long bytesLoaded) {
			this.bytesLoaded = bytesLoaded;
		}


		public void setDropFrameCount(int dropFrameCount) {
			this.dropFrameCount = dropFrameCount;
		}


		public void setBufferLength(int bufferLength) {
			this.bufferLength = bufferLength;
		}


		public void setBufferTime(int bufferTime) {
			this.bufferTime = bufferTime;
		}


		public void setBufferCount(int bufferCount) {
			this.bufferCount = bufferCount;
		}
		
		@Override
		public String toString() 
		{
			// Example: bufferCount 2 and bufferTime 0 give "&bufferTime=0&bufferTime=0"; with no
			// buffers nothing follows bufferLength.
			String bufferTimeStr = new String();
			for(int i=0; i<bufferCount; i++){
				bufferTimeStr += "&bufferTime=" + bufferTime;
			}
			
	        // Keys go out in this fixed order, each followed by "&" up to bytesLoaded.
	        String content = "siteID=" 		 + siteId 			+ "&"
	            + "msgID=" 					 + msgId			+ "&"
	            + "cdnName=" 				 + cdnName 			+ "&"
	            + "eventType=" 				 + eventType   		+ "&"
	            + "viewID=" 			     + viewID  			+ "&"
	            + "productID=" 				 + productID 		+ "&"
	            + "streamDescription=" 		 + streamDescription+ "&"
	            + "deviceType=" 			 + deviceType  	    + "&"
	            + "os=" 		 			 + os 				+ "&"
	            + "clientID=" 				 + clientID 		+ "&"
	            + "networkType=" 			 + networkType 		+ "&"
	            + "switchMethod=" 			 + switchMethod 	+ "&"
	            + "streamURL=" 				 + streamURL 		+ "&"
	            + "streamType=" 			 + streamType 		+ "&"
	            + "windowMode=" 			 + windowMode 		+ "&"
	            + "startupTime=" 			 + startupTime 		+ "&"
	            + "playTime=" 				 + playTime			+ "&"
	            + "bitrate=" 				 + bitrate 			+ "&"
	            + "bytesLoaded=" 			 + bytesLoaded 		+ "&";
	        String content2 = "dropFrameCount=" 		 + dropFrameCount	+ "&"
		            + "bufferLength="			 + bufferLength		+
		            bufferTimeStr;
	        return content + content2;
		}
		
	}
	
	private final class Videoperformance {
		public int streambitrate;
		public int droppedframe;
		public long downloaddatasize;
	}
}

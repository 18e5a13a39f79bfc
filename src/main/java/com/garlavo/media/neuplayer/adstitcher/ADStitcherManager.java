/*
 * Collects ad tracking URLs from unknown media playlist tags into an ordered queue of
 * DoubleClickCMD entries. Timed ID3 GEOB metadata, parsed as a plist, then selects an entry and a
 * playback stage, and that stage's URLs are fetched as plain GET requests on a background
 * HandlerThread. Playback positions passed to updatePosition let the manager raise onADClickEnd
 * when no stop cue arrives within the estimated duration plus a grace period. start must run
 * before any URL can be sent, because messages are only posted while the handler exists; stop
 * quits the thread and clears the queue and timing state. Shared fields are guarded by the
 * instance monitor, and listener callbacks are made outside those blocks.
 */
package com.garlavo.media.neuplayer.adstitcher;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.GeobFrame;
import com.garlavo.media.neuplayer.adstitcher.ADStitcherDataType.DoubleClickCMD;
import com.garlavo.media.neuplayer.adstitcher.ADStitcherInterface.ADClickListener;
import com.garlavo.media.neuplayer.adstitcher.ADStitcherInterface.MediaPlaylistUnknownTagListener;
import com.garlavo.media.neuplayer.plist.NSArray;
import com.garlavo.media.neuplayer.plist.NSDictionary;
import com.garlavo.media.neuplayer.plist.NSInteger;
import com.garlavo.media.neuplayer.plist.NSObject;
import com.garlavo.media.neuplayer.plist.NSString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import static com.garlavo.media.neuplayer.adstitcher.ADStitcherDataType.*;

 public class ADStitcherManager implements MediaPlaylistUnknownTagListener{

	private static String TAG = "ADStitcherManager";
	/**
	 * Impression list last posted; findNeedPostUri compares it by reference, so one entry's
	 * impression URLs are not posted twice in a row.
	 */
	private List<String> preImpression = new ArrayList<String>();		
	
	private ADClickListener adClickListener = null;

	/**
	 * Queue of parsed tag groups in arrival order, mixing media entries with slot-only entries
	 * (thisCommandHasNoMedia); read and changed under the instance lock.
	 */
	private Vector<DoubleClickCMD> mCMDs = new Vector<DoubleClickCMD>();

	/**
	 * Runs postUrl for each message that carries a "uri" string; it is null before start and after
	 * stop, and URLs sent then are dropped rather than queued.
	 */
	private Handler superHandler = null;
	private HandlerThread  DoubleClickThread = null;
	/**
	 * A value of -1 means unset; ADStartPosition is copied from playerPosition at a "start" cue,
	 * ADEstimateDuration comes from that cue's duration, and both are cleared when the ad ends.
	 */
	private long playerPosition = -1;
	private long ADStartPosition = -1;
	private long ADEstimateDuration = -1;
	
	@Override
	public void onGetMediaPlaylistUnknownTag(Vector<String> unknowntags) {
		onUnknownTag(unknowntags);
	}
	
	@Override
	public void onMetadata(Metadata metadata) {
		// Only GEOB frames are forwarded, in entry order, each payload going to onID3DataStream.
		for (int i = 0; i < metadata.length(); i++) {
			Metadata.Entry entry = metadata.get(i);
			if (entry instanceof GeobFrame) {
				GeobFrame geobFrame = (GeobFrame) entry;
				onID3DataStream(geobFrame.data);
			}
		}
	}
	
	public void setAdClickListener(ADClickListener listener){
		adClickListener = listener;
	}
	
	public void updatePosition(long position){
		// Records the latest position and, while an ad is being timed, raises onADClickEnd once
		// the ad has run past its estimate plus a 5,000,000 grace.
		boolean needSendClickEndMessage = false;
		synchronized(this){
			playerPosition = position;
			// A start of zero or less means no ad is being timed; the position is still stored for
			// a later start cue.
			if(ADStartPosition <= 0)
				return;
			if(ADEstimateDuration <= 0){
				String s = "DoubleClickManager::updatePosition ADEstimateDuration == " + ADEstimateDuration + "reset to 20 seconds";
				// A non-positive estimate falls back to 20,000,000, the same default
				// onID3DataStream uses.
				ADEstimateDuration = 20 * 1000 * 1000;
			}
			// Example: start 10,000 and position 35,000 give delta 25,000,000, which reaches
			// 20,000,000 + 5,000,000 with the default estimate, so the end fires.
			long delta = (playerPosition - ADStartPosition) * 1000;
			if(delta >= ADEstimateDuration + 5 * 1000 * 1000){
				needSendClickEndMessage = true;
				// Clearing the start makes the end callback fire at most once per timed ad.
				ADStartPosition = -1;
				ADEstimateDuration = -1;
			}
			
			if(!needSendClickEndMessage)
				return;
		}
		// The listener runs after the monitor is released, so its work does not hold the lock the
		// parsing methods also take.
		if(adClickListener != null)
			adClickListener.onADClickEnd();	
	}
	
	public void start(){
		// Thread and handler are created once; further calls do nothing while a thread exists.
		if(DoubleClickThread == null){
			DoubleClickThread = new HandlerThread("DoubleClick");
			DoubleClickThread.start();
			
			if(superHandler == null)
				superHandler = new Handler(DoubleClickThread.getLooper()){
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						String uri = msg.getData().getString("uri");
						if(uri != null)
							postUrl(uri);
					}
				};
		}
	}
	
	public void stop(){
		if(DoubleClickThread != null){
			// Quitting the looper discards messages still queued, so pending tracking URLs are not
			// sent.
			DoubleClickThread.quit();
			DoubleClickThread = null;
		}
		superHandler = null;
		// Emptying the queue means the next start begins with no parsed commands.
		mCMDs.clear();
		
		playerPosition = -1;
		ADStartPosition = -1;
		ADEstimateDuration = -1;
	}
	
	private void postUrl(String uri){
	        // Opens the URL with the default GET method and reads a 200 response body through
	        // convertStreamToString, discarding the text; any exception, including a failed cast
	        // for a non-HTTP connection, is only printed.
	        try {
	            URL localURL = new URL(uri);
	            URLConnection connection = localURL.openConnection();
	            HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
	            if (httpURLConnection.getResponseCode() == 200) {
	    	            InputStream inputStream = httpURLConnection.getInputStream();

	    	            convertStreamToString(inputStream);
	            }

	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    
	    private String convertStreamToString(InputStream is)  {
	        // Uses the default charset and appends a newline after every line read; returns null
	        // on a read error, and the stream is closed in every case.
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	        StringBuilder sb = new StringBuilder();
	 
	        String line = null;
	        try {
	            while ((line = reader.readLine()) != null) {
	                sb.append(line + "\n");
	            }
	            return sb.toString();
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	            try {
	                is.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        
	        return null;
	    }
	    
	    public void onUnknownTag(Vector<String> tags){
			// Turns one batch of tags into at most two commands: a media command built from
			// EXT_X_CST_TRACK tags and the ad ID, and a slot-only command built from
			// EXT_X_CST_TRACK2 tags. Slot start and slot end markers only set flags.
			boolean findCommandHasMedia = false;
			boolean findCommandHasNoMedia = false;
			DoubleClickCMD CommandWithNoMedia = new DoubleClickCMD();
			DoubleClickCMD doubleClickCMD = new DoubleClickCMD();                   
			boolean SlotEnd = false;
			boolean SlotStart = false;
			for(int i = 0; i < tags.size(); ++i){
				String tag = tags.get(i);
				// Keywords are matched on a lower-cased copy, but each URL is cut from the
				// original text, so its case is kept; the first keyword prefix that matches wins.
				if(tag.startsWith(EXT_X_CST_TRACK)){
					doubleClickCMD.thisCommandHasNoMedia = false;
					// Any track tag marks the batch as carrying media, even when its keyword
					// matches no branch and nothing is stored.
					findCommandHasMedia = true;
					String code = tag.substring(EXT_X_CST_TRACK.length());			
					String newCode = code.trim();
					String newCodeLowerCase = newCode.toLowerCase();
					if(newCodeLowerCase.startsWith(CMD_START)){
						String cmd = newCode.substring(CMD_START.length());
						String newCmd = cmd.trim();
						doubleClickCMD.start.add(newCmd);							
					}
					else if(newCodeLowerCase.startsWith(CMD_FIRSTQUARTILE)){
						String cmd = newCode.substring(CMD_FIRSTQUARTILE.length());
						String newCmd = cmd.trim();
						doubleClickCMD.firstQuartile.add(newCmd);
					}
					else if(newCodeLowerCase.startsWith(CMD_MIDPOINT)){
						String cmd = newCode.substring(CMD_MIDPOINT.length());
						String newCmd = cmd.trim();
						doubleClickCMD.midpoint.add(newCmd);
					}
					else if(newCodeLowerCase.startsWith(CMD_THIRDQUARTILE)){
						String cmd = newCode.substring(CMD_THIRDQUARTILE.length());
						String newCmd = cmd.trim();
						doubleClickCMD.thirdQuartile.add(newCmd);
					}
					else if(newCodeLowerCase.startsWith(CMD_COMPLETE)){
						String cmd = newCode.substring(CMD_COMPLETE.length());
						String newCmd = cmd.trim();
						doubleClickCMD.complete.add(newCmd);
					}
					else if(newCodeLowerCase.startsWith(CMD_IMPRESSION)){
						String cmd = newCode.substring(CMD_IMPRESSION.length());
						String newCmd = cmd.trim();
						doubleClickCMD.impression.add(newCmd);
					}
					else if(newCodeLowerCase.startsWith(CMD_CREATIVEVIEW)){
						String cmd = newCode.substring(CMD_CREATIVEVIEW.length());
						String newCmd = cmd.trim();
						doubleClickCMD.creativeView.add(newCmd);
					}
					else if(newCodeLowerCase.startsWith(CMD_SLOTIMPRESSION)){
						String cmd = newCode.substring(CMD_SLOTIMPRESSION.length());
						String newCmd = cmd.trim();
						doubleClickCMD.slotimpression.add(newCmd);
					}
					else if(newCodeLowerCase.startsWith(CMD_SLOTEND)){
						String cmd = newCode.substring(CMD_SLOTEND.length());
						String newCmd = cmd.trim();
						doubleClickCMD.slotend.add(newCmd);
					}
					else if(newCodeLowerCase.startsWith(CMD_DEFAULTIMPRESSION)){
						String cmd = newCode.substring(CMD_DEFAULTIMPRESSION.length());
						String newCmd = cmd.trim();
						doubleClickCMD.defaultImpression.add(newCmd);
					}
					else if(newCodeLowerCase.startsWith(CMD_DEFAULTCLICK)){
						String cmd = newCode.substring(CMD_DEFAULTCLICK.length());
						String newCmd = cmd.trim();
						doubleClickCMD.defaultclick.add(newCmd);
					}
					else if(newCodeLowerCase.startsWith(CMD_TRACKCLICK)){
						String cmd = newCode.substring(CMD_TRACKCLICK.length());
						String newCmd = cmd.trim();
						doubleClickCMD.tracktclick.add(newCmd);
					}
				}
				else if(tag.startsWith(EXT_X_CST_TRACK2)){
					//此时的Command 表示没有媒体信息，只有slotimpression和slotend。
					findCommandHasNoMedia = true;
					String code = tag.substring(EXT_X_CST_TRACK2.length());				
					String newCode = code.trim();
					String newCodeLowerCase = newCode.toLowerCase();
					CommandWithNoMedia.thisCommandHasNoMedia = true;
					if(newCodeLowerCase.startsWith(CMD_SLOTIMPRESSION)){
						String cmd = newCode.substring(CMD_SLOTIMPRESSION.length());
						String newCmd = cmd.trim();
						CommandWithNoMedia.slotimpression.add(newCmd);
					}
					else if(newCodeLowerCase.startsWith(CMD_SLOTEND)){
						String cmd = newCode.substring(CMD_SLOTEND.length());
						String newCmd = cmd.trim();
						CommandWithNoMedia.slotend.add(newCmd);
					}
				}
				else if(tag.startsWith(EXT_X_CST_AD_ID)){
					String code = tag.substring(EXT_X_CST_AD_ID.length());
					String newCode = code.trim();
					// A later ad ID tag in the same batch overwrites an earlier one; this ID is
					// the key for duplicate checks and for findNeedPostUri.
					doubleClickCMD.adID = newCode;			
				}
				else if(tag.startsWith(EXT_X_CST_AD_SLOT_START)){
					SlotStart = true;
				}
				else if(tag.startsWith(EXT_X_CST_AD_SLOT_END)){
					SlotEnd = true;
				}
			}
			// With an empty queue, slot-only URLs are posted at once, slot impressions before slot
			// ends; otherwise the command is queued so findNeedPostUri can post it together with a
			// media entry's start.
			if(findCommandHasNoMedia){
				boolean commandisEmpty;
				synchronized(this){
					commandisEmpty = mCMDs.isEmpty();
				}
				if(commandisEmpty){
					// step1: 添加slot impression 命令					
					Vector<String> uriList = new Vector<String>();
					List<String> slotimpression =  CommandWithNoMedia.slotimpression;
					for(int i = 0; i < slotimpression.size(); ++i){
						String uri = slotimpression.get(i);
						uriList.add(uri);
					}
					
					// step2: 添加slot end 命令
					List<String> slotend = CommandWithNoMedia.slotend;
					for(int i = 0; i < slotend.size(); ++i){
						String uri = slotend.get(i);
						uriList.add(uri);
					}
	
					for(int i = 0; i < uriList.size(); ++i){
						String uri = uriList.get(i);
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("uri", uri);
						msg.setData(bundle);
						// Without a started handler these URLs are dropped.
						if(superHandler != null)
							superHandler.sendMessage(msg);
					}
				}
				else{
					synchronized(this){
						mCMDs.add(CommandWithNoMedia);
					}
				}
			}
			
			if(findCommandHasMedia){
				// These flags decide whether the entry's slot impression URLs go out with its
				// start and its slot end URLs with its complete.
				doubleClickCMD.sendslotimpression = SlotStart;
				doubleClickCMD.sendslotend = SlotEnd;
				synchronized(this){
					// More than 20 queued entries empties the whole queue, and the new command is
					// not added in that call.
					if(mCMDs.size() > 20)
						mCMDs.clear();
					else{
						boolean isInList = false;
						for(int i = 0; i < mCMDs.size(); ++i){						
							// An entry with the same ad ID (null-safe through TextUtils.equals)
							// and the same media flag counts as a duplicate, so repeated delivery
							// of the same tags adds nothing.
							if(TextUtils.equals(mCMDs.get(i).adID, doubleClickCMD.adID) && mCMDs.get(i).thisCommandHasNoMedia == doubleClickCMD.thisCommandHasNoMedia){
								isInList = true;
							}
						}
						if(!isInList)
							mCMDs.add(doubleClickCMD);
					}
				}
			}
			else if(SlotEnd){
				synchronized(this){
					// A slot end marker with no track tags flags the newest queued entry, of
					// either kind, to send its slot end URLs at completion.
					if(!mCMDs.isEmpty()){
						DoubleClickCMD cmd = mCMDs.lastElement();
						cmd.sendslotend = true;
					}
				}
			}	
	 }
	 
	 public void onID3DataStream(byte[] data){
		 // Decodes the payload as UTF-8, parses it as a plist and scans its dictionaries until the
		 // first start, stop or keep cue. The cue is turned into a stage (0 start, 1 to 3
		 // quartiles, 4 stop), and with a non-empty ad ID the URLs findNeedPostUri returns are
		 // posted.
		 if(data == null || data.length <= 0)
			 return;
		 String adID = "";
		 int process = -1;
		 try{
			 String dataStr =  new String(data, 0, data.length, "UTF-8");
			 if(dataStr.isEmpty())
				return;
			NSArray array = PlistUtil.findPlist(PlistUtil.parse(dataStr));
	        if (array == null) {
	        	return;
	        }
	        int count = array.size();
	        for (int i = 0; i < count; i++) {
	            Map<String, NSObject> map = ((NSDictionary) array.get(i)).getConfigMap();
	            
	            NSObject pListObject = map.get("cueType");
	            // A dictionary without cueType ends the scan, so later entries are not read.
	            if (pListObject == null)
	                break;
	            String cueType = ((NSString) pListObject).getValue();
	            if (null == cueType)
	                break;
	            // The ad ID is taken from every entry scanned, so the last one seen before the
	            // loop stops is used.
	            NSObject idObject = map.get(ID3_ID);
	            if (idObject != null && ((NSString) idObject).getValue() != null)
	                adID = ((NSString) idObject).getValue();
	            
	            // postStop only raises the end callback and does not break, so the scan goes on to
	            // later entries.
	            if(!cueType.isEmpty() && "postStop".equalsIgnoreCase(cueType)){
	            	if(adClickListener != null){
	            		adClickListener.onADClickEnd();
	            	}
	            }
	            
	            if(!cueType.isEmpty() && "start".equalsIgnoreCase(cueType)){
	            	NSInteger nsInteger_duration = (NSInteger) map.get("duration");
	            	int duration = nsInteger_duration != null ? nsInteger_duration.getValue() : 0;
	            	// A missing or non-positive duration becomes 20,000,000, matching
	            	// updatePosition.
	            	if(duration <= 0){
	            		String errorMsg = "DoubleClickManager::onID3DataStream, invalid duration == " + duration;
	            		duration = 20 * 1000 * 1000;
	            	}
	            	synchronized(this){
	            		// Timing starts from the last position given to updatePosition; before any
	            		// update this is -1, which updatePosition treats as no ad.
	            		ADStartPosition = playerPosition;
	            		ADEstimateDuration = duration;
	            	}
	            	process = 0;
	            	break;
	            }
	            if(!cueType.isEmpty() && "stop".equalsIgnoreCase(cueType)){
	            	process = 4;
	            	break;
	            }
	            if(!cueType.isEmpty() && "keep".equalsIgnoreCase(cueType)){
	            	int timeLeft = ((NSInteger) map.get("timeLeft")).getValue();
	            	int duration = ((NSInteger) map.get("duration")).getValue();
	            	if(duration == 0)
	            		break;
	            	// The stage comes from the elapsed fraction. Example: duration 30 and timeLeft
	            	// 12 give 18/30 = 0.6, which falls in [0.5, 0.75) and selects stage 2; a
	            	// fraction below 0.25, or 1 and above, sets no stage.
	            	double percent = (double)(duration - timeLeft)/duration;
	            	if( percent >= 0.25 && percent < 0.5){
	            		process = 1;
	            		break;
	            	}
	            	else if( percent >= 0.5 && percent < 0.75){
	            		process = 2;
	            		break;
	            	}
	            	else if( percent >= 0.75 && percent < 1){
	            		process = 3;
	            	}
	            	break;
	            }
	        }
	        
	        // Nothing is sent unless there is an ad ID and a recognised stage.
	        if(adID.isEmpty() || process == -1)
	        	return;
	        Vector<String> uriList = findNeedPostUri(adID, process);
	        for(int i = 0; i < uriList.size(); ++i){
				String uri = uriList.get(i);
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("uri", uri);
				msg.setData(bundle);
				if(superHandler != null)
					superHandler.sendMessage(msg);
			}
		 }
		 catch(Exception e){
			 e.printStackTrace();
		 }
	 }
	 
	 private Vector<String> findNeedPostUri(String adID, int process){
		 // Under the lock, picks a media entry by ad ID, collects that entry's URLs for the stage
		 // once (guarded by a per-stage sent flag) and drops the queue entries in front of it.
		 // Click start or end callbacks are raised after the lock is released.
		 Vector<String> postUris = new Vector<String>();
		 boolean needSendADEnd = false;
		 boolean needSendADStart = false;
		 String ADStartUri = "";		 
		 String ADStartTrackUri = "";
		 synchronized(this) {
			// Example: with queue [A, slot-only S, B] and adID B the index is 0 (A); if no earlier
			// media entry exists it stays -1 and nothing is sent or trimmed; if adID is absent it
			// is the last media entry.
			int needUriIndex = -1;
			// index of the last command with media before the one matching adID
			for(int i = 0; i < mCMDs.size(); ++i){
				if(mCMDs.get(i).thisCommandHasNoMedia)
					continue;
				else if(TextUtils.equals(mCMDs.get(i).adID, adID))
					break;
				needUriIndex = i;
			}
			if(needUriIndex != -1){
				switch (process) {
				case 0:
					if(process >= 0){
						// The start stage runs once per entry; setting isStartSend at its end
						// makes repeated start cues for the same ad post nothing.
						if(!mCMDs.get(needUriIndex).isStartSend){
							//Step1: send all command that thisCommandHasNoMedia == true and (not alreadySendthisCommandHasNoMedia)
							for(int i = 0; i < needUriIndex; ++i){
								if(!mCMDs.get(i).thisCommandHasNoMedia || mCMDs.get(i).alreadySendthisCommandHasNoMedia)
									continue;
								else{
									List<String> slotimpression =  mCMDs.get(i).slotimpression;
									for(int j = 0; j < slotimpression.size(); ++j){
										postUris.add(slotimpression.get(j));
									}
									List<String> slotend = mCMDs.get(i).slotend;
									for(int j = 0; j < slotend.size(); ++j){
										postUris.add(slotend.get(j));
									}
									mCMDs.get(i).alreadySendthisCommandHasNoMedia = true;
								}
							}
							// find defaultclick uri and default track click uri to notify apphost to receive click message
							List<String> defaultclick = mCMDs.get(needUriIndex).defaultclick;
							List<String> trackclick = mCMDs.get(needUriIndex).tracktclick;
							// Only the first default click URL and the first track click URL reach
							// onADClickStart, and the start callback needs a default click URL.
							if(!defaultclick.isEmpty()){
								ADStartUri = defaultclick.get(0);
								needSendADStart = true;
							}
							if(!trackclick.isEmpty()){
								ADStartTrackUri = trackclick.get(0);
							}
							//Step2: send all the following tags
							//Step2.1: find impression tag
							List<String> impression = mCMDs.get(needUriIndex).impression;
							// The check is by reference, so the same entry is not re-sent, while
							// another entry holding equal URLs still posts them.
							if(impression != preImpression){
								for(int i = 0; i < impression.size(); ++i){
									postUris.add(impression.get(i));
								}
								preImpression = impression;
							}							
							//Step2.2: find slotimpressions if this command has slotimpressions
							boolean sendslotimpression = mCMDs.get(needUriIndex).sendslotimpression;
							if(sendslotimpression){
								List<String> slotimpression = mCMDs.get(needUriIndex).slotimpression;
								for(int i = 0; i < slotimpression.size(); ++i){
									postUris.add(slotimpression.get(i));
								}
							}
							//Step2.3: find other tags
							List<String> defaultImpression =  mCMDs.get(needUriIndex).defaultImpression;
							for(int i = 0; i < defaultImpression.size(); ++i){
								postUris.add(defaultImpression.get(i));
							}
							List<String> createview = mCMDs.get(needUriIndex).creativeView;
							for(int i = 0; i < createview.size(); ++i){
								postUris.add(createview.get(i));
							}
							List<String> start = mCMDs.get(needUriIndex).start;
							for(int i = 0; i < start.size(); ++i){
								postUris.add(start.get(i));
							}
							mCMDs.get(needUriIndex).isStartSend = true;
						}
					}
					break;
				case 1:
					if(process >= 1){
						// Each quartile is posted at most once per entry; a stage that the cue
						// sequence skips is not sent later.
						if(!mCMDs.get(needUriIndex).isFirstQuartileSend){
							List<String> firstQuartile = mCMDs.get(needUriIndex).firstQuartile;
							for(int i = 0; i < firstQuartile.size(); ++i){
								postUris.add(firstQuartile.get(i));
							}
							mCMDs.get(needUriIndex).isFirstQuartileSend = true;
						}
					}
					break;
				case 2:
					if(process >= 2){
						if(!mCMDs.get(needUriIndex).isMidPointSend){
							List<String> midpoint =  mCMDs.get(needUriIndex).midpoint;
							for(int i = 0; i < midpoint.size(); ++i){
								postUris.add(midpoint.get(i));
							}
							mCMDs.get(needUriIndex).isMidPointSend = true;
						}
					}
					break;
				case 3:
					if(process >= 3){
						if(!mCMDs.get(needUriIndex).isThirdQSend){
							List<String> thirdQ = mCMDs.get(needUriIndex).thirdQuartile;
							for(int i = 0; i < thirdQ.size(); ++i){
								postUris.add(thirdQ.get(i));
							}
							mCMDs.get(needUriIndex).isThirdQSend = true;
						}
					}
					break;
				case 4:
					if(process >= 4){
						if(!mCMDs.get(needUriIndex).isCompleteSend){
							// Stage 4 also schedules the end callback, which clears the ad timer
							// once the lock is released.
							needSendADEnd = true;
							List<String> complete = mCMDs.get(needUriIndex).complete;
							for(int i = 0; i < complete.size(); ++i){
								postUris.add(complete.get(i));
							}
							// Slot end URLs are included only if a slot end marker came with this
							// entry's tags or arrived later with no track tags.
							if(mCMDs.get(needUriIndex).sendslotend){
								List<String> slotend = mCMDs.get(needUriIndex).slotend;
								for(int i = 0; i < slotend.size(); ++i){
									postUris.add(slotend.get(i));
								}
							}
							for(int i = needUriIndex; i < mCMDs.size(); ++i){
								if(mCMDs.get(i).thisCommandHasNoMedia && !mCMDs.get(i).alreadySendthisCommandHasNoMedia){
									List<String> slotimpression =mCMDs.get(i).slotimpression;
									for(int j = 0; j < slotimpression.size(); ++j){
										postUris.add(slotimpression.get(j));
									}
									List<String> slotend = mCMDs.get(i).slotend;
									for(int j = 0; j < slotend.size(); ++j){
										postUris.add(slotend.get(j));
									}
									mCMDs.get(i).alreadySendthisCommandHasNoMedia = true;
								}
								else{
									break;
								}
							}
							mCMDs.get(needUriIndex).isCompleteSend = true;
						}
					}
					break;
				default:
					break;
				}
				//完成一组事件即可把之前的清除，同时保存当前项
				for(int i = needUriIndex; i > 0; --i){
					if(mCMDs.isEmpty())
						break;
					else
						mCMDs.remove(0);
				}
			  }
		 }
		 // At most one callback is raised, because only stage 0 sets the start flag and only stage
		 // 4 sets the end flag.
		 if(needSendADStart){
			 if(adClickListener != null){
				 adClickListener.onADClickStart(ADStartUri,ADStartTrackUri);
			 }
		 }
		 else if(needSendADEnd){
			 if(adClickListener != null){
				 // Clearing the timer before the callback keeps updatePosition from raising a
				 // second end for the same ad.
				 synchronized(this){
            		ADStartPosition = -1;
            		ADEstimateDuration = -1;
            	}
				adClickListener.onADClickEnd();
			 }		
		 }
		 return postUris;
	  }
		 
		
};

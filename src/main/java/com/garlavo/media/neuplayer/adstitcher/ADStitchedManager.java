/*
 * Turns ad-tracking tags from a media playlist and ID3 GEOB cue metadata from the stream into HTTP
 * requests to ad tracking URLs, and tells a click listener when an ad's click window opens and
 * closes. Playlist tags are parsed by onUnknownTag into DoubleClickCMD records queued in mCMDs.
 * ID3 cues are parsed by onID3DataStream into a progress step (0 start, 1 to 3 quartiles, 4 stop),
 * and getPostUris picks the matching queued record's URLs for each step not yet sent. Each URL
 * goes as a message to a handler thread created in start(), which requests it in postUrl; URLs
 * produced before start() or after stop() are dropped. updatePosition feeds the player position,
 * which both stamps the ad start and closes the click window on a timeout, and the queue and
 * position fields are shared between these callers under the object's lock.
 */
package com.garlavo.media.neuplayer.adstitcher;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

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

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import static com.garlavo.media.neuplayer.adstitcher.ADStitcherDataType.CMD_CLICK;
import static com.garlavo.media.neuplayer.adstitcher.ADStitcherDataType.CMD_COMPLETE;
import static com.garlavo.media.neuplayer.adstitcher.ADStitcherDataType.CMD_CREATIVEVIEW;
import static com.garlavo.media.neuplayer.adstitcher.ADStitcherDataType.CMD_DEFAULTCLICK;
import static com.garlavo.media.neuplayer.adstitcher.ADStitcherDataType.CMD_DEFAULTIMPRESSION;
import static com.garlavo.media.neuplayer.adstitcher.ADStitcherDataType.CMD_FIRSTQUARTILE;
import static com.garlavo.media.neuplayer.adstitcher.ADStitcherDataType.CMD_IMPRESSION;
import static com.garlavo.media.neuplayer.adstitcher.ADStitcherDataType.CMD_MIDPOINT;
import static com.garlavo.media.neuplayer.adstitcher.ADStitcherDataType.CMD_SLOTEND;
import static com.garlavo.media.neuplayer.adstitcher.ADStitcherDataType.CMD_SLOTIMPRESSION;
import static com.garlavo.media.neuplayer.adstitcher.ADStitcherDataType.CMD_START;
import static com.garlavo.media.neuplayer.adstitcher.ADStitcherDataType.CMD_THIRDQUARTILE;
import static com.garlavo.media.neuplayer.adstitcher.ADStitcherDataType.CMD_TRACKCLICK;
import static com.garlavo.media.neuplayer.adstitcher.ADStitcherDataType.CUETYPE_KEEP;
import static com.garlavo.media.neuplayer.adstitcher.ADStitcherDataType.CUETYPE_POSTSTOP;
import static com.garlavo.media.neuplayer.adstitcher.ADStitcherDataType.CUETYPE_START;
import static com.garlavo.media.neuplayer.adstitcher.ADStitcherDataType.CUETYPE_STOP;
import static com.garlavo.media.neuplayer.adstitcher.ADStitcherDataType.EXT_X_CST_AD_ID;
import static com.garlavo.media.neuplayer.adstitcher.ADStitcherDataType.EXT_X_CST_AD_SLOT_END;
import static com.garlavo.media.neuplayer.adstitcher.ADStitcherDataType.EXT_X_CST_AD_SLOT_START;
import static com.garlavo.media.neuplayer.adstitcher.ADStitcherDataType.EXT_X_CST_TRACK;
import static com.garlavo.media.neuplayer.adstitcher.ADStitcherDataType.EXT_X_CST_TRACK2;
import static com.garlavo.media.neuplayer.adstitcher.ADStitcherDataType.ID3_CUETYPE;
import static com.garlavo.media.neuplayer.adstitcher.ADStitcherDataType.ID3_DURATION;
import static com.garlavo.media.neuplayer.adstitcher.ADStitcherDataType.ID3_ID;
import static com.garlavo.media.neuplayer.adstitcher.ADStitcherDataType.ID3_TIME_LEFT;

/**
 * Receives both playlist tags and timed metadata through the listener interface, so the same
 * instance must be registered for both for cues to find their queued commands.
 */
public class ADStitchedManager implements
      MediaPlaylistUnknownTagListener
{

    /**
     * Used as the log tag and also as the name of the handler thread created in start().
     */
    private static String TAG = "ADStitchedManager";

    /**
     * Last impression list that was queued for sending; getPostUris compares by reference, so the
     * same command's impression list is not sent twice in a row.
     */
    private List<String> preImpression = new ArrayList<String>();

    /**
     * Commands in the order their tags arrived, media commands interleaved with no-media slot
     * commands; reads and writes are done under this object's lock, and the whole queue is
     * discarded once it holds more than 20.
     */
    private Vector<DoubleClickCMD> mCMDs = new Vector<DoubleClickCMD>();

    //for post ad events
    private Handler ADStitcherHandler = null;
    /**
     * Created and started in start(), quit and nulled in stop(), so each start() gets a new
     * thread.
     */
    private HandlerThread ADStitcherThread = null;

    //for ad click events
    private long playerPosition = -1;
    /**
     * Player position in ms stamped when a START cue arrives; -1, and also 0, mean no ad window is
     * open.
     */
    private long ADStartPosition = -1;//ms
    /**
     * Estimated ad length in microseconds, taken from the START cue or defaulted to 20,000,000 (20
     * s).
     */
    private long ADEstimateDuration = -1;//us

    /**
     * May be null; every use checks it first.
     */
    private ADClickListener adClickListener = null;

    private boolean statusRunning = false; // true between start() and stop()

    @Override
    public void onGetMediaPlaylistUnknownTag(Vector<String> unknowntags) {
        // Playlist tags are handled synchronously on the calling thread; only the resulting URL
        // requests move to the handler thread.
        onUnknownTag(unknowntags);
    }


    @Override
    public void onMetadata(Metadata metadata) {
        // Only GEOB frames are looked at; any other ID3 frame type in the same metadata is
        // ignored.
        for (int i = 0; i < metadata.length(); i++) {
            Metadata.Entry entry = metadata.get(i);
            if (entry instanceof GeobFrame) {// 如果是 GEOB 数据
                // The frame payload is expected to hold a property-list XML document describing
                // the ad cue.
                onID3DataStream(((GeobFrame) entry).data);
            }


        }
    }


    public void setAdClickListener(ADClickListener listener) {
        adClickListener = listener;
    }

    /**
     * Records the player position (ms) and closes the click window once the ad has run 5 s past
     * its estimated length. Example: ADStartPosition 10000, estimate 20,000,000 us; at position
     * 35000 the delta is 25,000 ms * 1000 = 25,000,000 us, which reaches 20,000,000 + 5,000,000,
     * so onADClickEnd fires once and the window is cleared.
     */
    public void updatePosition(long position) {
        boolean needSendClickEndMessage = false;
        synchronized (this) {
            this.playerPosition = position;
            // With no open window nothing else happens; a START cue stamped at position 0 is
            // treated the same way, so it never times out here.
            if (ADStartPosition <= 0) {
                return;
            }

            if (ADEstimateDuration <= 0) {
                ADEstimateDuration = 20000000;//us
            }

            // Positions are in ms while the estimate is in us, hence the factor 1000.
            long delta = (playerPosition - ADStartPosition) * 1000;//us
            if (delta >= ADEstimateDuration + 5000000)//us
            {
                needSendClickEndMessage = true;
                // Clearing both fields makes the end report fire only once per window.
                ADStartPosition = -1;
                ADEstimateDuration = -1;
            }

            if (!needSendClickEndMessage)
                return;
        }
        // The callback is made after leaving the lock, so other threads are not blocked on this
        // object while the listener runs.
        if (adClickListener != null)
            adClickListener.onADClickEnd();
    }


    /**
     * Must be called before any URL can be requested, since messages are sent only when a handler
     * exists.
     */
    public void start() {
        if (!statusRunning) {
            statusRunning = true;

            // A HandlerThread can be started only once; stop() nulls it so a fresh one is made
            // here each time.
            if (ADStitcherThread == null)
                ADStitcherThread = new HandlerThread(TAG);
            ADStitcherThread.start();

            if (ADStitcherHandler == null) {
                // Bound to the background thread's looper, so the blocking network call in postUrl
                // never runs on the thread that delivered the tag or cue.
                ADStitcherHandler = new Handler(ADStitcherThread.getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // A message without a uri entry is ignored.
                        String uri = msg.getData().getString("uri");
                        if (uri != null)
                            postUrl(uri);
                    }

                };
            }
        }
    }


    public void stop() {
        if (statusRunning) {
            statusRunning = false;

            if (ADStitcherThread != null) {
                // Quitting the looper discards messages still waiting, so URLs not yet requested
                // are lost.
                ADStitcherThread.quit();
                ADStitcherThread = null;
            }

            ADStitcherHandler = null;

            // Queued commands are dropped, so cues arriving after a restart find nothing until the
            // playlist tags are seen again.
            mCMDs.clear();

            playerPosition = -1;
            ADStartPosition = -1;
            ADEstimateDuration = -1;
        }
    }


    /**
     * Runs on the handler thread; getResponseCode is what actually sends the request (GET by
     * default), and the response body is never read.
     */
    private void postUrl(String uri) {
        try {
            // request the url so the ad monitor records the ad event
            URL localURL = new URL(uri);
            URLConnection URLConnection = localURL.openConnection();
            // A URL whose connection is not HTTP fails this cast; the exception is caught below,
            // and that URL is only printed and not retried.
            HttpURLConnection httpURLConnection = (HttpURLConnection) URLConnection;
            if (httpURLConnection.getResponseCode() != 200) {
                Log.e(TAG, "Failed,code is " + httpURLConnection.getResponseCode());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds at most one media command and one no-media command from one batch of tags. No-media
     * slot URLs are sent at once when the queue is empty, otherwise queued; the media command is
     * queued unless one with the same ad ID is already there. A lone slot-end tag instead marks
     * the last queued command.
     */
    private void onUnknownTag(Vector<String> unknowntags) {
        boolean findCommandHasMedia = false;
        boolean findCommandHasNoMedia = false;

        // Holds slot URLs from the second track tag form; it gets only slot impression and slot
        // end entries.
        DoubleClickCMD CommandWithNoMedia = new DoubleClickCMD();
        DoubleClickCMD doubleClickCMD = new DoubleClickCMD();
        boolean SlotStart = false;
        boolean SlotEnd = false;

        for (int i = 0; i < unknowntags.size(); i++) {
            String unknowntag = unknowntags.get(i);

            // The type tag is tested before the second track form, so a tag matching both prefixes
            // is read as this type.
            if (unknowntag.startsWith(EXT_X_CST_TRACK)) {
                doubleClickCMD.thisCommandHasNoMedia = false;
                findCommandHasMedia = true;

                String code = unknowntag.substring(EXT_X_CST_TRACK.length());
                String newCode = code.trim();
                // The keyword is matched on a lowercased copy, while the URL is cut from the
                // original text so its case is kept.
                String newCodeLowerCase = newCode.toLowerCase();
                // The first matching prefix in this chain wins, so a keyword that begins with
                // another keyword must be tested before it.
                if (newCodeLowerCase.startsWith(CMD_START)) {
                    String cmd = newCode.substring(CMD_START.length());
                    String newCmd = cmd.trim();
                    doubleClickCMD.start.add(newCmd);
                } else if (newCodeLowerCase.startsWith(CMD_FIRSTQUARTILE)) {
                    String cmd = newCode.substring(CMD_FIRSTQUARTILE.length());
                    String newCmd = cmd.trim();
                    doubleClickCMD.firstQuartile.add(newCmd);
                } else if (newCodeLowerCase.startsWith(CMD_MIDPOINT)) {
                    String cmd = newCode.substring(CMD_MIDPOINT.length());
                    String newCmd = cmd.trim();
                    doubleClickCMD.midpoint.add(newCmd);
                } else if (newCodeLowerCase.startsWith(CMD_THIRDQUARTILE)) {
                    String cmd = newCode.substring(CMD_THIRDQUARTILE.length());
                    String newCmd = cmd.trim();
                    doubleClickCMD.thirdQuartile.add(newCmd);
                } else if (newCodeLowerCase.startsWith(CMD_COMPLETE)) {
                    String cmd = newCode.substring(CMD_COMPLETE.length());
                    String newCmd = cmd.trim();
                    doubleClickCMD.complete.add(newCmd);
                } else if (newCodeLowerCase.startsWith(CMD_IMPRESSION)) {
                    String cmd = newCode.substring(CMD_IMPRESSION.length());
                    String newCmd = cmd.trim();
                    doubleClickCMD.impression.add(newCmd);
                } else if (newCodeLowerCase.startsWith(CMD_CREATIVEVIEW)) {
                    String cmd = newCode.substring(CMD_CREATIVEVIEW.length());
                    String newCmd = cmd.trim();
                    doubleClickCMD.creativeView.add(newCmd);
                } else if (newCodeLowerCase.startsWith(CMD_SLOTIMPRESSION)) {
                    String cmd = newCode.substring(CMD_SLOTIMPRESSION.length());
                    String newCmd = cmd.trim();
                    doubleClickCMD.slotimpression.add(newCmd);
                } else if (newCodeLowerCase.startsWith(CMD_SLOTEND)) {
                    String cmd = newCode.substring(CMD_SLOTEND.length());
                    String newCmd = cmd.trim();
                    doubleClickCMD.slotend.add(newCmd);
                } else if (newCodeLowerCase.startsWith(CMD_DEFAULTIMPRESSION)) {
                    String cmd = newCode.substring(CMD_DEFAULTIMPRESSION.length());
                    String newCmd = cmd.trim();
                    doubleClickCMD.defaultImpression.add(newCmd);
                } else if (newCodeLowerCase.startsWith(CMD_CLICK)) {
                    String cmd = newCode.substring(CMD_CLICK.length());
                    String newCmd = cmd.trim();
                    doubleClickCMD.defaultclick.add(newCmd);
                } else if (newCodeLowerCase.startsWith(CMD_DEFAULTCLICK)) {
                    String cmd = newCode.substring(CMD_DEFAULTCLICK.length());
                    String newCmd = cmd.trim();
                    doubleClickCMD.defaultclick.add(newCmd);
                } else if (newCodeLowerCase.startsWith(CMD_TRACKCLICK)) {
                    String cmd = newCode.substring(CMD_TRACKCLICK.length());
                    String newCmd = cmd.trim();
                    doubleClickCMD.tracktclick.add(newCmd);
                } else {
                    Log.d(TAG, "onUnknownTag, Unknown tag:" + unknowntag);
                }
            } else if (unknowntag.startsWith(EXT_X_CST_TRACK2)) {
                findCommandHasNoMedia = true;
                String code = unknowntag.substring(EXT_X_CST_TRACK2.length());
                String newCode = code.trim();
                String newCodeLowerCase = newCode.toLowerCase();
                CommandWithNoMedia.thisCommandHasNoMedia = true;
                if (newCodeLowerCase.startsWith(CMD_SLOTIMPRESSION)) {
                    String cmd = newCode.substring(CMD_SLOTIMPRESSION.length());
                    String newCmd = cmd.trim();
                    CommandWithNoMedia.slotimpression.add(newCmd);
                } else if (newCodeLowerCase.startsWith(CMD_SLOTEND)) {
                    String cmd = newCode.substring(CMD_SLOTEND.length());
                    String newCmd = cmd.trim();
                    CommandWithNoMedia.slotend.add(newCmd);
                } else {
                    Log.d(TAG, "onUnknownTag, Unknown tag:" + unknowntag);
                }

            } else if (unknowntag.startsWith(EXT_X_CST_AD_ID)) {
                String code = unknowntag.substring(EXT_X_CST_AD_ID.length());
                doubleClickCMD.adID = code.trim();
            } else if (unknowntag.startsWith(EXT_X_CST_AD_SLOT_START)) {
                SlotStart = true;
            } else if (unknowntag.startsWith(EXT_X_CST_AD_SLOT_END)) {
                SlotEnd = true;
            } else {
                Log.d(TAG, "onUnknownTag, Unknown tag:" + unknowntag);
            }
        }//for


        boolean commandEmpty;
        // An empty queue means no media ad is waiting, so the slot URLs go out right away, all
        // impressions before all ends.
        if (findCommandHasNoMedia) {
            synchronized (this) {
                commandEmpty = mCMDs.isEmpty();
            }
            if (commandEmpty) {
                Vector<String> uriList = new Vector<String>();
                List<String> slotimpression = CommandWithNoMedia.slotimpression;
                uriList.addAll(slotimpression);
                List<String> slotend = CommandWithNoMedia.slotend;
                uriList.addAll(slotend);
                for (int i = 0; i < uriList.size(); i++) {
                    String uri = uriList.get(i);
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("uri", uri);
                    msg.setData(bundle);
                    // Without a running handler, as before start() or after stop(), these URLs are
                    // dropped.
                    if (ADStitcherHandler != null)
                        ADStitcherHandler.sendMessage(msg);
                }
            } else {
                synchronized (this) {
                    // Queued slot URLs are sent by getPostUris when a later media command with a
                    // matching ad ID starts.
                    mCMDs.add(CommandWithNoMedia);
                }
            }
        }


        if (findCommandHasMedia) {
            // The slot flags decide whether getPostUris adds this command's slot impression at
            // start and its slot end at completion.
            doubleClickCMD.sendslotimpression = SlotStart;
            doubleClickCMD.sendslotend = SlotEnd;
            synchronized (this) {
                // Past 20 entries the whole queue is discarded and this batch's media command is
                // not added either.
                if (mCMDs.size() > 20) {
                    Log.e(TAG, "ET_DOUBLE_CLICK @DoubleClickManager too many post uris,drop them");
                    mCMDs.clear();
                } else {
                    boolean isInList = false;
                    for (int i = 0; i < mCMDs.size(); i++) {
                        // A command already queued with the same ad ID and media flag is kept as
                        // is and the new one is discarded, so its URLs from this batch are not
                        // added.
                        if (mCMDs.get(i).adID.equals(doubleClickCMD.adID) && mCMDs.get(i).thisCommandHasNoMedia == doubleClickCMD.thisCommandHasNoMedia) {
                            isInList = true;
                        }
                    }

                    if(!isInList){
                        mCMDs.add(doubleClickCMD);
                    }
                }
            }

        } else {
            // A slot-end tag arriving without a media command makes the most recently queued
            // command send its slot end URLs on completion.
            if (SlotEnd) {
                synchronized (this) {
                    if (!mCMDs.isEmpty())
                        mCMDs.lastElement().sendslotend = true;
                }
            }
        }

    }


    /**
     * Decodes the payload as UTF-8 text, parses the property list and scans its dictionaries for a
     * cue, turning it into a progress step (0 start, 1 to 3 quartiles, 4 stop), then sends that
     * step's URLs. Any parse or cast failure lands in the catch below, and then nothing is sent.
     */
    private void onID3DataStream(byte[] data) {
        if (data != null) {
            String XMLString = null;
            try {
                XMLString = new String(data, 0, data.length, "UTF-8");//视频流通过ID3传递广告信号事件
                if (!XMLString.isEmpty()) {
                    // Declared outside the loop, so a dictionary lacking a cue type or ID keeps
                    // the value seen in an earlier dictionary.
                    String cueType = "", adID = "";
                    int process = -1;
                    NSArray nsArray = PlistUtil.findPlist(PlistUtil.parse(XMLString));
                    if (nsArray != null) {
                        int count = nsArray.size();
                        for (int i = 0; i < count; i++) {
                            // Each array entry must be a dictionary; any other element type throws
                            // and ends the whole cue.
                            Map<String, NSObject> map = ((NSDictionary) nsArray.get(i)).getConfigMap();
                            NSObject nsObject_cuetype = map.get(ID3_CUETYPE);
                            if (nsObject_cuetype != null) {
                                String type = ((NSString) nsObject_cuetype).getValue();
                                if (type == null)
                                    type = "";
                                cueType = type;
                            }

                            NSObject nsObject_id = map.get(ID3_ID);
                            if (nsObject_id != null) {
                                String id = ((NSString) nsObject_id).getValue();
                                if (id == null)
                                    id = "";
                                adID = id;
                            }

                            Log.d(TAG, "onID3DataStream, ID3 ID [ " + adID + " ]");


                            if (CUETYPE_START.equalsIgnoreCase(cueType)) {
                                Log.d(TAG, "onID3DataStream, ID3 CueType[ START ]");
                                // Read under the literal key "duration"; a missing or non-positive
                                // value falls back to 20 s.
                                NSInteger nsInteger_duration = (NSInteger) map.get("duration");
                                int duration = nsInteger_duration != null ? nsInteger_duration.getValue() : 0;
                                if (duration <= 0)
                                    duration = 20000000;//us

                                synchronized (this) {
                                    // The ad window starts at the last position given to
                                    // updatePosition, so its accuracy depends on how recently that
                                    // was called.
                                    ADStartPosition = playerPosition;
                                    ADEstimateDuration = duration;
                                    process = 0;
                                }

                                // The first START, KEEP or STOP dictionary ends the scan; later
                                // dictionaries in the same array are ignored.
                                break;
                            } else if (CUETYPE_KEEP.equalsIgnoreCase(cueType)) {
                                NSInteger nsInteger_timeleft = (NSInteger) map.get(ID3_TIME_LEFT);
                                // Both the time-left and duration entries must be present here; a
                                // missing one throws and the cue is dropped.
                                int timeleft = nsInteger_timeleft.getValue();
                                NSInteger nsInteger_duration = (NSInteger) map.get(ID3_DURATION);
                                int duration = nsInteger_duration.getValue();
                                if (duration != 0) {
                                    // Example: duration 30, time left 12 gives (30 - 12) / 30 =
                                    // 0.6, which falls in step 2, the midpoint.
                                    double progress = (double) (duration - timeleft) / duration;

                                    // Progress below 0.25 or at 1 and above leaves the step at -1,
                                    // so such a KEEP cue sends nothing.
                                    if (progress >= 0.25 && progress < 0.5) {
                                        Log.d(TAG, "onID3DataStream, ID3 CueType[ KEEP ] 1/4");
                                        process = 1;
                                    } else if (progress >= 0.5 && progress < 0.75) {
                                        Log.d(TAG, "onID3DataStream, ID3 CueType[ KEEP ] 2/4");
                                        process = 2;
                                    } else if (progress >= 0.75 && progress < 1) {
                                        Log.d(TAG, "onID3DataStream, ID3 CueType[ KEEP ] 3/4");
                                        process = 3;
                                    }
                                }

                                break;
                            } else if (!cueType.isEmpty() && CUETYPE_STOP.equalsIgnoreCase(cueType)) {
                                Log.d(TAG, "onID3DataStream, ID3 CueType[ STOP ]");
                                process = 4;
                                break;
                            } else if (!cueType.isEmpty() && CUETYPE_POSTSTOP.equalsIgnoreCase(cueType)) {
                                Log.d(TAG, "onID3DataStream, ID3 CueType[ POSTSTOP ]");
                                if (adClickListener != null)
                                    adClickListener.onADClickEnd();
                            } else {
                                Log.d(TAG, "onID3DataStream, ID3 CueType[ " + cueType + " ]");
                            }
                        }
                    }

                    // Needs both an ad ID and a recognised step; the ID must match a queued media
                    // command for getPostUris to return anything.
                    if (!adID.isEmpty() && process != -1) {
                        Vector<String> uriList = getPostUris(adID, process);
                        for (int i = 0; i < uriList.size(); i++) {
                            String uri = uriList.get(i);
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("uri", uri);
                            msg.setData(bundle);
                            // Requests are queued in list order on the handler thread, so they go
                            // out one at a time in that order.
                            if (ADStitcherHandler != null)
                                ADStitcherHandler.sendMessage(msg);
                        }

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Collects the tracking URLs for every step up to this one, in order, of the media command
     * with this ad ID. Each step is sent at most once per command. The queue is then trimmed so
     * that this command becomes its head.
     */
    private Vector<String> getPostUris(String adID, int process) {
        // Start and end callbacks are decided under the lock but made after it is released.
        Vector<String> postUris = new Vector<String>();
        boolean needSendADStart = false, needSendADEnd = false;
        String ADStartUri = "", ADStartTrackUri = "";
        synchronized (this) {
            int commandIndex = -1;
            for (int i = 0; i < mCMDs.size(); i++) {
                // Only the first media command with this ID is used; no-media commands are never
                // matched by ID.
                if (!mCMDs.get(i).thisCommandHasNoMedia && mCMDs.get(i).adID.equals(adID)) {
                    commandIndex = i;
                    break;
                }
            }

            // When no command matches, the list comes back empty, no callback is made and the
            // queue is left untouched.
            if (commandIndex != -1) {
                // Every step up to the cue's goes out, in order; each step's sent flag keeps it to
                // once per command.
                if (process >= 0 && !mCMDs.get(commandIndex).isStartSend) {
                    //find no media slotimpression

                    for (int i = 0; i < commandIndex; i++) {
                        // Only no-media commands queued before this one and not yet sent are
                        // flushed here, at the ad's start.
                        if (mCMDs.get(i).thisCommandHasNoMedia && !mCMDs.get(i).alreadySendthisCommandHasNoMedia) {
                            List<String> slotimpression = mCMDs.get(i).slotimpression;
                            postUris.addAll(slotimpression);
                            List<String> slotend = mCMDs.get(i).slotend;
                            postUris.addAll(slotend);
                            mCMDs.get(i).alreadySendthisCommandHasNoMedia = true;
                        }
                    }

                    List<String> defaultclick = mCMDs.get(commandIndex).defaultclick;
                    List<String> trackclick = mCMDs.get(commandIndex).tracktclick;
                    // The start callback fires only when a default click URL exists; the track
                    // click URL is optional and may stay empty.
                    if (!defaultclick.isEmpty()) {
                        ADStartUri = defaultclick.get(0);
                        needSendADStart = true;
                    }
                    if (!trackclick.isEmpty()) {
                        ADStartTrackUri = trackclick.get(0);
                    }

                    List<String> impression = mCMDs.get(commandIndex).impression;
                    // Compared by reference, so only the exact list last sent is skipped; an equal
                    // list from a different command is still sent.
                    if (impression != preImpression) {
                        postUris.addAll(impression);
                        preImpression = impression;
                    }

                    if (mCMDs.get(commandIndex).sendslotimpression) {
                        List<String> slotimpression = mCMDs.get(commandIndex).slotimpression;
                        postUris.addAll(slotimpression);
                    }

                    List<String> defaultImpression = mCMDs.get(commandIndex).defaultImpression;
                    postUris.addAll(defaultImpression);
                    List<String> createview = mCMDs.get(commandIndex).creativeView;
                    postUris.addAll(createview);
                    List<String> start = mCMDs.get(commandIndex).start;
                    postUris.addAll(start);
                    mCMDs.get(commandIndex).isStartSend = true;
                }

                // Steps are cumulative: a first cue with step 3 on a fresh command sends the start
                // group, then first quartile, midpoint and third quartile in that order.
                if (process >= 1 && !mCMDs.get(commandIndex).isFirstQuartileSend) {
                    List<String> firstQuartile = mCMDs.get(commandIndex).firstQuartile;
                    postUris.addAll(firstQuartile);
                    mCMDs.get(commandIndex).isFirstQuartileSend = true;
                }

                if (process >= 2 && !mCMDs.get(commandIndex).isMidPointSend) {
                    List<String> midpoint = mCMDs.get(commandIndex).midpoint;
                    postUris.addAll(midpoint);
                    mCMDs.get(commandIndex).isMidPointSend = true;
                }

                if (process >= 3 && !mCMDs.get(commandIndex).isThirdQSend) {
                    List<String> thirdQuartile = mCMDs.get(commandIndex).thirdQuartile;
                    postUris.addAll(thirdQuartile);
                    mCMDs.get(commandIndex).isThirdQSend = true;

                }

                // Completion also triggers the end callback and clears the ad window below, so
                // updatePosition does not report the end again.
                if (process >= 4 && !mCMDs.get(commandIndex).isCompleteSend) {
                    needSendADEnd = true;
                    List<String> complete = mCMDs.get(commandIndex).complete;
                    postUris.addAll(complete);
                    if (mCMDs.get(commandIndex).sendslotend) {
                        List<String> slotend = mCMDs.get(commandIndex).slotend;
                        postUris.addAll(slotend);
                    }

                    int i = commandIndex;
                    while (i < mCMDs.size() && mCMDs.get(i).thisCommandHasNoMedia && !mCMDs.get(i).alreadySendthisCommandHasNoMedia) {
                        List<String> slotimpression = mCMDs.get(i).slotimpression;
                        postUris.addAll(slotimpression);
                        List<String> slotend = mCMDs.get(i).slotend;
                        postUris.addAll(slotend);
                        mCMDs.get(i).alreadySendthisCommandHasNoMedia = true;
                        i++;
                    }

                    mCMDs.get(commandIndex).isCompleteSend = true;
                }

                // drop the commands queued before the current one
                int i = commandIndex;
                // Entries before the matched command are removed whether or not their URLs were
                // sent; the matched command stays so later cues for it still find it.
                while (i > 0) {
                    if (!mCMDs.isEmpty())
                        mCMDs.remove(mCMDs.firstElement());
                    i--;
                }


            }
        }


        // Passes the first default click URL and the first track click URL, or an empty string
        // when there was none.
        if (needSendADStart) {
            if (adClickListener != null)
                adClickListener.onADClickStart(ADStartUri, ADStartTrackUri);
        }

        if (needSendADEnd) {
            if (adClickListener != null) {
                synchronized (this) {
                    // Cleared only when a listener is set.
                    ADStartPosition = -1;
                    ADEstimateDuration = -1;
                }
                adClickListener.onADClickEnd();
            }

        }

        return postUris;
    }


}

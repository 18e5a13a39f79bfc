/*
 * Holds the string constants used to recognize the custom #EXT-X-CST playlist tags, the key=
 * prefixes of the tracking commands, and the ID3 keys and cueType values, plus one per-ad record
 * class. The record groups the strings gathered for each tracking event with booleans that mark
 * which events have already been reported. Every member is static and package-private, so only
 * classes in this package can read or fill them.
 */
package com.garlavo.media.neuplayer.adstitcher;

import java.util.ArrayList;
import java.util.List;

class ADStitcherDataType {

    /**
     * TRACK, TRACK2 and AD-ID end with a colon; the slot start and end markers have none.
     */
    static String EXT_X_CST_TRACK = "#EXT-X-CST-TRACK:";
    static String EXT_X_CST_TRACK2 = "#EXT-X-CST-TRACK2:";
    static String EXT_X_CST_AD_ID = "#EXT-X-CST-AD-ID:";
    static String EXT_X_CST_AD_SLOT_START = "#EXT-X-CST-AD-SLOT-START";
    static String EXT_X_CST_AD_SLOT_END = "#EXT-X-CST-AD-SLOT-END";
    //-----------------------CMD SUB CMD COMMAND------------------------
    static String CMD_IMPRESSION = "impression=";
    /**
     * Each command key keeps its trailing '=' as part of the constant.
     */
    static String CMD_CREATIVEVIEW = "creativeview=";
    static String CMD_START = "start=";
    static String CMD_FIRSTQUARTILE = "firstquartile=";
    static String CMD_MIDPOINT = "midpoint=";
    static String CMD_THIRDQUARTILE = "thirdquartile=";
    static String CMD_COMPLETE = "complete=";

    static String CMD_SLOTIMPRESSION = "slotimpression=";
    static String CMD_DEFAULTIMPRESSION = "defaultimpression=";
    static String CMD_CLICK = "click=";
    static String CMD_DEFAULTCLICK = "defaultclick=";
    static String CMD_TRACKCLICK = "trackclick=";
    static String CMD_SLOTEND = "slotend=";

    // ID3 format
    static String ID3_CUETYPE = "cueType";
    static String ID3_ID = "id";
    /**
     * These are the values for the cueType key, spelled as stored, including the camel-case
     * postStop.
     */
    static String CUETYPE_START = "start";
    static String CUETYPE_KEEP = "keep";
    static String CUETYPE_STOP = "stop";
    static String CUETYPE_POSTSTOP = "postStop";
    static String ID3_TIME_LEFT = "timeLeft";
    static String ID3_DURATION = "duration";

    /**
     * Each list starts empty and each flag starts false, so a new instance records nothing as
     * sent.
     */
    static class DoubleClickCMD {
        String adID = "";
        boolean thisCommandHasNoMedia = false;
        boolean alreadySendthisCommandHasNoMedia = false;
        List<String> impression = new ArrayList<>();
        List<String> creativeView = new ArrayList<>();
        List<String> start = new ArrayList<>();
        List<String> slotimpression = new ArrayList<>();
        List<String> defaultImpression = new ArrayList<>();
        List<String> defaultclick = new ArrayList<>();
        List<String> tracktclick = new ArrayList<>();
        List<String> slotend = new ArrayList<>();

        /**
         * The slot-level flags are kept apart from the per-progress flags further down.
         */
        boolean sendslotimpression = false;
        boolean sendslotend = false;

        List<String> firstQuartile = new ArrayList<>();
        List<String> midpoint = new ArrayList<>();
        List<String> thirdQuartile = new ArrayList<>();
        List<String> complete = new ArrayList<>();

        //send status
        boolean isStartSend = false;
        /**
         * There is one flag for each progress event from start through complete.
         */
        boolean isFirstQuartileSend = false;
        boolean isMidPointSend = false;
        boolean isThirdQSend = false;
        boolean isCompleteSend = false;
    }

}

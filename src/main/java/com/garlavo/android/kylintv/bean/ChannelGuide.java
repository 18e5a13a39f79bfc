package com.garlavo.android.kylintv.bean;

import com.garlavo.android.common.parser.IJSONObject;
import com.garlavo.android.common.util.AutoFill;

import java.io.Serializable;

/**
 * EPG reply: the time zone is filled from "result" and each channel from result/channels/channel.
 */
public class ChannelGuide implements Serializable, IJSONObject {

    private static final long serialVersionUID = -8610668473329175844L;

    /**
     * userTimeZone
     * Type: String
     * Example: "userTimeZone": "Asia/Singapore"
     */
    @AutoFill(path = "result")
    private String userTimeZone;
    /**
     * queried params (the included EPG program of the channel)
     * channel
     * Type: Object Array
     * [channel, channel, channel]
     */
    @AutoFill(path = {"result", "channels"}, key = "channel")
    private ChannelEPG[] channelEPGs;

    /**
     * Returns the array itself, so changes to its elements are seen by this object.
     */
    public ChannelEPG[] getChannelEPG() {
        return channelEPGs;
    }

    public void setChannelEPG(ChannelEPG[] channelEPG) {
        this.channelEPGs = channelEPG;
    }

    public String getUserTimeZone() {
        return userTimeZone;
    }

    public void setUserTimeZone(String userTimeZone) {
        this.userTimeZone = userTimeZone;
    }
}

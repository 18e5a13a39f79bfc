/*
 * A serializable JSON bean for a channel list response: a text nopackage flag, an image base path
 * that is prefixed to each channel logo, and the channel array; isNopackage turns the text flag
 * into a boolean.
 */
package com.garlavo.android.kylintv.bean;

import com.garlavo.android.common.parser.IJSONObject;
import com.garlavo.android.common.util.StringUtil;

import java.io.Serializable;

public class ChannelAll implements Serializable, IJSONObject {

    private static final long serialVersionUID = -1198639038721975036L;
    /**
     * nopackage
     * Type: String, "true" or "false"
     */
    private String nopackage;
    /**
     * imageBase
     * Type: String
     * 通过imageBase+Channel的logo就知道Logo image’s path
     */
    private String imageBase;
    /**
     * channel
     * Type: Array 例：[channel, channel, channel]
     * Channel: Attributes
     */
    private Channel[] channels;

    /**
     * 是否为自定义data（无频道）
     *
     * @return 是否为自定义数据（无频道）
     */
    public boolean isNopackage() {
        // A value that StringUtil counts as blank gives false before equalsIgnoreCase runs;
        // otherwise only "true" in any letter case matches, so "TRUE" gives true and "yes" gives
        // false.
        return !StringUtil.isBlankSpace(nopackage) && nopackage.equalsIgnoreCase("true");
    }

    public void setNopackage(String nopackage) {
        this.nopackage = nopackage;
    }

    public String getImageBase() {
        return imageBase;
    }

    public void setImageBase(String imageBase) {
        this.imageBase = imageBase;
    }

    public Channel[] getChannels() {
        return channels;
    }

    public void setChannels(Channel[] channels) {
        this.channels = channels;
    }

}

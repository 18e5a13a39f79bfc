/*
 * Holds a Channels object, whose field carries an @AutoFill mark with path "result", and a user
 * time zone string with no such mark that is set and read only through its accessors.
 */
package com.garlavo.android.kylintv.bean.epg;

import com.garlavo.android.common.parser.IJSONObject;
import com.garlavo.android.common.util.AutoFill;

public class Result implements IJSONObject {
    @AutoFill(path = "result")
    private Channels channels;
    private String userTimeZone;

    public String getUserTimeZone() {
        return this.userTimeZone;
    }

    public void setUserTimeZone(String userTimeZone) {
        this.userTimeZone = userTimeZone;
    }

    public Channels getChannels() {
        return this.channels;
    }

    public void setChannels(Channels channels) {
        this.channels = channels;
    }
}

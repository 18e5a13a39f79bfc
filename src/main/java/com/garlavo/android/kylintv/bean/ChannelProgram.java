/*
 * Holds one guide programme. The server fields are read-only, while the two millisecond times have
 * setters, so they can be computed from the text times afterwards.
 */
package com.garlavo.android.kylintv.bean;

import java.io.Serializable;

/**
 * A programme of a channel's guide; start and end are "yyyy-MM-dd HH:mm:ss" in the user's time zone.
 */
public class ChannelProgram implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String start;
    private String end;
    /**
     * Kept as text beside start. Nothing here converts between the two.
     */
    private String startGMT;
    private boolean play;
    private String description;
    /**
     * Both millisecond times are 0 until their setters run. Code comparing them with the clock
     * must treat 0 as unset.
     */
    private long startTimeMillis;
    private long endTimeMillis;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public String getStartGMT() {
        return startGMT;
    }

    public boolean isPlay() {
        return play;
    }

    public String getDescription() {
        return description;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public long getEndTimeMillis() {
        return endTimeMillis;
    }

    /**
     * Only a stored value changes here; start and the other text fields stay as received.
     */
    public void setStartTimeMillis(long startTimeMillis) {
        this.startTimeMillis = startTimeMillis;
    }

    public void setEndTimeMillis(long endTimeMillis) {
        this.endTimeMillis = endTimeMillis;
    }
}

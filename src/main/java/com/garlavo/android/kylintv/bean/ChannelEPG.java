/*
 * Pairs a channel id with its programme array. The array is returned as is, and may be null if
 * never set.
 */
package com.garlavo.android.kylintv.bean;

import java.io.Serializable;

/**
 * The programmes of one channel in a guide reply.
 */
public class ChannelEPG implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private ChannelProgram[] programs;

    public String getId() {
        return id;
    }

    public ChannelProgram[] getPrograms() {
        return programs;
    }
}

/*
 * Holds one channel's fields, read only through getters. Nothing here sets them, so they stay
 * null, 0 or false until filled from outside.
 */
package com.garlavo.android.kylintv.bean;

import java.io.Serializable;

/**
 * A live channel of the channel list: its logo (under the list's imageBase), alias and access.
 */
public class Channel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    /**
     * A plain int that defaults to 0 when the reply gives no rank.
     */
    private int rank;
    /**
     * A path relative to the list's imageBase, not a complete address.
     */
    private String image;
    private boolean access;
    private String channel;
    private boolean geoblock;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getRank() {
        return rank;
    }

    public String getImage() {
        return image;
    }

    public boolean getAccess() {
        return access;
    }

    public String getChannel() {
        return channel;
    }

    public boolean isGeoblock() {
        return geoblock;
    }
}

/*
 * Holds one VOD programme's fields, read only through getters. The two image fields are paths
 * relative to the reply's imageBase.
 */
package com.garlavo.android.kylintv.bean;

import java.io.Serializable;

/**
 * A VOD programme of a row: its images are under the reply's imageBase.
 */
public class VodProgram implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String cid;
    private String name;
    private String type;
    private String big_image;
    private String stb_img;
    /**
     * An int rating that defaults to 0 when absent.
     */
    private int star;

    public String getId() {
        return id;
    }

    public String getCid() {
        return cid;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getBig_image() {
        return big_image;
    }

    public String getStb_img() {
        return stb_img;
    }

    public int getStar() {
        return star;
    }
}

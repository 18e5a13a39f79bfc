/*
 * A serializable JSON bean for a set of replay programs: the image base, the user's time zone, the
 * program array and the paging data. No field carries AutoFill annotations, and the getters and
 * setters read and write the fields directly.
 */
package com.garlavo.android.kylintv.bean;

import com.garlavo.android.common.parser.IJSONObject;

import java.io.Serializable;

/**
 * 回看结果集合
 */
public class VodPrograms implements Serializable, IJSONObject {

    private static final long serialVersionUID = 3241662099381796737L;

    private String imageBase;
    private String userTimeZone;
    /**
     * The getter returns this array reference itself, and it is null until setPrograms is called.
     */
    private VodProgram[] programs;
    private Paging paging;


    public VodProgram[] getPrograms() {
        return programs;
    }

    public void setPrograms(VodProgram[] programs) {
        this.programs = programs;
    }

    public String getUserTimeZone() {
        return userTimeZone;
    }

    public void setUserTimeZone(String userTimeZone) {
        this.userTimeZone = userTimeZone;
    }

    public String getImageBase() {
        return imageBase;
    }

    public void setImageBase(String imageBase) {
        this.imageBase = imageBase;
    }

    public Paging getPaging() {
        return paging;
    }

    public void setPaging(Paging paging) {
        this.paging = paging;
    }
}

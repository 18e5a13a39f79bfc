/*
 * One tab read by the parser: its label text, possibly resolved from a string resource, the raw
 * background and similar attribute values, an integer group and the pages it opens in listed
 * order. Getters are public while setters are package-private, for the parser in this package.
 */
package com.garlavo.android.framework.config;

import java.io.Serializable;
import java.util.ArrayList;

public class TabItem implements Serializable {

    private static final long serialVersionUID = 1321159942250605970L;
    private String text;
    private String background;
    private String similar;
    private int group;
    private ArrayList<Page> pages = new ArrayList<Page>();

    public int getGroup() {
        return group;
    }

    public String getText() {
        return text;
    }

    public String getBackground() {
        return background;
    }

    public String getSimilar() {
        return similar;
    }

    public ArrayList<Page> getPages() {
        return pages;
    }

    void setGroup(int group) {
        this.group = group;
    }

    void setText(String text) {
        this.text = text;
    }

    void setBackground(String background) {
        this.background = background;
    }

    void setSimilar(String similar) {
        this.similar = similar;
    }

    void setPages(ArrayList<Page> pages) {
        this.pages = pages;
    }
}

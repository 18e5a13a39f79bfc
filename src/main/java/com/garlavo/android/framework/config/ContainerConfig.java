/*
 * Holds what the parser reads from the config file: global params, pages keyed by id and tabs in
 * document order. Its accessors are package-private, so only code in this package, such as the
 * parser and ConfigManager, can use them.
 */
package com.garlavo.android.framework.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ContainerConfig implements Serializable {

    private static final long serialVersionUID = -2078529247308034341L;

    private HashMap<String, String> params;
    private HashMap<String, Page> pages;
    private ArrayList<TabItem> tabs;

    ArrayList<TabItem> getTabs() {
        return tabs;
    }

    void setTabs(ArrayList<TabItem> tabs) {
        this.tabs = tabs;
    }

    HashMap<String, Page> getPages() {
        return pages;
    }

    void setPages(HashMap<String, Page> pages) {
        this.pages = pages;
    }

    HashMap<String, String> getParams() {
        return params;
    }

    void setParams(HashMap<String, String> params) {
        this.params = params;
    }
}

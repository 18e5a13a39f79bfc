/*
 * Holds the root value of a parsed plist; only the parser in this package can set it.
 */
package com.garlavo.media.neuplayer.plist;

/**
 * A parsed property list: its root value, null while nothing was read.
 */
public class PList {

    private NSObject rootElement;

    public NSObject getRootElement() {
        return rootElement;
    }

    void setRootElement(NSObject rootElement) {
        this.rootElement = rootElement;
    }
}

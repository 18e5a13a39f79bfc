/*
 * A plist array whose items are added only by the parser in this package and are read by index.
 */
package com.garlavo.media.neuplayer.plist;

import java.util.ArrayList;
import java.util.List;

/**
 * A plist array.
 */
public class NSArray extends NSObject {

    private final List<NSObject> items = new ArrayList<>();

    public int size() {
        return items.size();
    }

    public NSObject get(int index) {
        return items.get(index);
    }

    void add(NSObject item) {
        items.add(item);
    }
}

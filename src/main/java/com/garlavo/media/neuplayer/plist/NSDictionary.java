/*
 * A plist dictionary; getConfigMap returns the live map itself, which the parser fills directly.
 */
package com.garlavo.media.neuplayer.plist;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plist dictionary, its entries in document order.
 */
public class NSDictionary extends NSObject {

    private final Map<String, NSObject> configMap = new LinkedHashMap<>();

    public Map<String, NSObject> getConfigMap() {
        return configMap;
    }
}

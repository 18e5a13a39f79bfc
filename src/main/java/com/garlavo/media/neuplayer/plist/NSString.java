/*
 * A plist string that keeps its value exactly as given, with no trimming or conversion.
 */
package com.garlavo.media.neuplayer.plist;

/**
 * A plist string; other simple values that have no type here are read as strings too.
 */
public class NSString extends NSObject implements IPListSimpleObject<String> {

    private String value;

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}

/*
 * A plist integer; text input is trimmed and parsed, and non-numeric text throws
 * NumberFormatException.
 */
package com.garlavo.media.neuplayer.plist;

/**
 * A plist integer.
 */
public class NSInteger extends NSObject implements IPListSimpleObject<Integer> {

    private Integer value;

    @Override
    public void setValue(String value) {
        this.value = Integer.valueOf(value.trim());
    }

    @Override
    public void setValue(Integer value) {
        this.value = value;
    }

    @Override
    public Integer getValue() {
        return value;
    }
}

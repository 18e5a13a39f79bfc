package com.garlavo.media.neuplayer.plist;

/**
 * A value of a property list.
 */
public abstract class NSObject {
}

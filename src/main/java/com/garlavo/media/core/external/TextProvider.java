/*
 * Declares a single lookup that returns a string for a given key.
 */
package com.garlavo.media.core.external;

public interface TextProvider {

    String getString(String key);
}

/*
 * Lets Extras take any enum constant as a key, since enums already supply name().
 */
package com.garlavo.android.common.extra;

/**
 * A key of an Intent or Bundle extra; implemented by enums.
 */
public interface ExtraKey {

    String name();
}

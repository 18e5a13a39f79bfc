package com.garlavo.android.common.parser;

/**
 * Marks a bean that {@link CommonParser} fills from JSON.
 */
public interface IJSONObject {
}

/*
 * Hands out integers from min to max inclusive in order, going back to min after max; with min 0
 * and max 2 it yields 0, 1, 2, 0.
 */
package com.garlavo.media.core.assist;

/**
 * Simple ID generator.
 */
public class IDGenerator {

    private final int mMin;

    private final int mMax;

    private int mNext;

    public IDGenerator() {
        this(0, 65535);
    }

    public IDGenerator(int min, int max) throws IllegalArgumentException {
        if (min >= max) {
            throw new IllegalArgumentException("Illegal min/max value.");
        }

        mMin = min;
        mMax = max;
        mNext = min;
    }

    public int next() {
        int next = mNext;
        if (next >= mMax) {
            mNext = mMin;
        } else {
            mNext = next + 1;
        }

        return next;
    }

}

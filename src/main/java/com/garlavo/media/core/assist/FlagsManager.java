/*
 * Allocates distinct single-bit int flags, optionally under string names. It also builds FlagsPair
 * matchers from parsed tag values that name flags to require set or clear. A FlagsPair masks
 * incoming flags to the named bits, compares them with the required bits, and can invert the
 * result.
 */
package com.garlavo.media.core.assist;

import java.util.HashMap;

public final class FlagsManager {
    public static final int CHANGES_ALL = -1;
    private final HashMap<String, Integer> mDefinedFlags = new HashMap<>();
    private int mCounter;

    public int next() {
        int next = mCounter;
        // The bits run 1, 2, 4 and so on, doubling each call. The 32nd call gives the sign bit,
        // the 33rd gives 0, and the next starts again at 1.
        next = (next == 0 ? 1 : next << 1);
        return (mCounter = next);
    }

    public int next(String mask) {
        int ret = next();
        // The bit is allocated and stored before the duplicate check, so a duplicate name still
        // uses a bit and replaces the stored value.
        if (mDefinedFlags.put(mask, ret) != null) {
            throw new IllegalStateException("Flag - " + mask + " exists.");
        }
        return ret;
    }

    public int get(String mask) {
        Integer ret = mDefinedFlags.get(mask);
        // An unknown name yields 0, so it adds no bits to a mask.
        return (ret == null ? 0 : ret);
    }

    public static class FlagsPair {
        public final int flags;
        final int mask;
        final boolean reverse;

        public FlagsPair(FlagsManager manager, TagsParser.TagsValue value) {
            int on = generateFlags(manager, value.on, true);
            int off = generateFlags(manager, value.off, false);

            int mask = on | off;
            // With no known names, the mask is 0, so masked input is 0, never CHANGES_ALL, and
            // matches returns reverse. Example: with a=1 and b=2, on a and off b give mask 3 and
            // flags 1, so input 5 matches.
            int flags = (mask == 0 ? CHANGES_ALL : on);

            this.reverse = value.reverse;
            this.mask = mask;
            this.flags = flags;
        }

        private static int generateFlags(FlagsManager manager, String[] masks, boolean on) {
            int ret = 0;
            if (masks != null) {
                for (String mask : masks) {
                    if (!on) {
                        // Off names carry a one-character prefix, which is dropped before lookup.
                        mask = mask.substring(1);
                    }
                    ret |= manager.get(mask);
                }
            }
            return ret;
        }

        public boolean matches(int flags) {
            flags &= mask;
            return (flags == this.flags) != reverse;
        }

        public boolean changed(int flags) {
            flags &= mask;
            return flags != 0;
        }
    }
}

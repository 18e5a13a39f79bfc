/*
 * Holds enum constants implementing ExtraKey; BaseActivity passes the COMMON ones to Extras.key to
 * name the extras of page intents.
 */
package com.garlavo.android.framework;

import com.garlavo.android.common.extra.ExtraKey;

/**
 * "Magic Numbers"<br>
 *
 */
public final class K {

    public enum BACKUP implements ExtraKey {
        CONFIG_MANAGER, CUSTOM_DATA
    }

    public enum VIDEO implements ExtraKey {
        URL
    }

    public enum COMMON implements ExtraKey {
        /**
         * BaseActivity.readExtras treats a missing IS_BLANK extra as true.
         */
        PAGE_ID, PAGE_PARENT_IDS, IS_BLANK
    }
}

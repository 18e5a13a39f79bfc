package com.garlavo.media.core;

import java.io.Serializable;

/**
 * MediaEncryption indicates the encryption strategy It's parameters should be determined by
 * specific encryption type
 *
 */
public class MediaEncryption implements Serializable {
    /**
     * Fixed serial id, so changing the fields breaks deserialization of previously stored
     * instances unless it is updated deliberately.
     */
    private static final long serialVersionUID = -548492387678694058L;

    /**
     * Base type with no fields; each encryption type adds its own parameters in a subclass.
     */
    public MediaEncryption() {
    }
}

/*
 * Pairs a media position with an extras Bundle in mutable public fields.
 */
package com.garlavo.media.core.model;

import android.os.Bundle;

public class VideoScreenBundle {
    public long mediaPosition;
    public Bundle extras;
}

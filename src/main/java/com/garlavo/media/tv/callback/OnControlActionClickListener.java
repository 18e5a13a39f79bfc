/*
 * Hands a clicked leanback Action to a listener returning a boolean.
 */
package com.garlavo.media.tv.callback;

import android.support.v17.leanback.widget.Action;

public interface OnControlActionClickListener {
    public boolean onActionClicked(Action action);
}

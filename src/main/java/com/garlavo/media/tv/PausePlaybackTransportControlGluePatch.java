/*
 * Turns the remote's media keys into the same action clicks the on-screen buttons make. A key that
 * maps to no action on the controls row keeps the stock handling. A key that does map is always
 * consumed.
 */
package com.garlavo.media.tv;

import android.content.Context;
import android.support.v17.leanback.media.PlaybackTransportControlGlue;
import android.support.v17.leanback.media.PlayerAdapter;
import android.support.v17.leanback.widget.Action;
import android.view.KeyEvent;
import android.view.View;

/**
 * Leanback's transport glue, patched so that a remote's media key (Play/Pause, Play, Pause, Fast
 * forward, Rewind) goes through onActionClicked like a click on its button, where the stock glue
 * handles only play/pause itself and leaves the other keys unhandled. A Pause key while paused and
 * a Play key while playing change nothing.
 */
public class PausePlaybackTransportControlGluePatch<T extends PlayerAdapter> extends PlaybackTransportControlGlue<T> {

    public PausePlaybackTransportControlGluePatch(Context context, T impl) {
        super(context, impl);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // getActionForKeyCode finds the row's action for that key. When the row is not set up yet,
        // or no action matches, the key goes to the superclass unchanged.
        Action action = getControlsRow() == null ? null : getControlsRow().getActionForKeyCode(keyCode);
        if (action == null) {
            return super.onKey(v, keyCode, event);
        }
        // Example: a Play key while isPlaying() is true sets unchanged, so the press is consumed
        // without toggling to pause.
        boolean unchanged = keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE && !isPlaying()
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY && isPlaying();
        // Only ACTION_DOWN clicks, so one press (down then up) toggles once. The up event is still
        // consumed through the return below.
        if (event.getAction() == KeyEvent.ACTION_DOWN && !unchanged) {
            onActionClicked(action);
        }
        return true;
    }
}

/* Stand-in for the support library's leanback API (v28), not the library: only the members this app calls. */
package android.support.v17.leanback.media;

import android.support.v17.leanback.widget.OnActionClickedListener;
import android.support.v17.leanback.widget.PlaybackRowPresenter;
import android.support.v17.leanback.widget.Row;

/** What shows a glue's controls row (a fragment) and hears its player's buffering. */
public abstract class PlaybackGlueHost {

    /** Told of the player's buffering, to show or hide a spinner. */
    public static class PlayerCallback {
        public void onBufferingStateChanged(boolean start) {
        }
    }

    public void setOnActionClickedListener(OnActionClickedListener listener) {
    }

    public void setPlaybackRow(Row row) {
    }

    public void setPlaybackRowPresenter(PlaybackRowPresenter presenter) {
    }

    /** The row's content (title, subtitle) changed: show it again. */
    public void notifyPlaybackRowChanged() {
    }

    public PlayerCallback getPlayerCallback() {
        return null;
    }
}

/* Stand-in for the support library's leanback API (v28), not the library: only the members this app calls. */
package android.support.v17.leanback.media;

import android.content.Context;
import android.support.v17.leanback.widget.Action;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.PlaybackControlsRow;
import android.support.v17.leanback.widget.PlaybackRowPresenter;
import android.support.v17.leanback.widget.PlaybackTransportRowPresenter;
import android.view.KeyEvent;
import android.view.View;

/**
 * A glue with a play/pause action. A click on it, or its media key (Play/Pause toggles, Play only
 * plays, Pause only pauses), drives the player; its icon follows the player's play state. Keys of
 * other actions are taken and left unhandled; subclasses handle their own actions' clicks.
 */
public class PlaybackTransportControlGlue<T extends PlayerAdapter> extends PlaybackBaseControlGlue<T> {
    private PlaybackControlsRow.PlayPauseAction mPlayPauseAction;

    public PlaybackTransportControlGlue(Context context, T impl) {
        super(context, impl);
    }

    @Override
    protected PlaybackRowPresenter onCreateRowPresenter() {
        return new PlaybackTransportRowPresenter();
    }

    @Override
    protected void onCreatePrimaryActions(ArrayObjectAdapter primaryActionsAdapter) {
        mPlayPauseAction = new PlaybackControlsRow.PlayPauseAction(getContext());
        primaryActionsAdapter.add(mPlayPauseAction);
    }

    @Override
    public void onActionClicked(Action action) {
        // Matches only this glue's own play/pause action, by identity; leanback dispatches any
        // PlayPauseAction and also handles skip-next and skip-previous actions.
        if (action == mPlayPauseAction) {
            playOrPause(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        Action action = getControlsRow() == null ? null : getControlsRow().getActionForKeyCode(keyCode);
        if (action == null) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN && action == mPlayPauseAction) {
            playOrPause(keyCode);
        }
        return true;
    }

    private void playOrPause(int keyCode) {
        if (isPlaying()) {
            if (keyCode != KeyEvent.KEYCODE_MEDIA_PLAY) {
                pause();
            }
        } else if (keyCode != KeyEvent.KEYCODE_MEDIA_PAUSE) {
            play();
        }
        showPlayState();
    }

    @Override
    protected void onPlayStateChanged() {
        showPlayState();
        super.onPlayStateChanged();
    }

    /** Play icon while paused, pause icon while playing. */
    private void showPlayState() {
        int index = isPlaying() ? PlaybackControlsRow.PlayPauseAction.INDEX_PAUSE
                : PlaybackControlsRow.PlayPauseAction.INDEX_PLAY;
        if (mPlayPauseAction != null && mPlayPauseAction.getIndex() != index) {
            mPlayPauseAction.setIndex(index);
            ArrayObjectAdapter actions = (ArrayObjectAdapter) getControlsRow().getPrimaryActionsAdapter();
            int position = actions.indexOf(mPlayPauseAction);
            if (position >= 0) {
                actions.notifyArrayItemRangeChanged(position, 1);
            }
        }
    }
}

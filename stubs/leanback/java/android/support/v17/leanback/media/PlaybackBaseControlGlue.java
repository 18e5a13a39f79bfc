/* Stand-in for the support library's leanback API (v28), not the library: only the members this app calls. */
package android.support.v17.leanback.media;

import android.content.Context;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.ControlButtonPresenterSelector;
import android.support.v17.leanback.widget.OnActionClickedListener;
import android.support.v17.leanback.widget.PlaybackControlsRow;
import android.support.v17.leanback.widget.PlaybackRowPresenter;
import android.view.View;

/**
 * Keeps a PlaybackControlsRow in step with a PlayerAdapter (position, duration, play state) and
 * gives the row and its presenter to the host. Subclasses add the actions and handle their clicks
 * and keys.
 */
public abstract class PlaybackBaseControlGlue<T extends PlayerAdapter> extends PlaybackGlue
        implements OnActionClickedListener, View.OnKeyListener {

    private final T mPlayerAdapter;
    private PlaybackControlsRow mControlsRow;
    private PlaybackRowPresenter mRowPresenter;
    private CharSequence mTitle;
    private CharSequence mSubtitle;

    public PlaybackBaseControlGlue(Context context, T impl) {
        super(context);
        mPlayerAdapter = impl;
        mPlayerAdapter.setCallback(new PlayerAdapter.Callback() {
            @Override
            public void onPlayStateChanged(PlayerAdapter adapter) {
                PlaybackBaseControlGlue.this.onPlayStateChanged();
            }

            @Override
            public void onPreparedStateChanged(PlayerAdapter adapter) {
                onUpdateDuration();
                onUpdateProgress();
            }

            @Override
            public void onCurrentPositionChanged(PlayerAdapter adapter) {
                onUpdateProgress();
            }

            @Override
            public void onDurationChanged(PlayerAdapter adapter) {
                onUpdateDuration();
            }

            @Override
            public void onBufferingStateChanged(PlayerAdapter adapter, boolean start) {
                PlaybackGlueHost host = getHost();
                if (host != null && host.getPlayerCallback() != null) {
                    host.getPlayerCallback().onBufferingStateChanged(start);
                }
            }
        });
    }

    /** Takes the row, gives it the primary actions (onCreatePrimaryActions) and the current times. */
    public void setControlsRow(PlaybackControlsRow controlsRow) {
        mControlsRow = controlsRow;
        // Always builds a new primary actions adapter in this stub, replacing any the row already
        // has; leanback builds one only when the row has none.
        ArrayObjectAdapter primaryActionsAdapter = new ArrayObjectAdapter(new ControlButtonPresenterSelector());
        onCreatePrimaryActions(primaryActionsAdapter);
        controlsRow.setPrimaryActionsAdapter(primaryActionsAdapter);
        onUpdateDuration();
        onUpdateProgress();
        if (getHost() != null) {
            getHost().setPlaybackRow(controlsRow);
        }
    }

    public PlaybackControlsRow getControlsRow() {
        return mControlsRow;
    }

    public PlaybackRowPresenter getPlaybackRowPresenter() {
        return mRowPresenter;
    }

    protected abstract PlaybackRowPresenter onCreateRowPresenter();

    protected void onCreatePrimaryActions(ArrayObjectAdapter primaryActionsAdapter) {
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
        if (getHost() != null) {
            getHost().notifyPlaybackRowChanged();
        }
    }

    public CharSequence getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(CharSequence subtitle) {
        mSubtitle = subtitle;
        if (getHost() != null) {
            getHost().notifyPlaybackRowChanged();
        }
    }

    @Override
    public boolean isPlaying() {
        return mPlayerAdapter.isPlaying();
    }

    public void play() {
        mPlayerAdapter.play();
    }

    public void pause() {
        mPlayerAdapter.pause();
    }

    protected void onUpdateProgress() {
        if (mControlsRow != null) {
            mControlsRow.setBufferedPosition(mPlayerAdapter.getBufferedPosition());
            mControlsRow.setCurrentPosition(mPlayerAdapter.getCurrentPosition());
        }
    }

    protected void onUpdateDuration() {
        if (mControlsRow != null) {
            mControlsRow.setDuration(mPlayerAdapter.getDuration());
        }
    }

    /** Tells the player callbacks. */
    protected void onPlayStateChanged() {
        for (PlayerCallback callback : getPlayerCallbacks()) {
            callback.onPlayStateChanged(this);
        }
    }

    @Override
    protected void onAttachedToHost(PlaybackGlueHost host) {
        super.onAttachedToHost(host);
        if (mControlsRow == null) {
            setControlsRow(new PlaybackControlsRow(this));
        }
        if (mRowPresenter == null) {
            mRowPresenter = onCreateRowPresenter();
        }
        // Sets no key listener on the host in this stub, so onKey runs only if something else
        // calls it; leanback also passes the glue to setOnKeyInterceptListener here.
        host.setOnActionClickedListener(this);
        host.setPlaybackRowPresenter(getPlaybackRowPresenter());
        host.setPlaybackRow(getControlsRow());
    }

    @Override
    protected void onDetachedFromHost() {
        getHost().setOnActionClickedListener(null);
        super.onDetachedFromHost();
    }
}

/* Stand-in for the support library's leanback API (v28), not the library: only the members this app calls. */
package android.support.v17.leanback.app;

import android.support.v17.leanback.media.PlaybackGlueHost;
import android.support.v17.leanback.widget.OnActionClickedListener;
import android.support.v17.leanback.widget.PlaybackRowPresenter;
import android.support.v17.leanback.widget.Row;

/** Hosts a glue in a PlaybackSupportFragment. */
public class PlaybackSupportFragmentGlueHost extends PlaybackGlueHost {
    private final PlaybackSupportFragment mFragment;
    /**
     * Only buffering changes reach the fragment here; the library's callback also forwards errors
     * and video size changes to it.
     */
    private final PlayerCallback mPlayerCallback = new PlayerCallback() {
        @Override
        public void onBufferingStateChanged(boolean start) {
            mFragment.onBufferingStateChanged(start);
        }
    };

    public PlaybackSupportFragmentGlueHost(PlaybackSupportFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void setOnActionClickedListener(OnActionClickedListener listener) {
        mFragment.setOnActionClickedListener(listener);
    }

    @Override
    public void setPlaybackRow(Row row) {
        mFragment.setPlaybackRow(row);
    }

    @Override
    public void setPlaybackRowPresenter(PlaybackRowPresenter presenter) {
        mFragment.setPlaybackRowPresenter(presenter);
    }

    @Override
    public void notifyPlaybackRowChanged() {
        mFragment.notifyPlaybackRowChanged();
    }

    @Override
    public PlayerCallback getPlayerCallback() {
        return mPlayerCallback;
    }
}

/* Stand-in for the support library's leanback API (v28), not the library: only the members this app calls. */
package android.support.v17.leanback.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Joins a player to the host that shows its controls. */
public abstract class PlaybackGlue {

    public abstract static class PlayerCallback {
        public void onPlayStateChanged(PlaybackGlue glue) {
        }
    }

    private final Context mContext;
    private PlaybackGlueHost mHost;
    private final ArrayList<PlayerCallback> mPlayerCallbacks = new ArrayList<>();

    public PlaybackGlue(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isPlaying() {
        return false;
    }

    /** Detaches from the current host, if any, then attaches to the new one (null: none). */
    public final void setHost(PlaybackGlueHost host) {
        if (mHost == host) {
            return;
        }
        if (mHost != null) {
            onDetachedFromHost();
        }
        mHost = host;
        if (mHost != null) {
            onAttachedToHost(mHost);
        }
    }

    public PlaybackGlueHost getHost() {
        return mHost;
    }

    protected void onAttachedToHost(PlaybackGlueHost host) {
    }

    protected void onDetachedFromHost() {
    }

    public void addPlayerCallback(PlayerCallback playerCallback) {
        mPlayerCallbacks.add(playerCallback);
    }

    public void removePlayerCallback(PlayerCallback playerCallback) {
        mPlayerCallbacks.remove(playerCallback);
    }

    protected List<PlayerCallback> getPlayerCallbacks() {
        return new ArrayList<>(mPlayerCallbacks);
    }
}

/* Stand-in for the support library's leanback API (v28), not the library: only the members this app calls. */
package android.support.v17.leanback.media;

/** A player as a glue drives it; the player reports its events through the glue's Callback. */
public abstract class PlayerAdapter {

    public static class Callback {
        public void onPlayStateChanged(PlayerAdapter adapter) {
        }

        public void onPreparedStateChanged(PlayerAdapter adapter) {
        }

        public void onPlayCompleted(PlayerAdapter adapter) {
        }

        public void onCurrentPositionChanged(PlayerAdapter adapter) {
        }

        public void onDurationChanged(PlayerAdapter adapter) {
        }

        public void onError(PlayerAdapter adapter, int errorCode, String errorMessage) {
        }

        public void onBufferingStateChanged(PlayerAdapter adapter, boolean start) {
        }
    }

    private Callback mCallback;

    public final void setCallback(Callback callback) {
        mCallback = callback;
    }

    public final Callback getCallback() {
        return mCallback;
    }

    public abstract void play();

    public abstract void pause();

    /**
     * Abstract in this stub; in leanback, seekTo, fastForward and rewind default to doing nothing
     * and the position and duration getters return 0.
     */
    public abstract void seekTo(long positionInMs);

    public abstract void fastForward();

    public abstract void rewind();

    public abstract boolean isPlaying();

    public abstract long getCurrentPosition();

    public abstract long getBufferedPosition();

    public abstract long getDuration();
}

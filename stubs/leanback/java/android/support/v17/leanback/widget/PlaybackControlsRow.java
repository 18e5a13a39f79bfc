/* Stand-in for the support library's leanback API (v28), not the library: only the members this app calls. */
package android.support.v17.leanback.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v17.leanback.R;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;

/**
 * The row of playback controls: the item it describes (a glue), its primary actions, and the
 * position, buffered position and duration that its presenter shows.
 */
public class PlaybackControlsRow extends Row {

    /** Told when the position, the buffered position or the duration changes. */
    public interface OnPlaybackProgressCallback {
        /**
         * One callback serves all three values in this stub; leanback's OnPlaybackProgressCallback
         * is a class with separate methods for current position, duration and buffered position.
         */
        void onProgressChanged(PlaybackControlsRow row);
    }

    private final Object mItem;
    private ObjectAdapter mPrimaryActionsAdapter;
    private long mCurrentPosition;
    private long mBufferedPosition;
    private long mDuration;
    private OnPlaybackProgressCallback mProgressCallback;

    public PlaybackControlsRow(Object item) {
        mItem = item;
    }

    public final Object getItem() {
        return mItem;
    }

    public final ObjectAdapter getPrimaryActionsAdapter() {
        return mPrimaryActionsAdapter;
    }

    public final void setPrimaryActionsAdapter(ObjectAdapter adapter) {
        mPrimaryActionsAdapter = adapter;
    }

    public long getCurrentPosition() {
        return mCurrentPosition;
    }

    public void setCurrentPosition(long ms) {
        if (mCurrentPosition != ms) {
            mCurrentPosition = ms;
            notifyProgress();
        }
    }

    public long getBufferedPosition() {
        return mBufferedPosition;
    }

    public void setBufferedPosition(long ms) {
        if (mBufferedPosition != ms) {
            mBufferedPosition = ms;
            notifyProgress();
        }
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long ms) {
        if (mDuration != ms) {
            mDuration = ms;
            notifyProgress();
        }
    }

    public void setOnPlaybackProgressChangedListener(OnPlaybackProgressCallback callback) {
        mProgressCallback = callback;
    }

    private void notifyProgress() {
        if (mProgressCallback != null) {
            mProgressCallback.onProgressChanged(this);
        }
    }

    /** The primary action that a key (a remote's media key) triggers, or null. */
    public Action getActionForKeyCode(int keyCode) {
        // Only the primary actions are searched here; leanback's row also looks in the secondary
        // actions when no primary action matches.
        for (int i = 0; mPrimaryActionsAdapter != null && i < mPrimaryActionsAdapter.size(); i++) {
            Object item = mPrimaryActionsAdapter.get(i);
            if (item instanceof Action && ((Action) item).respondsToKeyCode(keyCode)) {
                return (Action) item;
            }
        }
        return null;
    }

    /** An action with several states, each with its own icon and label. */
    public static class MultiAction extends Action {
        private Drawable[] mDrawables;
        private String[] mLabels;
        private int mIndex;

        public MultiAction(int id) {
            super(id);
        }

        public void setDrawables(Drawable[] drawables) {
            mDrawables = drawables;
            setIndex(0);
        }

        public void setLabels(String[] labels) {
            mLabels = labels;
            setIndex(0);
        }

        public int getIndex() {
            return mIndex;
        }

        public void setIndex(int index) {
            mIndex = index;
            if (mDrawables != null) {
                setIcon(mDrawables[index]);
            }
            if (mLabels != null) {
                setLabel1(mLabels[index]);
            }
        }

        void setState(Context context, int drawable, int label) {
            setDrawables(new Drawable[]{ContextCompat.getDrawable(context, drawable)});
            setLabels(new String[]{context.getString(label)});
        }
    }

    public static class PlayPauseAction extends MultiAction {
        public static final int INDEX_PLAY = 0;
        public static final int INDEX_PAUSE = 1;

        public PlayPauseAction(Context context) {
            super(R.id.lb_control_play_pause);
            // Icons come straight from drawables in this stub; leanback takes them from the
            // theme's playback control icon attributes.
            setDrawables(new Drawable[]{ContextCompat.getDrawable(context, R.drawable.lb_ic_play),
                    ContextCompat.getDrawable(context, R.drawable.lb_ic_pause)});
            setLabels(new String[]{context.getString(R.string.lb_playback_controls_play),
                    context.getString(R.string.lb_playback_controls_pause)});
            addKeyCode(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            addKeyCode(KeyEvent.KEYCODE_MEDIA_PLAY);
            addKeyCode(KeyEvent.KEYCODE_MEDIA_PAUSE);
        }
    }

    /**
     * This action and the rewind, high quality and closed captioning actions have one state here;
     * leanback gives fast forward and rewind a normal state plus one per speed, and gives the
     * other two on and off states.
     */
    public static class FastForwardAction extends MultiAction {
        public FastForwardAction(Context context) {
            super(R.id.lb_control_fast_forward);
            setState(context, R.drawable.lb_ic_fast_forward, R.string.lb_playback_controls_fast_forward);
            addKeyCode(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        }
    }

    public static class RewindAction extends MultiAction {
        public RewindAction(Context context) {
            super(R.id.lb_control_fast_rewind);
            setState(context, R.drawable.lb_ic_fast_rewind, R.string.lb_playback_controls_rewind);
            addKeyCode(KeyEvent.KEYCODE_MEDIA_REWIND);
        }
    }

    public static class HighQualityAction extends MultiAction {
        public HighQualityAction(Context context) {
            super(R.id.lb_control_high_quality);
            setState(context, R.drawable.lb_ic_hq, R.string.lb_playback_controls_high_quality);
        }
    }

    public static class ClosedCaptioningAction extends MultiAction {
        public ClosedCaptioningAction(Context context) {
            super(R.id.lb_control_closed_captioning);
            setState(context, R.drawable.lb_ic_cc, R.string.lb_playback_controls_closed_captioning);
        }
    }

    public static class PictureInPictureAction extends Action {
        public PictureInPictureAction(Context context) {
            super(R.id.lb_control_picture_in_picture);
            setIcon(ContextCompat.getDrawable(context, R.drawable.lb_ic_pip));
            setLabel1(context.getString(R.string.lb_playback_controls_picture_in_picture));
        }
    }
}

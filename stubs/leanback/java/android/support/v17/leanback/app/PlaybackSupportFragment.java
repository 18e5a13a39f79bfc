/* Stand-in for the support library's leanback API (v28), not the library: only the members this app calls. */
package android.support.v17.leanback.app;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v17.leanback.R;
import android.support.v17.leanback.widget.Action;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.OnActionClickedListener;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.PlaybackRowPresenter;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * A fragment whose layout (lb_playback_fragment) holds a dock, playback_controls_dock, where the
 * rows are shown over the rest of the fragment's view: the rows of setAdapter, or else the glue's
 * controls row. A click on an action goes to the glue, then to the item-click listener. Keys
 * inside the rows go first to the key listener of the row that has focus; then a D-pad key shows
 * hidden controls and Back hides shown ones. Showing and hiding fade the rows (at once while the
 * fragment is not resumed), then tell the OnFadeCompleteListener; the controls are shown when the
 * fragment starts.
 */
public class PlaybackSupportFragment extends Fragment {
    public static final int BG_NONE = 0;
    public static final int BG_DARK = 1;

    private static final int FADE_DURATION_MS = 250;
    private static final int DARK_BACKGROUND = 0x99000000;

    /** Told when a fade of the controls has ended. */
    public static class OnFadeCompleteListener {
        public void onFadeInComplete() {
        }

        public void onFadeOutComplete() {
        }
    }

    private final ProgressBarManager mProgressBarManager = new ProgressBarManager();
    private OnFadeCompleteListener mFadeCompleteListener;
    private OnItemViewClickedListener mExternalItemClickedListener;
    private OnActionClickedListener mActionClickedListener;
    private ObjectAdapter mAdapter;
    private Row mRow;
    private PlaybackRowPresenter mRowPresenter;
    private int mBackgroundType = BG_DARK;
    private boolean mControlsVisible = true;
    private boolean mRowsShown;
    private ControlsView mControls;
    private final ArrayList<Object> mRowItems = new ArrayList<>();
    private final ArrayList<Presenter> mRowPresenters = new ArrayList<>();
    private final ArrayList<RowPresenter.ViewHolder> mRowViewHolders = new ArrayList<>();

    private final OnItemViewClickedListener mItemClickedListener = (itemViewHolder, item, rowViewHolder, row) -> {
        if (item instanceof Action && mActionClickedListener != null) {
            mActionClickedListener.onActionClicked((Action) item);
        }
        if (mExternalItemClickedListener != null) {
            mExternalItemClickedListener.onItemClicked(itemViewHolder, item, rowViewHolder, row);
        }
    };

    /** The rows' container in the dock; it hands the keys to the fragment before its children. */
    private final class ControlsView extends LinearLayout {
        ControlsView(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            return onInterceptKey(event) || super.dispatchKeyEvent(event);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.lb_playback_fragment, container, false);
        mControls = new ControlsView(getContext());
        ((ViewGroup) root.findViewById(R.id.playback_controls_dock)).addView(mControls,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundType(mBackgroundType);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!mRowsShown) {
            mRowsShown = true;
            showRows();
        }
        mControlsVisible = false;
        showControlsOverlay(false);
    }

    @Override
    public void onDestroyView() {
        removeRows();
        mRowsShown = false;
        mControls = null;
        super.onDestroyView();
    }

    public void setBackgroundType(int type) {
        mBackgroundType = type;
        if (mControls != null) {
            // The color fills only the rows' container here, while leanback's fragment shades a
            // background view that spans the whole fragment.
            mControls.setBackgroundColor(type == BG_NONE ? Color.TRANSPARENT : DARK_BACKGROUND);
        }
    }

    public ProgressBarManager getProgressBarManager() {
        return mProgressBarManager;
    }

    public void setFadeCompleteListener(OnFadeCompleteListener listener) {
        mFadeCompleteListener = listener;
    }

    public void setAdapter(ObjectAdapter adapter) {
        mAdapter = adapter;
        showRows();
    }

    public void setOnItemViewClickedListener(OnItemViewClickedListener listener) {
        mExternalItemClickedListener = listener;
    }

    void setOnActionClickedListener(OnActionClickedListener listener) {
        mActionClickedListener = listener;
    }

    void setPlaybackRow(Row row) {
        mRow = row;
        showRows();
    }

    void setPlaybackRowPresenter(PlaybackRowPresenter presenter) {
        mRowPresenter = presenter;
        showRows();
    }

    /** Binds each shown row again, in its own views. */
    void notifyPlaybackRowChanged() {
        for (int i = 0; i < mRowViewHolders.size(); i++) {
            mRowPresenters.get(i).onUnbindViewHolder(mRowViewHolders.get(i));
            mRowPresenters.get(i).onBindViewHolder(mRowViewHolders.get(i), mRowItems.get(i));
        }
    }

    void onBufferingStateChanged(boolean start) {
        if (start) {
            mProgressBarManager.show();
        } else {
            mProgressBarManager.hide();
        }
    }

    /** Builds the rows once the fragment has started: those of the adapter, or the glue's row. */
    private void showRows() {
        removeRows();
        if (!mRowsShown || mControls == null) {
            return;
        }
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.size(); i++) {
                addRow(mAdapter.get(i), mAdapter.getPresenter(mAdapter.get(i)));
            }
        } else if (mRow != null && mRowPresenter != null) {
            addRow(mRow, mRowPresenter);
        }
    }

    private void addRow(Object item, Presenter presenter) {
        RowPresenter.ViewHolder vh = (RowPresenter.ViewHolder) presenter.onCreateViewHolder(mControls);
        vh.setOnItemViewClickedListener(mItemClickedListener);
        presenter.onBindViewHolder(vh, item);
        mControls.addView(vh.view);
        mRowItems.add(item);
        mRowPresenters.add(presenter);
        mRowViewHolders.add(vh);
    }

    private void removeRows() {
        for (int i = 0; i < mRowViewHolders.size(); i++) {
            mRowPresenters.get(i).onUnbindViewHolder(mRowViewHolders.get(i));
        }
        if (mControls != null) {
            mControls.removeAllViews();
        }
        mRowItems.clear();
        mRowPresenters.clear();
        mRowViewHolders.clear();
    }

    boolean onInterceptKey(KeyEvent event) {
        boolean consumed = false;
        for (RowPresenter.ViewHolder vh : mRowViewHolders) {
            if (vh.getOnKeyListener() != null && vh.view.hasFocus()) {
                consumed |= vh.getOnKeyListener().onKey(vh.view, event.getKeyCode(), event);
            }
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (!mControlsVisible) {
                    consumed = true;
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        showControlsOverlay(true);
                    }
                }
                break;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                if (mControlsVisible) {
                    consumed = true;
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        hideControlsOverlay(true);
                    }
                }
                break;
        }
        return consumed;
    }

    public boolean isControlsOverlayVisible() {
        return mControlsVisible;
    }

    /**
     * Shown controls stay until Back, Escape or a hide call, while leanback's fragment, with
     * auto-hide on, also fades them out after a delay.
     */
    public void showControlsOverlay(boolean runAnimation) {
        fade(true, runAnimation);
    }

    public void hideControlsOverlay(boolean runAnimation) {
        fade(false, runAnimation);
    }

    private void fade(final boolean in, boolean runAnimation) {
        if (mControlsVisible == in) {
            return;
        }
        mControlsVisible = in;
        if (mControls == null) {
            return;
        }
        mControls.animate().cancel();
        if (runAnimation && isResumed()) {
            mControls.animate().alpha(in ? 1f : 0f).setDuration(FADE_DURATION_MS).withEndAction(() -> onFadeComplete(in));
        } else {
            mControls.setAlpha(in ? 1f : 0f);
            onFadeComplete(in);
        }
    }

    private void onFadeComplete(boolean in) {
        if (mFadeCompleteListener == null) {
            return;
        }
        if (in) {
            mFadeCompleteListener.onFadeInComplete();
        } else {
            mFadeCompleteListener.onFadeOutComplete();
        }
    }
}

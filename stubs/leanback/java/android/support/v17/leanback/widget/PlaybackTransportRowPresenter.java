/* Stand-in for the support library's leanback API (v28), not the library: only the members this app calls. */
package android.support.v17.leanback.widget;

import android.support.v17.leanback.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows a PlaybackControlsRow from the layout lb_playback_transport_controls_row: the
 * description (title and subtitle of the row's item), the primary actions as buttons in
 * controls_dock, and the position on the seek bar playback_progress with the times in
 * current_time and total_time. The buttons follow every change of the actions adapter; a click
 * goes to the row view holder's item-click listener.
 */
public class PlaybackTransportRowPresenter extends PlaybackRowPresenter {
    private Presenter mDescriptionPresenter;

    public void setDescriptionPresenter(Presenter descriptionPresenter) {
        mDescriptionPresenter = descriptionPresenter;
    }

    private static final class TransportViewHolder extends RowPresenter.ViewHolder {
        final ViewGroup mControlsDock;
        final SeekBar mProgressBar;
        final TextView mCurrentTime;
        final TextView mTotalTime;
        Presenter.ViewHolder mDescriptionViewHolder;
        ObjectAdapter mActions;
        final ArrayList<Presenter.ViewHolder> mButtons = new ArrayList<>();
        final ObjectAdapter.DataObserver mActionsObserver = new ObjectAdapter.DataObserver() {
            @Override
            public void onChanged() {
                bindActions();
            }
        };
        final PlaybackControlsRow.OnPlaybackProgressCallback mProgressCallback = this::showProgress;

        TransportViewHolder(View view) {
            super(view);
            mControlsDock = view.findViewById(R.id.controls_dock);
            mProgressBar = view.findViewById(R.id.playback_progress);
            mCurrentTime = view.findViewById(R.id.current_time);
            mTotalTime = view.findViewById(R.id.total_time);
        }

        /** Rebinds the buttons in place (focus stays where it is), adding or dropping the extra ones. */
        void bindActions() {
            int count = mActions == null ? 0 : mActions.size();
            for (int i = 0; i < count; i++) {
                final Object action = mActions.get(i);
                Presenter presenter = mActions.getPresenter(action);
                if (i == mButtons.size()) {
                    Presenter.ViewHolder created = presenter.onCreateViewHolder(mControlsDock);
                    mButtons.add(created);
                    mControlsDock.addView(created.view);
                }
                final Presenter.ViewHolder button = mButtons.get(i);
                presenter.onBindViewHolder(button, action);
                button.view.setOnClickListener(v -> {
                    if (getOnItemViewClickedListener() != null) {
                        getOnItemViewClickedListener().onItemClicked(button, action, this, getRow());
                    }
                });
            }
            while (mButtons.size() > count) {
                mControlsDock.removeView(mButtons.remove(mButtons.size() - 1).view);
            }
        }

        void showProgress(PlaybackControlsRow row) {
            long duration = row.getDuration();
            mProgressBar.setProgress(fraction(row.getCurrentPosition(), duration));
            mProgressBar.setSecondaryProgress(fraction(row.getBufferedPosition(), duration));
            if (mCurrentTime != null) {
                mCurrentTime.setText(formatTime(row.getCurrentPosition()));
            }
            if (mTotalTime != null) {
                mTotalTime.setText(formatTime(duration));
            }
        }

        private int fraction(long part, long whole) {
            return whole <= 0 ? 0 : (int) (mProgressBar.getMax() * ((double) Math.max(0, Math.min(part, whole)) / whole));
        }
    }

    static String formatTime(long ms) {
        long seconds = Math.max(ms, 0) / 1000;
        long hours = seconds / 3600;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lb_playback_transport_controls_row, parent, false);
        TransportViewHolder vh = new TransportViewHolder(view);
        ViewGroup descriptionDock = view.findViewById(R.id.description_dock);
        if (mDescriptionPresenter != null && descriptionDock != null) {
            vh.mDescriptionViewHolder = mDescriptionPresenter.onCreateViewHolder(descriptionDock);
            descriptionDock.addView(vh.mDescriptionViewHolder.view);
        }
        return vh;
    }

    @Override
    protected void onBindRowViewHolder(RowPresenter.ViewHolder rowViewHolder, Object item) {
        super.onBindRowViewHolder(rowViewHolder, item);
        TransportViewHolder vh = (TransportViewHolder) rowViewHolder;
        PlaybackControlsRow row = (PlaybackControlsRow) item;
        if (vh.mDescriptionViewHolder != null) {
            mDescriptionPresenter.onBindViewHolder(vh.mDescriptionViewHolder, row.getItem());
        }
        // Only the primary actions are shown; leanback's transport row also shows a secondary
        // actions adapter.
        vh.mActions = row.getPrimaryActionsAdapter();
        if (vh.mActions != null) {
            vh.mActions.registerObserver(vh.mActionsObserver);
        }
        vh.bindActions();
        row.setOnPlaybackProgressChangedListener(vh.mProgressCallback);
        vh.showProgress(row);
    }

    @Override
    protected void onUnbindRowViewHolder(RowPresenter.ViewHolder rowViewHolder) {
        TransportViewHolder vh = (TransportViewHolder) rowViewHolder;
        ((PlaybackControlsRow) vh.getRow()).setOnPlaybackProgressChangedListener(null);
        if (vh.mActions != null) {
            vh.mActions.unregisterObserver(vh.mActionsObserver);
            vh.mActions = null;
        }
        if (vh.mDescriptionViewHolder != null) {
            mDescriptionPresenter.onUnbindViewHolder(vh.mDescriptionViewHolder);
        }
        super.onUnbindRowViewHolder(vh);
    }
}

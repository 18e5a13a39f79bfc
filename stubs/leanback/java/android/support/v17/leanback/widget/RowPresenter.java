/* Stand-in for the support library's leanback API (v28), not the library: only the members this app calls. */
package android.support.v17.leanback.widget;

import android.view.View;
import android.view.ViewGroup;

/** A presenter of a whole row; its view holder carries the row's key and item-click listeners. */
public abstract class RowPresenter extends Presenter {

    public static class ViewHolder extends Presenter.ViewHolder {
        private Row mRow;
        private View.OnKeyListener mOnKeyListener;
        private OnItemViewClickedListener mOnItemViewClickedListener;

        public ViewHolder(View view) {
            super(view);
        }

        public final Row getRow() {
            return mRow;
        }

        /** Hears the keys that reach the row while a view of it has focus. */
        public void setOnKeyListener(View.OnKeyListener keyListener) {
            mOnKeyListener = keyListener;
        }

        public View.OnKeyListener getOnKeyListener() {
            return mOnKeyListener;
        }

        public final void setOnItemViewClickedListener(OnItemViewClickedListener listener) {
            mOnItemViewClickedListener = listener;
        }

        public final OnItemViewClickedListener getOnItemViewClickedListener() {
            return mOnItemViewClickedListener;
        }
    }

    protected abstract ViewHolder createRowViewHolder(ViewGroup parent);

    @Override
    public final Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return createRowViewHolder(parent);
    }

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        onBindRowViewHolder((ViewHolder) viewHolder, item);
    }

    @Override
    public final void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        onUnbindRowViewHolder((ViewHolder) viewHolder);
    }

    protected void onBindRowViewHolder(ViewHolder vh, Object item) {
        vh.mRow = (Row) item;
    }

    protected void onUnbindRowViewHolder(ViewHolder vh) {
        vh.mRow = null;
    }
}

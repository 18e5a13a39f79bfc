/* Stand-in for the support library's leanback API (v28), not the library: only the members this app calls. */
package android.support.v17.leanback.widget;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

/** Shows a ListRow's items side by side, each through the presenter its adapter picks. */
public class ListRowPresenter extends RowPresenter {

    private static final class ListRowViewHolder extends RowPresenter.ViewHolder {
        final ArrayList<Presenter> mItemPresenters = new ArrayList<>();
        final ArrayList<Presenter.ViewHolder> mItemViewHolders = new ArrayList<>();

        ListRowViewHolder(LinearLayout view) {
            super(view);
        }
    }

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        LinearLayout items = new LinearLayout(parent.getContext());
        items.setOrientation(LinearLayout.HORIZONTAL);
        return new ListRowViewHolder(items);
    }

    @Override
    protected void onBindRowViewHolder(final RowPresenter.ViewHolder vh, Object item) {
        super.onBindRowViewHolder(vh, item);
        final ListRow row = (ListRow) item;
        ListRowViewHolder holder = (ListRowViewHolder) vh;
        ObjectAdapter adapter = row.getAdapter();
        // Creates and binds a view for every item at once in a plain LinearLayout; leanback's
        // ListRowPresenter uses a HorizontalGridView that creates and recycles item views as they
        // scroll into sight.
        for (int i = 0; i < adapter.size(); i++) {
            final Object rowItem = adapter.get(i);
            Presenter presenter = adapter.getPresenter(rowItem);
            final Presenter.ViewHolder itemViewHolder = presenter.onCreateViewHolder((ViewGroup) vh.view);
            presenter.onBindViewHolder(itemViewHolder, rowItem);
            itemViewHolder.view.setOnClickListener(v -> {
                if (vh.getOnItemViewClickedListener() != null) {
                    vh.getOnItemViewClickedListener().onItemClicked(itemViewHolder, rowItem, vh, row);
                }
            });
            ((ViewGroup) vh.view).addView(itemViewHolder.view);
            holder.mItemPresenters.add(presenter);
            holder.mItemViewHolders.add(itemViewHolder);
        }
    }

    @Override
    protected void onUnbindRowViewHolder(RowPresenter.ViewHolder vh) {
        ListRowViewHolder holder = (ListRowViewHolder) vh;
        for (int i = 0; i < holder.mItemViewHolders.size(); i++) {
            holder.mItemPresenters.get(i).onUnbindViewHolder(holder.mItemViewHolders.get(i));
        }
        holder.mItemPresenters.clear();
        holder.mItemViewHolders.clear();
        ((ViewGroup) vh.view).removeAllViews();
        super.onUnbindRowViewHolder(vh);
    }
}

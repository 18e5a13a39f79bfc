/* Stand-in for the support library's leanback API (v28), not the library: only the members this app calls. */
package android.support.v17.leanback.widget;

/** Told of a click on an item of a row (an action of a controls row, an item of a list row). */
public interface OnItemViewClickedListener {
    void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                       RowPresenter.ViewHolder rowViewHolder, Row row);
}

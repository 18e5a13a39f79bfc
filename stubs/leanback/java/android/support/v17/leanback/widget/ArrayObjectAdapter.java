/* Stand-in for the support library's leanback API (v28), not the library: only the members this app calls. */
package android.support.v17.leanback.widget;

import java.util.ArrayList;

/** An ObjectAdapter over a list. */
public class ArrayObjectAdapter extends ObjectAdapter {
    private final ArrayList<Object> mItems = new ArrayList<>();

    public ArrayObjectAdapter(PresenterSelector presenterSelector) {
        super(presenterSelector);
    }

    @Override
    public int size() {
        return mItems.size();
    }

    @Override
    public Object get(int position) {
        return mItems.get(position);
    }

    public int indexOf(Object item) {
        return mItems.indexOf(item);
    }

    public void add(Object item) {
        add(mItems.size(), item);
    }

    public void add(int index, Object item) {
        mItems.add(index, item);
        notifyChanged();
    }

    public boolean remove(Object item) {
        boolean removed = mItems.remove(item);
        if (removed) {
            notifyChanged();
        }
        return removed;
    }

    /**
     * Ignores both arguments and calls notifyChanged; leanback reports only the given item range
     * as changed.
     */
    public void notifyArrayItemRangeChanged(int positionStart, int itemCount) {
        notifyChanged();
    }
}

/* Stand-in for the support library's leanback API (v28), not the library: only the members this app calls. */
package android.support.v17.leanback.widget;

import java.util.ArrayList;

/** Items with the presenters that show them; observers hear of every change. */
public abstract class ObjectAdapter {

    public static abstract class DataObserver {
        public void onChanged() {
        }
    }

    private final PresenterSelector mPresenterSelector;
    private final ArrayList<DataObserver> mObservers = new ArrayList<>();

    public ObjectAdapter(PresenterSelector presenterSelector) {
        mPresenterSelector = presenterSelector;
    }

    public abstract int size();

    public abstract Object get(int position);

    public final Presenter getPresenter(Object item) {
        return mPresenterSelector == null ? null : mPresenterSelector.getPresenter(item);
    }

    /**
     * Registering an observer twice adds it twice here, and removing an unknown one is ignored;
     * leanback's observable throws IllegalStateException in both cases.
     */
    public final void registerObserver(DataObserver observer) {
        mObservers.add(observer);
    }

    public final void unregisterObserver(DataObserver observer) {
        mObservers.remove(observer);
    }

    protected final void notifyChanged() {
        for (DataObserver observer : new ArrayList<>(mObservers)) {
            observer.onChanged();
        }
    }
}

/* Stand-in for the support library's leanback API (v28), not the library: only the members this app calls. */
package android.support.v17.leanback.widget;

/** Picks the presenter for an item. */
public abstract class PresenterSelector {
    public abstract Presenter getPresenter(Object item);
}

/* Stand-in for the support library's leanback API (v28), not the library: only the members this app calls. */
package android.support.v17.leanback.widget;

public interface OnActionClickedListener {
    void onActionClicked(Action action);
}

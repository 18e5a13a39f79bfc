/* Stand-in for the support library's leanback API (v28), not the library: only the members this app calls. */
package android.support.v17.leanback.app;

import android.view.View;

/** Shows and hides the fragment's buffering spinner. */
public final class ProgressBarManager {
    private View mProgressBarView;

    public void setProgressBarView(View progressBarView) {
        mProgressBarView = progressBarView;
    }

    /**
     * Shows the view at once in this stub; leanback's ProgressBarManager shows it only after an
     * initial delay.
     */
    public void show() {
        if (mProgressBarView != null) {
            mProgressBarView.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (mProgressBarView != null) {
            mProgressBarView.setVisibility(View.INVISIBLE);
        }
    }
}

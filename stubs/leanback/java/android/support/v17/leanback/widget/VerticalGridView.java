/* Stand-in for the support library's leanback API (v28), not the library: only the members this app calls. */
package android.support.v17.leanback.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/** A vertical list (or grid) of items. */
public class VerticalGridView extends RecyclerView {

    public VerticalGridView(Context context) {
        this(context, null);
    }

    public VerticalGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setNumColumns(1);
    }

    public void setNumColumns(int numColumns) {
        // Installs a fresh RecyclerView GridLayoutManager; leanback resets the columns on its own
        // layout manager.
        setLayoutManager(new GridLayoutManager(getContext(), numColumns));
    }
}

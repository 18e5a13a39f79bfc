/*
 * Keeps a hierarchy listener on every ViewGroup under a watched group and reports each view added
 * or removed anywhere below it. On add, the hook fires for the view, then its existing children
 * are reported in turn; on removal, descendants are reported first and their listeners cleared,
 * then the view itself. Children of an AdapterView are not scanned.
 */
package com.garlavo.media.core.assist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * After that the system calls the listener, this manager will auto scan all views in the hierarchy.
 */
public abstract class HierarchyScanner implements ViewGroup.OnHierarchyChangeListener {

    @Override
    public final void onChildViewAdded(View parent, View child) {
        onDescendantViewAdded(child);

        scan(child, this);
    }

    @Override
    public final void onChildViewRemoved(View parent, View child) {
        scan(child, null);

        onDescendantViewRemoved(child);
    }

    public abstract void onDescendantViewAdded(View view);

    public abstract void onDescendantViewRemoved(View view);

    private void scan(View view, ViewGroup.OnHierarchyChangeListener listener) {
        if (view instanceof ViewGroup) {
            ViewGroup target = (ViewGroup) view;
            target.setOnHierarchyChangeListener(listener);

            // Scan subviews, except {@link AdapterView}.
            if (!(target instanceof AdapterView)) {
                int count = target.getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = target.getChildAt(i);

                    // The listener argument doubles as the direction: set means adding, null means
                    // removal.
                    if (listener != null) {
                        onChildViewAdded(target, child);
                    } else {
                        onChildViewRemoved(target, child);
                    }
                }
            }
        }
    }

}

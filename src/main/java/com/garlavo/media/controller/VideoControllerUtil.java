/*
 * Static helpers that apply visibility, checked, enabled, drawable level and text to controller
 * views. Each setter first hands the value to a view that implements the matching
 * BaseVideoController decider interface, and otherwise sets the plain Android property. A null
 * view is ignored by every setter, and findViews returns null for it.
 */
package com.garlavo.media.controller;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class VideoControllerUtil {

    /**
     * Returns null rather than an empty list when nothing matches, because the list is only
     * created on the first hit.
     */
    public static List<View> findViews(View view, int id) {
        return view != null ? findViews(view, id, null) : null;
    }

    /**
     * Depth-first with the parent before its children: the view itself is tested, then each child
     * subtree in index order, with the same list threaded through the recursion.
     */
    private static List<View> findViews(View view, int id, List<View> views) {
        if (view.getId() == id) {
            if (views == null) {
                views = new ArrayList<>();
            }
            views.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int c = vg.getChildCount();
            for (int i = 0; i < c; i++) {
                views = findViews(vg.getChildAt(i), id, views);
            }
        }
        return views;
    }

    public static void setVisible(
            View view,
            boolean visible) {
        // A VisibleDecider only records the request and decides its own visibility. Other views
        // become VISIBLE or GONE, never INVISIBLE, so a hidden view gives up its layout space.
        if (view instanceof BaseVideoController.VisibleDecider) {
            ((BaseVideoController.VisibleDecider) view).setRequestedVisible(visible);
        } else {
            setVisibility(view, visible ? View.VISIBLE : View.GONE);
        }
    }

    public static void setVisibility(
            View view,
            int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static void setChecked(
            View view,
            boolean checked) {
        if (view != null) {
            // The fallback chain is a decider request, then Checkable, then drawable level 1 for
            // checked and 0 for unchecked.
            if (view instanceof BaseVideoController.CheckedDecider) {
                ((BaseVideoController.CheckedDecider) view).setRequestedChecked(checked);
            } else if (view instanceof Checkable) {
                ((Checkable) view).setChecked(checked);
            } else {
                setDrawableLevel(view, checked);
            }
        }
    }

    public static void setEnabled(
            View view,
            boolean enabled) {
        if (view != null) {
            if (view instanceof BaseVideoController.EnabledDecider) {
                ((BaseVideoController.EnabledDecider) view).setRequestedEnabled(enabled);
            } else {
                view.setEnabled(enabled);
            }
        }
    }

    public static void setDrawableLevel(
            View view,
            boolean flag) {
        setDrawableLevel(view, flag ? 1 : 0);
    }

    public static void setDrawableLevel(
            View view,
            int level) {
        if (view != null) {
            Drawable d;
            // An ImageView's own drawable carries the level, and any other view uses its
            // background; nothing happens when that drawable is null.
            if (view instanceof ImageView) {
                d = ((ImageView) view).getDrawable();
            } else {
                d = view.getBackground();
            }
            if (d != null) {
                d.setLevel(level);
            }
        }
    }

    public static void setText(
            View view,
            CharSequence text) {
        if (view != null) {
            // Views that are neither a TextDecider nor a TextView are left unchanged.
            if (view instanceof BaseVideoController.TextDecider) {
                ((BaseVideoController.TextDecider) view).setRequestedText(text);
            } else if (view instanceof TextView) {
                ((TextView) view).setText(text);
            }
        }
    }
}

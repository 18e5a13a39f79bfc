/* Stand-in for the support library's leanback API (v28), not the library: only the members this app calls. */
package android.support.v17.leanback.widget;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/** An action shown as a button in a controls row, with the key codes that trigger it. */
public class Action {
    private final long mId;
    private Drawable mIcon;
    private CharSequence mLabel1;
    private final ArrayList<Integer> mKeyCodes = new ArrayList<>();

    public Action(long id) {
        mId = id;
    }

    public final long getId() {
        return mId;
    }

    public final Drawable getIcon() {
        return mIcon;
    }

    public final void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public final CharSequence getLabel1() {
        return mLabel1;
    }

    public final void setLabel1(CharSequence label) {
        mLabel1 = label;
    }

    public final void addKeyCode(int keyCode) {
        mKeyCodes.add(keyCode);
    }

    public final boolean respondsToKeyCode(int keyCode) {
        return mKeyCodes.contains(keyCode);
    }
}

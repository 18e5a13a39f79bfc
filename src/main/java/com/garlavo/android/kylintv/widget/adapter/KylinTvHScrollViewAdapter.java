/*
 * Abstract contract the scroll view binds to: it builds item views by position and is told when an
 * item is selected or unselected.
 */
package com.garlavo.android.kylintv.widget.adapter;

import android.view.View;
import android.view.ViewGroup;

public abstract class KylinTvHScrollViewAdapter {

	public abstract View getView(int position, View convertView, ViewGroup parent);

	public abstract int getCount();

	public abstract void onSelectView(View view, int currentSelIndex);

	public abstract void unSelectView(View view, int defaultSelIndex);
}

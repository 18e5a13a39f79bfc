/*
 * A plain View subclass that adds no behavior beyond the inflation constructor.
 */
package com.garlavo.android.kylintv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class KylinTvNavBar extends View {

	public KylinTvNavBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

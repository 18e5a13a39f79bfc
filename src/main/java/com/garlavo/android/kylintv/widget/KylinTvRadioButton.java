/*
 * A radio button for D-pad use that glows with a white shadow while checked and takes focus when
 * checked. It also blocks up presses, and right presses past the last button of its group.
 */
package com.garlavo.android.kylintv.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RadioButton;

public class KylinTvRadioButton extends RadioButton implements
		View.OnKeyListener {
	private static final float SHADOW_RADIUS = 5f;
	private static final float SHADOW_DX = 0f;
	private static final float SHADOW_DY = 0f;
	private static final int SHADOW_COLOR = 0xffffffff;

	public KylinTvRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnKeyListener(this);
	}

	@Override
	public void setChecked(boolean checked) {
		// The shadow changes only on a real state change, tested before super updates it; focus is
		// requested on every check, even a repeated one.
		if (isChecked() != checked) {
			if (checked) {
				setShadowLayer(SHADOW_RADIUS, SHADOW_DX, SHADOW_DY, SHADOW_COLOR);
			} else {
				setShadowLayer(0f, SHADOW_DX, SHADOW_DY, Color.TRANSPARENT);
			}
		}
		if (checked) {
			this.requestFocus();
		}
		super.setChecked(checked);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// On any button but the parent's final child the right key falls through to normal
				// focus movement.
				ViewParent parent = getParent();
				if (parent instanceof ViewGroup) {
					ViewGroup viewGroup = (ViewGroup) parent;
					// the last button swallows the right key
					if (this == viewGroup.getChildAt(viewGroup.getChildCount() - 1)){
						return true;
					}
				}
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				// Up is consumed on every key-down, so focus never leaves upward from these
				// buttons; key-up events pass through.
				return true;
			}
		}
		return false;
	}

}

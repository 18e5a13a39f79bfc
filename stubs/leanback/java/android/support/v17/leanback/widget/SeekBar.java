/* Stand-in for the support library's leanback API (v28), not the library: only the members this app calls. */
package android.support.v17.leanback.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

/**
 * The progress bar of a transport controls row: played part, buffered part, and a track. It
 * takes focus and keeps left/right keys (seeking by keys is the glue's work); it is yellow while
 * focused, blue otherwise.
 */
public final class SeekBar extends View {
    private final Paint mPaint = new Paint();
    private final Rect mRect = new Rect();
    private int mProgress;
    private int mSecondaryProgress;
    private int mMax = 1000;

    public SeekBar(Context context) {
        this(context, null);
    }

    public SeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    public void setSecondaryProgress(int progress) {
        mSecondaryProgress = progress;
        invalidate();
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public int getMax() {
        return mMax;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawPart(canvas, mMax, Color.DKGRAY);
        drawPart(canvas, mSecondaryProgress, Color.LTGRAY);
        // Flat bars in fixed colours here; leanback's SeekBar takes its colours from
        // setProgressColor and setSecondaryProgressColor and draws a round knob.
        drawPart(canvas, mProgress, isFocused() ? Color.YELLOW : Color.BLUE);
    }

    private void drawPart(Canvas canvas, int value, int color) {
        mPaint.setColor(color);
        mRect.set(0, 0, (int) ((long) getWidth() * Math.min(value, mMax) / Math.max(mMax, 1)), getHeight());
        canvas.drawRect(mRect, mPaint);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        invalidate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return isSeekKey(keyCode) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return isSeekKey(keyCode) || super.onKeyUp(keyCode, event);
    }

    private static boolean isSeekKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }
}

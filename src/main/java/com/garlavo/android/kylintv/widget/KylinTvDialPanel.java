/*
 * A TextView that collects digits from remote number keys and reports the number to a
 * DialListener, either on confirm or after 1.5 seconds with no new digit. The host must pass key
 * events to interceptKeyEvent. A delayed MSG_DIAL on the view's own Handler carries the timeout,
 * and each accepted digit cancels it and posts it again. While the panel is visible, back and
 * escape hide it, enter and center dial at once, and delete drops the last digit.
 */
package com.garlavo.android.kylintv.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class KylinTvDialPanel extends TextView {

    /**
     * Inactivity timeout in milliseconds before the typed number is dialed.
     */
    private static final long DELAY_DIAL = 1500;

    private final EventHandler eventHandler = new EventHandler();
    private static final int MSG_DIAL = 1;

    /**
     * A negative value means there is no limit on the number of digits.
     */
    private int mMax = -1;

    public interface DialListener {
        void onDial(int number);
    }

    private DialListener mDialListener;

    public KylinTvDialPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean interceptKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        // The control keys are handled only while the panel is shown.
        if (isValid()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    // Both the down and up events are consumed, but the action runs only on the up
                    // event.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        hide();
                    }
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        dial();
                    }
                    return true;
                case KeyEvent.KEYCODE_DEL:
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        final CharSequence text = getText();
                        final int len = text.length();
                        // "123" becomes "12"; deleting from "1" hides the panel instead of leaving
                        // it empty.
                        if (len > 1) {
                            setText(text.subSequence(0, len - 1));
                        } else {
                            hide();
                        }
                    }
                    return true;
            }
        }
        // Digits are handled even while the panel is hidden, which is how the panel first appears.
        final int number = numberOfKey(event.getKeyCode());
        if (number >= 0) {
            // A repeat count of 0 means holding a key adds only one digit.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                eventHandler.removeMessages(MSG_DIAL);
                boolean dial = false;
                int len = getText().length();
                // With mMax 3 and text "123", the digit is dropped but the timer still restarts
                // because the text is not empty. With mMax 0 and empty text, nothing is shown.
                if (mMax < 0 || len < mMax) {
                    append(String.valueOf(number));
                    dial = true;
                } else if (len > 0) {
                    dial = true;
                }
                if (dial) {
                    setVisibility(View.VISIBLE);
                    eventHandler.sendEmptyMessageDelayed(MSG_DIAL, DELAY_DIAL);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public void setMax(int max) {
        mMax = max;
    }

    public void setDialListener(DialListener listener) {
        mDialListener = listener;
    }

    private void dial() {
        final int number;
        try {
            // Empty text, or digits beyond the int range, fail to parse; dial then returns and
            // leaves the panel as it is.
            number = Integer.parseInt(getText().toString());
        } catch (NumberFormatException e) {
            return;
        }
        hide();
        if (mDialListener != null) {
            mDialListener.onDial(number);
        }
    }

    private void hide() {
        eventHandler.removeMessages(MSG_DIAL);
        setVisibility(View.GONE);
        setText(null);
    }

    private boolean isValid() {
        return getVisibility() == View.VISIBLE;
    }

    private int numberOfKey(int keyCode) {
        final int number;
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                number = 0;
                break;
            case KeyEvent.KEYCODE_1:
                number = 1;
                break;
            case KeyEvent.KEYCODE_2:
                number = 2;
                break;
            case KeyEvent.KEYCODE_3:
                number = 3;
                break;
            case KeyEvent.KEYCODE_4:
                number = 4;
                break;
            case KeyEvent.KEYCODE_5:
                number = 5;
                break;
            case KeyEvent.KEYCODE_6:
                number = 6;
                break;
            case KeyEvent.KEYCODE_7:
                number = 7;
                break;
            case KeyEvent.KEYCODE_8:
                number = 8;
                break;
            case KeyEvent.KEYCODE_9:
                number = 9;
                break;
            default:
                number = -1;
        }
        return number;
    }

    /**
     * Created with the view, so it is bound to the looper of the thread that constructs the view.
     */
    private class EventHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DIAL:
                    dial();
                    break;
            }
        }
    }
}

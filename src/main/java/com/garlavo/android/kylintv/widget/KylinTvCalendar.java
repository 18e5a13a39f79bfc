/*
 * A horizontal strip of three inflated day cells that shows the latest dates from a set of
 * timestamps and lets one cell be checked at a time. setData sorts the timestamps and fills the
 * cells from the rightmost one backwards, hiding cells that get no date. A click or check() goes
 * through innerCheck, which unchecks the previous cell, stores the new index, passes the cell's
 * time in milliseconds to the OnCheckedListener and then marks the new cell selected. The checked
 * index and both listeners live in the outer view and are read by every CellHolder.
 */
package com.garlavo.android.kylintv.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlavo.android.kylintv.activity.components.TVMainActivity;
import com.garlavo.android.kylintv.util.FocusManager;
import com.garlavo.android.tablet.kylintv.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.TimeZone;

public class KylinTvCalendar extends LinearLayout {

    private static final int COLOR_CHECKED = 0xFFFFFFFF;
    private static final int COLOR_NORMAL = 0xFF3089CB;

    /**
     * Indexed by Calendar.MONTH, which counts from 0, so January reads entry 0 and December entry
     * 11.
     */
    private static final int[] MONTH_RESOURCES = new int[]{R.string.MONTH_ABBR_01,
            R.string.MONTH_ABBR_02, R.string.MONTH_ABBR_03, R.string.MONTH_ABBR_04,
            R.string.MONTH_ABBR_05, R.string.MONTH_ABBR_06, R.string.MONTH_ABBR_07,
            R.string.MONTH_ABBR_08, R.string.MONTH_ABBR_09, R.string.MONTH_ABBR_10,
            R.string.MONTH_ABBR_11, R.string.MONTH_ABBR_12};

    private final Resources resources = getResources();
    private final FocusManager focusManager = new FocusManager();

    private final ArrayList<CellHolder> cells = new ArrayList<CellHolder>();
    /**
     * Number of timestamps from the last setData; it can exceed the three cells.
     */
    private int mSize = 0;
    /**
     * -1 means no cell is checked; only innerCheck changes it.
     */
    private int mCheckedCellIndex = -1;

    private OnCalFocusChangeListener mOnCalFocusChangeListener;
    private OnCheckedListener mOnCheckedListener;

    /**
     * Binds one inflated cell to its day and month TextViews and the Calendar it shows; index
     * equals the cell's position in both the children and the cells list.
     */
    private class CellHolder implements OnClickListener, OnFocusChangeListener {
        public final int index;
        public final View cellView;
        public final TextView dayView;
        public final TextView monthView;

        private Calendar mCalendar;

        public CellHolder(View cellView, int index) {
            this.index = index;
            this.cellView = cellView;
            this.dayView = (TextView) cellView.findViewById(R.id.day);
            this.monthView = (TextView) cellView.findViewById(R.id.month);
            cellView.setOnClickListener(this);
            cellView.setOnFocusChangeListener(this);
            // This overridable hook runs while the outer constructor is still executing, before
            // any subclass fields are assigned.
            setNextFocusIds(cellView);
            // Cells start hidden (GONE) until setData gives them a date.
            reset(null);

            cellView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-down of D-pad up is consumed, so focus does not move on its
                    // own; other keys return false and get default handling.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (event.getKeyCode()) {
                            case KeyEvent.KEYCODE_DPAD_UP:
                                if (TVMainActivity.instance != null) {
                                    TVMainActivity.instance.showFocusedNabBar();
                                }
                                return true;
                        }
                    }
                    return false;
                }
            });
        }

        public void reset(Calendar calendar) {
            mCalendar = calendar;
            if (calendar != null) {
                cellView.setVisibility(View.VISIBLE);
                dayView.setText(getDay(calendar));
                monthView.setText(getMonth(calendar));
            } else {
                cellView.setVisibility(View.GONE);
                dayView.setText(null);
                monthView.setText(null);
            }
        }

        private String getDay(Calendar calendar) {
            final int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Pads to two digits: day 7 gives "07", day 12 gives "12".
            return day < 10 ? "0" + day : String.valueOf(day);
        }

        private String getMonth(Calendar calendar) {
            String result = null;
            // Any failure yields null, which leaves the month text empty.
            try {
                result = getContext().getApplicationContext().getResources()
                        .getString(MONTH_RESOURCES[calendar.get(Calendar.MONTH)]);
            } catch (Exception ignored) {
            }
            return result;
        }

        /**
         * Selection drives the cell's selected-state look; only checking, not unchecking, records
         * the cell as the last focused calendar view.
         */
        public void setChecked(boolean checked) {
            cellView.setSelected(checked);
            if (checked) {
                focusManager.onFocused(cellView, R.id._last_focused_calendar);
            }
        }

        @Override
        public void onClick(View v) {
            // Clicking the already checked cell does nothing, so the listener is not notified
            // twice.
            if (mCheckedCellIndex != index) {
                innerCheck(index);
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                focusManager.onFocused(v, R.id._last_focused_calendar);
            }
            if(mOnCalFocusChangeListener != null)
            {
                mOnCalFocusChangeListener.onFocusChange(v,hasFocus);
            }

        }
    }
    public void setOnCalFocusChangeListener(OnCalFocusChangeListener listener){
        mOnCalFocusChangeListener = listener;

    }
    public KylinTvCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = LayoutInflater.from(context);
        appendCell(inflater);
        appendCell(inflater);
        appendCell(inflater);
    }

    /**
     * Example with three cells and sorted times t1<t2<t3<t4: cells 2, 1 and 0 get t4, t3 and t2,
     * and t1 is dropped. With only t1, cell 2 shows it and cells 1 and 0 are hidden. The checked
     * index is kept, so a checked cell may now show another date without a notification.
     */
    public void setData(Collection<Long> data, TimeZone timeZone) {
        final ArrayList<Long> sortData = new ArrayList<Long>(data);
        Collections.sort(sortData);
        int currIndex = sortData.size() - 1;
        mSize = sortData.size();
        for (int i = cells.size() - 1; i >= 0; i--) {
            final Calendar calendar;
            if (currIndex >= 0) {
                calendar = Calendar.getInstance();
                calendar.setTimeZone(timeZone);
                calendar.setTimeInMillis(sortData.get(currIndex));
            } else {
                calendar = null;
            }
            cells.get(i).reset(calendar);
            currIndex--;
        }
    }

    /**
     * With callback true, the listener is told right away about the currently checked cell, if
     * there is one and it holds a date.
     */
    public void setOnCheckedListener(OnCheckedListener listener, boolean callback) {
        mOnCheckedListener = listener;
        if (callback) {
            notifyOnCheckedListener();
        }
    }

    /**
     * true checks cell 0, false checks the last cell (index 2). If that cell holds no date, it is
     * still selected but the listener is not called.
     */
    public void check(boolean first) {
        innerCheck(first ? 0 : cells.size() - 1);
    }

    public int getSize()
    {
        return mSize;
    }
    /**
     * Up and down focus moves go to the views registered under the last-focused channel and
     * program ids.
     */
    protected void setNextFocusIds(View cell) {
        cell.setNextFocusUpId(R.id._last_focused_channel);
        cell.setNextFocusDownId(R.id._last_focused_program);
    }

    protected int getCellLayout() {
        return R.layout.comp_calendar_cell;
    }

    private void appendCell(LayoutInflater inflater) {
        final View cell = inflater.inflate(getCellLayout(), this, false);
        // getChildCount is read before addView, so the three cells get indices 0, 1 and 2.
        cells.add(new CellHolder(cell, getChildCount()));
        addView(cell);
    }

    /**
     * The old cell is unchecked first and the index is stored before notifying. This way the
     * listener and the returned holder both refer to the new cell.
     */
    private void innerCheck(int index) {
        if (mCheckedCellIndex >= 0) {
            cells.get(mCheckedCellIndex).setChecked(false);
        }
        mCheckedCellIndex = index;
        final CellHolder checked = notifyOnCheckedListener();
        if (checked != null) {
            checked.setChecked(true);
        }
    }

    /**
     * Returns the holder at the checked index, or null when none is checked. The listener fires
     * only when one is set and the cell holds a date.
     */
    public CellHolder notifyOnCheckedListener() {
        final CellHolder checked;
        if (mCheckedCellIndex < 0) {
            checked = null;
        } else {
            checked = cells.get(mCheckedCellIndex);
            if (mOnCheckedListener != null && checked.mCalendar != null) {
                mOnCheckedListener.onChecked(checked.mCalendar.getTimeInMillis());
            }
        }
        return checked;
    }

    public interface OnCheckedListener {
        void onChecked(long millis);
    }

    public interface OnCalFocusChangeListener{
        void onFocusChange(View view, boolean hasFocus);
    }
}

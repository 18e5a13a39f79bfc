/*
 * The same calendar strip with the EPG cell layout; its empty override leaves the cells without
 * the base class's explicit up and down focus ids.
 */
package com.garlavo.android.kylintv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.garlavo.android.tablet.kylintv.R;

public class KylinTvEpgCalendar extends KylinTvCalendar {

    public KylinTvEpgCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setNextFocusIds(View cell) {
    }

    @Override
    protected int getCellLayout() {
        return R.layout.comp_epg_calendar_cell;
    }
}

/*
 * Shows the activity_test layout and does nothing else.
 */
package com.garlavo.android.kylintv.activity.components;

import com.garlavo.android.framework.activity.BaseActivity;
import com.garlavo.android.tablet.kylintv.R;

public class TestActivity extends BaseActivity {

    @Override
    protected void onCreate() {
        setContentView(R.layout.activity_test);
    }
}

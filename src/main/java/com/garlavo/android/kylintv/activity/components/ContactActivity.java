/*
 * Shows the contact page: when the framework calls onCreate, the activity inflates its layout and
 * then looks up the contact image view from that layout.
 */
package com.garlavo.android.kylintv.activity.components;

import android.widget.ImageView;

import com.garlavo.android.framework.activity.BaseActivity;
import com.garlavo.android.tablet.kylintv.R;

public class ContactActivity extends BaseActivity{
    private ImageView contactCode;

    @Override
    protected void onCreate() {
        setContentView(R.layout.page_contact);
        initComponents();
    }

    private void initComponents() {
        contactCode = (ImageView)findViewById(R.id.contact_code);
    }
}

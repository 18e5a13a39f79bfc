package com.garlavo.android.kylintv.fragment;

import android.support.v4.app.Fragment;

/**
 * A fragment of the inner player page; it shows nothing of its own.
 */
public class TestFragment extends Fragment {
}

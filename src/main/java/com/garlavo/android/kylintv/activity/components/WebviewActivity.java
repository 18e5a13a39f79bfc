/*
 * Opens the URL given in the "webview_url" intent extra in a full-page WebView.
 */
package com.garlavo.android.kylintv.activity.components;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garlavo.android.tablet.kylintv.R;

/**
 * Shows the web page of its "webview_url" extra.
 */
public class WebviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_webview);
        WebView webView = (WebView) findViewById(R.id.webview);
        // With a plain WebViewClient set, links the page follows load inside this WebView rather
        // than in a separate browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("webview_url"));
    }
}

/*
 * Shows the page whose address arrives in the intent's url extra, in a WebView with JavaScript and
 * DOM storage enabled.
 */
package com.dordavia.skylabpro;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HomeWorkActivity extends Activity {

    WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homework_activity_layout);
        String url = getIntent().getStringExtra("url");
        ALog.i("homework url=" + url);
        mWebView = findViewById(R.id.homework_web);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to
        // another app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the WebView's resources when the activity ends.
        mWebView.destroy();
    }
}

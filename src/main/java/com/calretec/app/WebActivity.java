/*
 * Shows one page in a full-screen WebView with JavaScript on. It takes the address, the request
 * method and the form body from the starting intent's extras, whose key names come from string
 * resources.
 */
package com.calretec.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        Intent intent = getIntent();
        String url = intent.getStringExtra(getString(R.string.initial_url));
        // A missing post flag counts as true, so the page is posted unless the caller asks for a
        // plain load.
        if (intent.getBooleanExtra(getString(R.string.post_flag), true)) {
            webView.postUrl(url, intent.getByteArrayExtra(getString(R.string.initial_body)));
        } else {
            webView.loadUrl(url);
        }
    }
}

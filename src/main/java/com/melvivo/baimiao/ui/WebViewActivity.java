/*
 * Opens the URL from the launching intent in a ProgressWebView with JavaScript on and a plain
 * WebViewClient. Links followed inside the page keep loading in this view. The home button closes
 * the activity, and Back first walks back through the page history.
 */
package com.melvivo.baimiao.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.service.BaseService;
import com.melvivo.baimiao.widget.ProgressWebView;

import unnamed.AppUtils;

/**
 * Shows a web page: extra "links" is the URL, "title" the action bar title. A blank title (ads
 * pass "") is replaced by the page's own title once it loads.
 */
public class WebViewActivity extends BaseActivity {

    public static final String TAG = WebViewActivity.class.getSimpleName();

    public ProgressWebView webView;

    @Override
    public void initActionBar() {
        super.initActionBar();
        getActionBarCompat().setDisplayShowHomeEnabled(true);
        // A null or blank extra leaves the bar title empty here; it is then filled by the
        // page-title listener installed in onCreate.
        getActionBarCompat().setTitle(getIntent().getStringExtra("title"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseService.register(this, TAG);
        setContentView(R.layout.activity_webview);
        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, loads the page starts are kept in this WebView instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        // The listener is only installed for a blank title, so a title given by the caller is
        // never replaced by the page's.
        if (AppUtils.isBlank(getIntent().getStringExtra("title"))) {
            webView.setOnReceivedTitle(new ProgressWebView.TitleListener() {
                @Override
                public void onReceivedTitle2(WebView view, String title) {
                    getActionBarCompat().setTitle(title);
                }
            });
        }
        webView.loadUrl(getIntent().getStringExtra("links"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The null check covers a Back press before onCreate has bound the view; when there is no
        // page history left, Back leaves the activity.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}

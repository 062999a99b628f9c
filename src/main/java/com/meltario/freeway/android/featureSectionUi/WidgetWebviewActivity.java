/*
 * Shows the page named by the widgetUrl extra in a WebView with back and forward buttons, a close
 * icon, a progress bar and pull-to-refresh. Links stay inside the WebView, and the progress client
 * hides the bar and ends the refresh spinner once loading completes. WebviewRefreshListener
 * reloads through the package-private webView field. Back, from the button or the system key,
 * walks the WebView history before closing the screen.
 */
package com.meltario.freeway.android.featureSectionUi;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.R;

public class WidgetWebviewActivity extends Activity implements View.OnClickListener {


    /**
     * Package-private so WebviewRefreshListener can call reload on it.
     */
    WebView webView;
    protected static final String logTag = LogTags.formatMessage(LogTags.LogModule.COMMON_UI,
            "WidgetWebviewActivity");
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeContainer;
    private ImageView freewayIcon, backButton, forwardButton;
    private String widgetUrl, widgetName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_webview);
        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        freewayIcon = (ImageView) findViewById(R.id.freeway_icon);
        backButton = (ImageView) findViewById(R.id.back_btn);
        forwardButton = (ImageView) findViewById(R.id.forward_btn);
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        freewayIcon.setOnClickListener(this);
        // Runs before any page is loaded, so the forward button starts dimmed.
        updateForwardButton();
        getIntent();
        // Without widgetUrl nothing is loaded and only a log line is written.
        widgetUrl = getIntent().getStringExtra("widgetUrl");
        widgetName = getIntent().getStringExtra("widgetName");

        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new LoadingWebViewClient());
        webView.setWebChromeClient(new ProgressChromeClient());

        if (widgetUrl != null) {
            webView.loadUrl(widgetUrl);
        } else {
            FileLogger.logInfo(logTag, "widgetUrl empty");
        }
        setupRefresh();


    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_btn) {
            navigateBack();
        } else if (id == R.id.forward_btn) {
            if (webView.canGoForward()) {
                webView.goForward();
                updateForwardButton();
            }
        } else if (id == R.id.freeway_icon) {
            finish();
        }
    }

    /**
     * Returning false from both overloads makes the WebView load every link itself instead of
     * handing it to another app. The WebResourceRequest form is the one called from Android N (API
     * 24) on, the String form before that.
     */
    private class LoadingWebViewClient extends WebViewClient {
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            return false;
        }
    }

    /**
     * Shared by the back button and the system back key: go back in history when possible,
     * otherwise close the activity.
     */
    private void navigateBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            updateForwardButton();
        } else {
            finish();
        }
    }

    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // The bar reappears on the first progress report of a load after being hidden. At 100
            // it is hidden again and any pull-to-refresh spinner is stopped.
            if (progressBar.getVisibility() == View.GONE)
                progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(progress);
            if (progress == 100) {
                progressBar.setVisibility(View.GONE);
                swipeContainer.setRefreshing(false);
            }


        }
    }

    private void setupRefresh() {
        swipeContainer.setOnRefreshListener(new WebviewRefreshListener(this));
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }

    /**
     * Full opacity when there is forward history, 40 percent when there is none.
     */
    private void updateForwardButton() {
        if (webView.canGoForward()) {
            forwardButton.setAlpha(1f);
        } else {
            forwardButton.setAlpha(0.4f);
        }
    }


}

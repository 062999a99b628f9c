package com.meltario.freeway.android.ui.fragments;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps links inside the policy page and shows the progress bar while a page loads.
 */
class PolicyWebViewClient extends WebViewClient {

    final PolicyWebViewFragment fragment;

    PolicyWebViewClient(PolicyWebViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        fragment.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        fragment.progressBar.setVisibility(View.GONE);
    }
}

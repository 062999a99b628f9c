package com.meltario.freeway.android.ui.fragments;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Shows the page's loading progress and, when the screen was opened without a title, the page's
 * own title.
 */
class TitleWebChromeClient extends WebChromeClient {

    final PolicyWebViewFragment fragment;
    final TextView titleView;

    TitleWebChromeClient(PolicyWebViewFragment fragment, TextView titleView) {
        this.fragment = fragment;
        this.titleView = titleView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        fragment.progressBar.setProgress(newProgress);
        fragment.progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (TextUtils.isEmpty(fragment.title) && !TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }
}

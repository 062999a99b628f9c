/*
 * Swipe-to-refresh handler that reloads whatever page the activity's WebView currently shows; it
 * does not itself stop the refresh indicator.
 */
package com.meltario.freeway.android.ui;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Listener to reload the offer url
 */
class OfferRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final WebViewOfferActivity activity;
    OfferRefreshListener(WebViewOfferActivity activity){this.activity = activity;}

    @Override
    public void onRefresh() {
        activity.webView.reload();
    }
}

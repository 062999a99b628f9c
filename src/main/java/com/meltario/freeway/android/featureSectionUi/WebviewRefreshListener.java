/*
 * Pull-to-refresh handler for WidgetWebviewActivity that reloads its current page; the spinner is
 * stopped by that activity's progress client when loading reaches 100.
 */
package com.meltario.freeway.android.featureSectionUi;

import android.support.v4.widget.SwipeRefreshLayout;

class WebviewRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final WidgetWebviewActivity activity;

    WebviewRefreshListener(WidgetWebviewActivity widgetWebviewActivity) {
        activity = widgetWebviewActivity;
    }

    @Override
    public void onRefresh() {
        // reload the current page
        activity.webView.reload();
    }
}

package com.meltario.freeway.android.ui.fragments;

import android.view.View;

/**
 * Back arrow of the policy page: steps back in the page's history, or closes the screen when
 * there is none.
 */
class BackClickListener implements View.OnClickListener {

    final PolicyWebViewFragment fragment;

    BackClickListener(PolicyWebViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (!fragment.goBackInWebView()) {
            fragment.hostActivity.finish();
        }
    }
}

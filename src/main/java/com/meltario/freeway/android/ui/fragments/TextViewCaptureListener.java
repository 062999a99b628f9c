/*
 * Dialog click callback that stores the clicked view as AuthenticateFragment's statusView, the
 * view that SetTextRunnable later writes to.
 */
package com.meltario.freeway.android.ui.fragments;

import android.view.View;
import android.widget.TextView;

import com.meltario.freeway.android.DialogManager;

class TextViewCaptureListener implements DialogManager.ClickCallback {

    final AuthenticateFragment owner;

    TextViewCaptureListener(AuthenticateFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onClick(View v) {
        // The clicked view must be a TextView, or the cast throws.
        owner.statusView = (TextView) v;
    }
}

/*
 * Runnable that writes a fixed text into AuthenticateFragment's statusView, skipping the update
 * while no status view has been captured.
 */
package com.meltario.freeway.android.ui.fragments;

class SetTextRunnable implements Runnable {

    final String text;

    final AuthenticateFragment owner;

    SetTextRunnable(AuthenticateFragment fragment, String text) {

        this.text = text;
        owner = fragment;
    }

    @Override
    public void run() {

        if (owner.statusView != null) {
            owner.statusView.setText(text);
        }

    }
}

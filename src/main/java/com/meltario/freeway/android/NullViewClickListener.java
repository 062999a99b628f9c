package com.meltario.freeway.android;

import android.view.View;

/**
 * A click listener that calls the dialog callback without the clicked view.
 */
class NullViewClickListener implements View.OnClickListener {

    final DialogManager.ClickCallback callback;

    final DialogManager owner;

    /**
     * @param callback the callback to call when the view is clicked
     */
    NullViewClickListener(DialogManager owner, DialogManager.ClickCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    /**
     * Always delegates the actual method call to the callback with a null view.
     *
     * @param v the view that is triggering the event
     */
    @Override
    public void onClick(View v) {
        callback.onClick(null);
    }
}

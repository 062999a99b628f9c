package com.meltario.freeway.android;

import android.view.View;

/**
 * A click listener that passes the clicked view on to the dialog callback.
 */
class CallbackClickListener implements View.OnClickListener {

    final DialogManager.ClickCallback callback;

    final DialogManager owner;

    /**
     * @param callback the callback to call when the view is clicked
     */
    CallbackClickListener(DialogManager owner, DialogManager.ClickCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    /**
     * Always delegates the actual method call to the callback.
     *
     * @param v the view that is triggering the event
     */
    @Override
    public void onClick(View v) {
        callback.onClick(v);
    }
}

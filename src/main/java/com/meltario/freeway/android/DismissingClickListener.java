package com.meltario.freeway.android;

import android.view.View;

/**
 * A click listener that calls the dialog callback, if any, and then dismisses the dialog.
 */
class DismissingClickListener implements View.OnClickListener {
    final DialogManager.ClickCallback callback;
    final DialogManager owner;
    final int dialogId;

    /**
     * Allows specifying the callback to be called when the view is clicked.
     *
     * @param callback the callback to call when the view is clicked
     * @param dialogId the dialog to dismiss if this view is clicked
     */
    DismissingClickListener(DialogManager owner, DialogManager.ClickCallback callback, int dialogId) {
        this.owner = owner;
        this.callback = callback;
        this.dialogId = dialogId;
    }

    /**
     * Delegates the actual method call to the callback, and then closes the dialog
     *
     * @param v the view that is triggering the event
     */
    @Override
    public void onClick(View v) {
        if (callback != null) {
            callback.onClick(v);
        }
        owner.dismissDialog(dialogId);
    }
}

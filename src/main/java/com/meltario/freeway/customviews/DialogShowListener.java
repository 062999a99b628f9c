/*
 * Forwards the dialog's show event to the tooltip's show callback, and does nothing when no
 * callback is set.
 */
package com.meltario.freeway.customviews;

import android.content.DialogInterface;

class DialogShowListener implements DialogInterface.OnShowListener {

    final Tooltip customDialog;

    DialogShowListener(Tooltip tooltip) {
        customDialog = tooltip;
    }

    @Override
    public void onShow(DialogInterface dialog) {

        if (customDialog.showCallback != null) {

            customDialog.showCallback.onShow();
        }
    }
}

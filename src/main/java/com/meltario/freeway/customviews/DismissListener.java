/*
 * Forwards the tooltip dialog's dismissal to the DismissCallback set through
 * Tooltip.setDismissListener, when one is set.
 */
package com.meltario.freeway.customviews;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnDismissListener {
    final Tooltip tooltip;

    DismissListener(final Tooltip tt) {
        tooltip=tt;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (tooltip.dismissCallback != null) {
            tooltip.dismissCallback.onDismiss();
        }
    }
}

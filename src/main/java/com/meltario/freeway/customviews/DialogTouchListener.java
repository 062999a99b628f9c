/*
 * Handles touches on the tooltip's dialog: when the tooltip allows outside touches and a dialog
 * exists, its hide animations start.
 */
package com.meltario.freeway.customviews;

import android.view.MotionEvent;
import android.view.View;

class DialogTouchListener implements View.OnTouchListener {

    final Tooltip customDialog;

    DialogTouchListener(Tooltip tooltip) {
        customDialog = tooltip;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (customDialog.outsideTouchable) {

            if (customDialog.dialog != null) {

                customDialog.playHideAnimations();
            }
        }
        // Returning false leaves the event unconsumed, so other handlers still receive it.
        return false;
    }
}

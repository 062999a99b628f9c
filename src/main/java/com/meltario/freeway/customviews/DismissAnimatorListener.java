/*
 * Dismisses the tooltip's dialog when its hide animation ends, but only when the tooltip's context
 * is an Activity; start, cancel and repeat events are ignored.
 */
package com.meltario.freeway.customviews;

import android.animation.Animator;
import android.app.Activity;
import android.os.Build;

class DismissAnimatorListener implements Animator.AnimatorListener {

    final Tooltip customDialog;

    DismissAnimatorListener(Tooltip tooltip) {
        customDialog = tooltip;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {

        if (customDialog.context != null && customDialog.context instanceof Activity) {

            // From API 17 the Activity can report whether it is destroyed, so dismissal is skipped
            // for a destroyed Activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                if (!((Activity) customDialog.context).isDestroyed()) {

                    customDialog.dialog.dismiss();

                }
            } else {
                // Older platforms lack that check, so any exception thrown by dismiss is swallowed
                // instead.
                try {

                    customDialog.dialog.dismiss();
                } catch (IllegalArgumentException ex) {

                    //Ignored
                } catch (Exception ex) {

                    //Ignore
                } finally {
                    // Only this older-platform branch clears the dialog reference; the newer
                    // branch leaves it set after dismissing.
                    customDialog.dialog = null;
                }
            }
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}

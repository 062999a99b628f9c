/*
 * Shows the forced-logout error dialog on the UI thread using the current activity's dialog
 * manager. Its OK listener completes the logout.
 */
package com.meltario.freeway.android;

import android.content.Context;


class LogoutErrorRunnable implements Runnable {

    final BaseFreewayApplicationLib owner;
    final Context context;
    final String message;

    LogoutErrorRunnable(BaseFreewayApplicationLib owner, Context context, String message) {
        this.owner = owner;
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        // If the dialog manager has become null since forceLogout checked it, no dialog is shown.
        // Sign-in opens at once, with the finish broadcast restored first.
        final DialogManager dialogManager = BaseFreewayApplicationLib.currentActivity.dialogManager;
        if (dialogManager != null) {
            dialogManager.showTwoButtonDialog(context.getResources().getString(R.string.dialog_heading_error), message, context.getResources().getString(R.string.dialog_button_text_ok), new LogoutDialogClickListener(this), null, null, 505);
        } else {
            BaseFreewayApplicationLib.sendFinishBroadcast = true;
            owner.openSignInActivity(BaseFreewayApplicationLib.currentActivity);
        }
    }
}

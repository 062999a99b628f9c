/*
 * Click handler for the logout error dialog. It re-enables the finish broadcast, then opens
 * sign-in through the owning application, which clears the session again.
 */
package com.meltario.freeway.android;

import android.view.View;

class LogoutDialogClickListener implements DialogManager.ClickCallback {

    final LogoutErrorRunnable parent;

    LogoutDialogClickListener(LogoutErrorRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View view) {
        BaseFreewayApplicationLib.sendFinishBroadcast = true;
        parent.owner.openSignInActivity(BaseFreewayApplicationLib.currentActivity);
    }
}

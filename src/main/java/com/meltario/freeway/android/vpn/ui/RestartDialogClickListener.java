/*
 * Handles the OK press on the device restart alert shown by VpnBaseActivity.connectVpn. It turns
 * off the preference that triggers the alert so later connect attempts reach the VPN, tells any
 * close listener, and resets the pending VPN request state.
 */
package com.meltario.freeway.android.vpn.ui;

import android.view.View;

import com.d.core.util.Injector;
import com.meltario.freeway.android.DialogManager;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.smb.backgroundtask.RunningProcessTimer;

class RestartDialogClickListener implements DialogManager.ClickCallback {
    final VpnBaseActivity vpnActivity;

    RestartDialogClickListener(final VpnBaseActivity vpnActivity) {
        this.vpnActivity= vpnActivity;
    }

    @Override
    public void onClick(View view) {
        vpnActivity.settings2.putBoolean(PreferenceKey.IS_NEEDED_TO_SHOW_DEVICE_RESTART_MESSAGE, false, true);
        if (vpnActivity.listener != null) {
            vpnActivity.listener.onDialogClosed();
        }
        Injector.get(RunningProcessTimer.class).resetVpnRequestState();
    }
}

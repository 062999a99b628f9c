/*
 * Cancel handler of the DummyActivity confirmation dialog. It records the cancel choice, tells the
 * close listener, dismisses the dialog and finishes the activity.
 */
package com.meltario.freeway.android.vpn.ui;

import android.view.View;

import com.meltario.freeway.android.AppUtils.AppFlag;

class VpnConnectCancelListener implements View.OnClickListener {
    final DummyActivity activity;

    VpnConnectCancelListener(final DummyActivity activity) {
        this.activity=activity;
    }

    @Override
    public void onClick(View view) {
        AppFlag.IS_VPN_CONFIRMATION_DIALOG_CANCEL_OPTION_SELECTED.setEnabled(true);
        activity.notifyListener();
        activity.dialog.dismiss();
        activity.finishVpnActivity();
    }
}

/*
 * OK handler of the DummyActivity confirmation dialog. It launches the stored intent for a result
 * on the stored activity with the stored request code, sets the continue flag and dismisses the
 * dialog. It clears finishOnPause first, so onPause does not finish DummyActivity while the
 * launched screen is in front.
 */
package com.meltario.freeway.android.vpn.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.AppUtils.AppFlag;

class VpnConnectOkListener implements View.OnClickListener {
    final DummyActivity dialogActivity;
    final Activity activity;
    final Intent intent;
    final int requestCode;

    VpnConnectOkListener(final DummyActivity dialogActivity, final Activity activity, final Intent intent,
                         int requestCode) {
        this.dialogActivity=dialogActivity;
        this.activity=activity;
        this.intent=intent;
        this.requestCode=requestCode;
    }

    @Override
    public void onClick(View v) {
        dialogActivity.finishOnPause = false;
        activity.startActivityForResult(intent, requestCode);
        AppFlag.IS_SYSTEM_DIALOG_CONTINUE.setEnabled(true);
        dialogActivity.dialog.dismiss();
    }
}

/*
 * Starts or stops the VPN through VpnBaseActivity as soon as it is created, then finishes itself
 * once the flow settles. When showConfirmDialog is invoked, it shows a confirmation dialog that
 * cannot be cancelled. The OK button launches the given intent for a result, and the Cancel button
 * notifies the close listener and finishes. The finishOnPause flag ties the dialog to onPause:
 * while it is true, a pause dismisses the dialog and ends the activity.
 */
package com.meltario.freeway.android.vpn.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.d.a.a.LogTags;
import com.meltario.freeway.android.AppUtils.AppFlag;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.R;

public class DummyActivity extends VpnBaseActivity {
    private static final String TAG6 = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "DummyActivity");
    /**
     * Built by showConfirmDialog and dismissed by the OK and Cancel listeners and by onPause, so
     * it is null until that method runs.
     */
    Dialog dialog;
    /**
     * VpnConnectOkListener sets this false so that the pause caused by its startActivityForResult
     * does not finish this activity.
     */
    boolean finishOnPause=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the connect call so that, if the VPN is already CONNECTING or
        // DISCONNECTING, connectOrDisconnectVpn finishes this activity at once instead of leaving
        // it open.
        setFinishPending();
        connectOrDisconnectVpn();
    }
    /**
     * The base class handles the result first (for request 222 it starts the VPN service or resets
     * the request state). Then this activity marks the dialog accepted and finishes, whatever the
     * request or result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finishVpnActivity();
    }
    /**
     * Marks the notification dialog as accepted and finishes the activity.
     */
    final void finishVpnActivity() {
        AppFlag.IS_NOTIFICATION_DIALOG_OK_SELECTED.setEnabled(true);
        finish();
    }

    @Override
    public void onChanged() {
        AppFlag.IS_NOTIFICATION_DIALOG_OK_SELECTED.setEnabled(true);
        finishVpnActivity();
    }

    /**
     * Any touch that reaches the activity finishes it, and the event still goes on to the default
     * handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return super.onTouchEvent(event);
    }

    /**
     * The abstract UI hooks of VpnBaseActivity have nothing to do in this activity, so they are
     * left empty.
     */
    @Override
    public void setShadowVisible(boolean isEligible) {

    }

    @Override
    public void stopRewards() {

    }

    @Override
    public void clearSearch() {

    }

    @Override
    public void onSearchToggled(boolean isVisible) {

    }

    @Override
    public void setFaderVisible(boolean isFaderOn) {

    }

    @Override
    public void onResumeExtra() {

    }

    /**
     * The dialog is built on baseActivity rather than on this activity. Setting finishOnPause
     * again means a pause before either button is pressed tears the whole flow down.
     */
    @Override
    public void showConfirmDialog(final Intent vpnIntent, final Activity baseActivity,
                                  final int requestCode) {

        finishOnPause=true;
        dialog = new Dialog(baseActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm_vpn_connect);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        TextView headerText = (TextView) dialog.findViewById(R.id.tv_vpn_connect_header);
        TextView message = (TextView) dialog.findViewById(R.id.tv_connect_vpn_message);
        Button okButton = (Button) dialog.findViewById(R.id.btn_ok);
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);

        headerText.setTypeface(Fonts.fontLight);
        message.setTypeface(Fonts.fontLight);
        okButton.setTypeface(Fonts.fontMedium);
        cancelButton.setTypeface(Fonts.fontMedium);

        // requestCode is passed unchanged to startActivityForResult, so onActivityResult of
        // baseActivity receives the same code.
        okButton.setOnClickListener(new VpnConnectOkListener(this,baseActivity,vpnIntent,requestCode));
        cancelButton.setOnClickListener(new VpnConnectCancelListener(this));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The null check skips pauses where no dialog was ever built. Finishing here ends the
        // activity when the user leaves while the dialog is still open.
        if(dialog!=null && finishOnPause){
            dialog.dismiss();
            finish();
        }
    }

}

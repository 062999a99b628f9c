/*
 * Runs on the current activity's UI thread to show an OK dialog about the missing billing service
 * and to report the error with the captured exception. Both steps depend on the dialog manager:
 * when it is null, neither the dialog nor the report happens. The number passed to showOkDialog is
 * forwarded unchanged.
 */
package com.meltario.freeway.android.billing;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.DialogManager;
import com.meltario.freeway.android.events.ErrorReporter;
import com.meltario.freeway.android.R;

class ServiceNullErrorNotifier implements Runnable {
    final PurchaseHandler purchaseHandler;
    final DialogManager dialogManager;
    final Throwable exception;

    ServiceNullErrorNotifier(PurchaseHandler purchaseHandler, DialogManager dialogManager, Throwable throwable) {
        this.purchaseHandler = purchaseHandler;
        this.dialogManager = dialogManager;
        exception = throwable;
    }
    @Override
    public void run() {
        if (dialogManager != null) {
            dialogManager.showOkDialog(AppUtils.getStringResource(R.string.dialog_heading_error), AppUtils.getStringResource(R.string.service_null_message), 502);
            ErrorReporter.getInstance().reportError(R.string.service_null_message, R.string.error_cause_purchase_service_null_crash, new Object[]{exception});
        }
    }

}

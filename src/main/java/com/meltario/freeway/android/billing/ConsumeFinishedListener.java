/*
 * Receives the helper's result for consuming one purchase and passes it to the handler's consume
 * listeners, which the handler notifies by posting to its Handler. A null helper on the handler is
 * reported as a failure before the result is read, so a callback that arrives after disposal still
 * reaches listeners.
 */
package com.meltario.freeway.android.billing;

import com.d.a.a.FileLogger;

class ConsumeFinishedListener implements BillingHelper.OnConsumeFinishedListener {
    final PurchaseHandler purchaseHandler;

    ConsumeFinishedListener(PurchaseHandler purchaseHandler) {
        this.purchaseHandler = purchaseHandler;
    }

    @Override
    public void onConsumeFinished(Purchase purchase, BillingResult result) {
        FileLogger.logInfo(PurchaseHandler.TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

        // if we were disposed of in the meantime, quit.
        if (purchaseHandler.billingHelper == null) {
            purchaseHandler.notifyConsumeListeners(false, "mHelper is null", purchase);
            return;
        }

        if (result.isSuccess()) {
            // The empty-string prefix turns a null message into the text "null" rather than
            // passing null on.
            purchaseHandler.notifyConsumeListeners(true, "" + result.getMessage(), purchase);
            FileLogger.logInfo(PurchaseHandler.TAG, "Consumption successful. Provisioning.");
        } else {
            purchaseHandler.notifyConsumeListeners(false, "" + result.getMessage(), purchase);
            FileLogger.logInfo(PurchaseHandler.TAG, "Error while consuming: " + result);
        }
        FileLogger.logInfo(PurchaseHandler.TAG, "End consumption flow.");
    }
}

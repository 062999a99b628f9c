/*
 * Receives the result of a purchase flow and forwards it, with the raw response code, to the
 * handler's purchase listeners. A disposed helper and a failed result both report failure, the
 * second using the result's message, and any other result reports success with the fixed text
 * "success". Each path notifies exactly once.
 */
package com.meltario.freeway.android.billing;

import com.d.a.a.FileLogger;

class PurchaseFinishedListener implements BillingHelper.OnPurchaseFinishedListener {
    final PurchaseHandler purchaseHandler;

    PurchaseFinishedListener(PurchaseHandler purchaseHandler) {
        this.purchaseHandler = purchaseHandler;
    }

    @Override
    public void onPurchaseFinished(BillingResult result, Purchase purchase) {
        FileLogger.logInfo(PurchaseHandler.TAG, "Purchase finished: " + result + ", purchase: " + purchase);

        // if we were disposed of in the meantime, quit.
        if (purchaseHandler.billingHelper == null) {
            purchaseHandler.notifyPurchaseListeners(false, "mHelper object is null", purchase, result.getResponse());
            return;
        }

        if (result.isFailure()) {
            purchaseHandler.notifyPurchaseListeners(false, "" + result.getMessage(), purchase, result.getResponse());
            return;
        }

        FileLogger.logInfo(PurchaseHandler.TAG, "Purchase successful.");
        purchaseHandler.notifyPurchaseListeners(true, "success", purchase, result.getResponse());
    }

}

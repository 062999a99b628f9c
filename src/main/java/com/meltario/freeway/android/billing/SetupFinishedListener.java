/*
 * Completes the setup that PurchaseHandler.initialize starts. On a failed result, or a helper
 * disposed meanwhile, it clears setupDone and reports failure. Otherwise it registers a receiver
 * for purchase-update broadcasts on the application context, marks setup done, adds a reference
 * and reports success. Every branch posts the init callback through the handler.
 */
package com.meltario.freeway.android.billing;

import android.content.IntentFilter;

import com.d.a.a.FileLogger;
import com.d.core.app.ContextApplication;

class SetupFinishedListener implements BillingHelper.OnSetupFinishedListener {
    final PurchaseHandler purchaseHandler;
    final InitListener listener;

    SetupFinishedListener(PurchaseHandler purchaseHandler, InitListener listener) {
        this.purchaseHandler = purchaseHandler;
        this.listener = listener;
    }

    @Override
    public void onSetupFinished(BillingResult result) {
        FileLogger.logInfo(PurchaseHandler.TAG, "Setup finished.");
        if (!result.isSuccess()) {
            purchaseHandler.setupDone = false;
            purchaseHandler.notifyInitListener(listener, false, "Problem setting up in-app billing: " + result);
        } else if (purchaseHandler.billingHelper == null) {
            purchaseHandler.setupDone = false;
            purchaseHandler.notifyInitListener(listener, false, "Helper class object is null");
        } else {
            // A new receiver is made on each successful setup and replaces the stored one. dispose
            // unregisters only the stored receiver when the count returns to zero.
            purchaseHandler.purchaseReceiver = new PurchaseReceiver(purchaseHandler);
            IntentFilter broadCastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            ContextApplication.getContext().registerReceiver(purchaseHandler.purchaseReceiver, broadCastFilter);

            purchaseHandler.setupDone = true;
            purchaseHandler.referenceCount ++;

            purchaseHandler.notifyInitListener(listener, true, "Initilization Success");
        }
    }

}

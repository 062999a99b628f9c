/*
 * Consumes each purchase of a list in turn on the thread that runs it and collects one
 * BillingResult per purchase in list order. It then calls endAsyncOperation and posts the results
 * to the given Handler. A thrown BillingException becomes that purchase's result instead of ending
 * the loop, so later purchases are still tried. Each non-null listener gets its own posted
 * notifier, and neither is posted once the helper reports disposed.
 */
package com.meltario.freeway.android.billing;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ConsumeTask implements Runnable {
    final BillingHelper billingHelper;
    final List purchases;
    final BillingHelper.OnConsumeFinishedListener consumeListener;
    final Handler handler;
    final BillingHelper.OnConsumeMultiFinishedListener listListener;

    ConsumeTask(BillingHelper billingHelper, List purchases, BillingHelper.OnConsumeFinishedListener consumeListener, Handler handler, BillingHelper.OnConsumeMultiFinishedListener listListener) {
        this.billingHelper = billingHelper;
        this.purchases = purchases;
        this.consumeListener = consumeListener;
        this.handler = handler;
        this.listListener = listListener;
    }

    @Override
    public void run() {
        final List results = new ArrayList();
        for (Iterator it = purchases.iterator(); it.hasNext(); ) {
            Purchase purchase = (Purchase) it.next();
            try {
                billingHelper.consume(purchase);
                // A successful consume is recorded with code 0 and a message naming the SKU.
                results.add(new BillingResult(0, "Successful consume of sku " + purchase.getSku()));
            } catch (BillingException e) {
                results.add(e.getResult());
            }
        }

        // Reached after every purchase has been tried, whether or not any failed, and before any
        // listener is notified.
        billingHelper.endAsyncOperation();

        if (!billingHelper.disposed && consumeListener != null) {
            handler.post(new ConsumeResultNotifier(this, results));
        }
        if (!billingHelper.disposed && listListener != null) {
            handler.post(new ConsumeListNotifier(this, results));
        }
    }

}

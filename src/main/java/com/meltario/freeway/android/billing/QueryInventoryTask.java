/*
 * Runs one blocking inventory query with the given auto-refresh flag, SKU list and item types,
 * then posts the result and inventory through the Handler. A BillingException replaces the default
 * success result with the exception's result and leaves the inventory null. endAsyncOperation is
 * called whether or not the query threw. Nothing is posted once the helper is disposed or when no
 * listener was given.
 */
package com.meltario.freeway.android.billing;

import android.os.Handler;

import java.util.List;

class QueryInventoryTask implements Runnable {
    final BillingHelper billingHelper;
    final boolean autoRefresh;
    final List skus;
    final List itemTypes;
    final BillingHelper.OnQueryInventoryFinishedListener listener;
    final Handler handler;


    QueryInventoryTask(BillingHelper bh, boolean aRefresh, List s, List itT, BillingHelper.OnQueryInventoryFinishedListener l, Handler h) {
        billingHelper = bh;
        autoRefresh = aRefresh;
        skus = s;
        itemTypes = itT;
        listener = l;
        handler = h;
    }

    @Override
    public void run() {
        BillingResult result = new BillingResult(0, "Inventory refresh successful.");
        Inventory inv = null;
        try {
            inv = billingHelper.queryInventory(autoRefresh, skus, itemTypes);
        } catch (BillingException ex) {
            result = ex.getResult();
        }

        billingHelper.endAsyncOperation();

        if (!billingHelper.disposed && listener != null) {
            handler.post(new InventoryResultNotifier(this, result, inv));
        }
    }

}

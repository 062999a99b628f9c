/*
 * Handles the inventory query result by storing the inventory on the handler and telling inventory
 * listeners whether the query worked. The inventory is stored before the failure check, so a
 * failed query replaces any earlier inventory with what it received. QueryInventoryTask passes
 * that inventory as null when its query threw.
 */
package com.meltario.freeway.android.billing;

import com.d.a.a.FileLogger;

class QueryInventoryListener implements BillingHelper.OnQueryInventoryFinishedListener {
    final PurchaseHandler purchaseHandler;

    QueryInventoryListener(PurchaseHandler purchaseHandler) {
        this.purchaseHandler = purchaseHandler;
    }

    @Override
    public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
        FileLogger.logInfo(PurchaseHandler.TAG, "Query inventory finished.");
        if (purchaseHandler.billingHelper == null) {
            purchaseHandler.notifyInventoryListeners(false, "mHelper object is null");
            return;
        }

        purchaseHandler.inventory = inventory;
        // Is it a failure?
        if (result.isFailure()) {
            purchaseHandler.logError("Failed to query inventory: " + result);
            purchaseHandler.notifyInventoryListeners(false, "Failed to query inventory: " + result);
            return;
        }
        // Success is reported with a null message.
        purchaseHandler.notifyInventoryListeners(true, null);
        FileLogger.logInfo(PurchaseHandler.TAG, "Query inventory was successful.");
    }
}

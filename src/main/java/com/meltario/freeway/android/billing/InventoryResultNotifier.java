/*
 * Runnable posted by QueryInventoryTask that hands the query's result and inventory to the task's
 * listener. The inventory is null when the query threw a BillingException.
 */
package com.meltario.freeway.android.billing;

class InventoryResultNotifier implements Runnable {
    final QueryInventoryTask task;
    final BillingResult result;
    final Inventory inventory;

    InventoryResultNotifier(QueryInventoryTask task, BillingResult result, Inventory inventory) {
        this.task = task;
        this.result = result;
        this.inventory= inventory;
    }

    @Override
    public void run() {
        this.task.listener.onQueryInventoryFinished(result, inventory);
    }

}

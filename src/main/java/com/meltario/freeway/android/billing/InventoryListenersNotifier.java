package com.meltario.freeway.android.billing;

/**
 * Posted only when listeners existed at post time; iterates the current list when it runs.
 */
class InventoryListenersNotifier implements Runnable {
    final PurchaseHandler purchaseHandler;
    final boolean success;
    final String message;

    InventoryListenersNotifier(PurchaseHandler purchaseHandler, boolean success, String message) {
        this.purchaseHandler = purchaseHandler;
        this.success = success;
        this.message = message;
    }

    @Override
    public void run() {
        for(InventoryListener listener : purchaseHandler.inventoryListeners) {
            listener.onResult(success, message);
        }
    }

}

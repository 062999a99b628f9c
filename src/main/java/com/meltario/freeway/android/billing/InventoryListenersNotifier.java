package com.meltario.freeway.android.billing;

/**
 * Posted only when listeners existed at post time; iterates a copy of the current list when it
 * runs, as a listener may remove itself (ConsumableProductManager does at the end of a run).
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
        for(InventoryListener listener : new java.util.ArrayList<InventoryListener>(purchaseHandler.inventoryListeners)) {
            listener.onResult(success, message);
        }
    }

}

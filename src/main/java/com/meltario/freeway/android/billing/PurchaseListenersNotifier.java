/*
 * Runnable posted by PurchaseHandler.notifyPurchaseListeners that delivers one purchase outcome
 * and its response code to each purchase listener present when it runs.
 */
package com.meltario.freeway.android.billing;

class PurchaseListenersNotifier implements Runnable {
    final PurchaseHandler purchaseHandler;
    final boolean success;
    final String message;
    final Purchase purchase;
    final int responseCode;

    PurchaseListenersNotifier(PurchaseHandler purchaseHandler, boolean success, String message, Purchase purchase, int responseCode) {
        this.purchaseHandler = purchaseHandler;
        this.success = success;
        this.message = message;
        this.purchase = purchase;
        this.responseCode = responseCode;
    }


    @Override
    public void run() {
        // The loop walks the live list, so listeners must not add or remove purchase listeners
        // from inside onPurchaseResult.
        for (PurchaseListener listener : purchaseHandler.purchaseListeners) {
            listener.onPurchaseResult(success, message, purchase, responseCode);
        }
    }

}

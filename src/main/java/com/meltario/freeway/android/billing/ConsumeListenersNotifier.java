/*
 * Runnable posted by PurchaseHandler.notifyConsumeListeners that delivers one consume outcome to
 * the consume listeners registered when it runs, not when it was posted.
 */
package com.meltario.freeway.android.billing;

class ConsumeListenersNotifier implements Runnable {
    final PurchaseHandler purchaseHandler;
    final boolean success;
    final String message;
    final Purchase purchase;

    ConsumeListenersNotifier(PurchaseHandler purchaseHandler, boolean success, String message, Purchase purchase) {
        this.purchaseHandler = purchaseHandler;
        this.success = success;
        this.message = message;
        this.purchase = purchase;
    }

    @Override
    public void run() {
        // The loop walks the live list, so listeners must not add or remove consume listeners from
        // inside onConsumeResult.
        for(ConsumeListener listener : purchaseHandler.consumeListeners) {
            listener.onConsumeResult(success, message, purchase);
        }
    }

}

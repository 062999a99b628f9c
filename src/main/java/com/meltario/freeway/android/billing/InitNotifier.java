/*
 * Runnable that PurchaseHandler posts to its Handler to deliver one setup outcome to a single
 * InitListener, so the callback runs on the Handler's thread instead of inside the call that
 * produced it.
 */
package com.meltario.freeway.android.billing;

class InitNotifier implements Runnable {
    final PurchaseHandler purchaseHandler;
    final InitListener listener;
    final boolean success;
    final String message;

    InitNotifier(PurchaseHandler purchaseHandler, InitListener listener, boolean success, String message) {
        this.purchaseHandler = purchaseHandler;
        this.listener = listener;
        this.success = success;
        this.message = message;
    }

    @Override
    public void run() {
        listener.onInitResult(this.success, this.message);
    }
}

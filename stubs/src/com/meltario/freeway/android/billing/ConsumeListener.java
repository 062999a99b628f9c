package com.meltario.freeway.android.billing;

/**
 * Gets the outcome of PurchaseHandler.consumePurchase, on the handler's thread.
 */
public interface ConsumeListener {
    void onConsumeResult(boolean success, String message, Purchase purchase);
}

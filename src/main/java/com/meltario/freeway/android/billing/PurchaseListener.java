package com.meltario.freeway.android.billing;

/**
 * Callback interface for handling notifications of a purchase or purchase failure.
 */
public interface PurchaseListener {
    /**
     * errorCode is the billing response code, or -1 when the purchase flow could not be launched.
     */
    void onPurchaseResult(boolean success, String message, Purchase purchase, int errorCode);
}

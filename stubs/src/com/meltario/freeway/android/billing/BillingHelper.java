package com.meltario.freeway.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Play in-app billing helper. The Play Store billing service can't be had
 * here, so this answers unpaid: setup succeeds, the inventory is empty, a purchase ends unpaid
 * (billing unavailable, never "already owned") and consuming fails (item not owned).
 * Async operations run on a worker thread and report on the caller's handler, like the real one.
 */
public class BillingHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    boolean disposed = false;
    boolean setupDone = false;
    boolean asyncInProgress = false;
    String asyncOperation = "";

    public BillingHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnSetupFinishedListener listener) {
        checkNotDisposed();
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        setupDone = true;
        if (listener != null) {
            listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        }
    }

    public void queryInventoryAsync(OnQueryInventoryFinishedListener listener) throws AsyncInProgressException {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(new QueryInventoryTask(this, true, null, null, listener, new Handler())).start();
    }

    /**
     * No purchase is ever owned here, so the inventory is always empty.
     */
    Inventory queryInventory(boolean querySkuDetails, List moreItemSkus, List moreSubsSkus) throws BillingException {
        checkSetupDone("queryInventory");
        return new Inventory();
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, List<String> oldSkus,
                                   int requestCode, OnPurchaseFinishedListener listener, String extraData)
            throws AsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        BillingResult result = new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing service unavailable on device. sku: " + sku);
        endAsyncOperation();
        if (listener != null) {
            listener.onPurchaseFinished(result, null);
        }
    }

    /**
     * No buy screen is ever started, so no activity result belongs to this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    void consume(Purchase purchase) throws BillingException {
        checkSetupDone("consume");
        throw new BillingException(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
                "Error consuming sku " + (purchase != null ? purchase.getSku() : null) + ": item not owned");
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws AsyncInProgressException {
        List<Purchase> purchases = new ArrayList<Purchase>();
        purchases.add(purchase);
        consumeAsyncInternal(purchases, listener, null);
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) throws AsyncInProgressException {
        consumeAsyncInternal(purchases, null, listener);
    }

    private void consumeAsyncInternal(List<Purchase> purchases, OnConsumeFinishedListener singleListener,
                                      OnConsumeMultiFinishedListener multiListener) throws AsyncInProgressException {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new ConsumeTask(this, purchases, singleListener, new Handler(), multiListener)).start();
    }

    synchronized void endAsyncOperation() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    public void dispose() {
        setupDone = false;
        disposed = true;
    }

    private synchronized void flagStartAsync(String operation) throws AsyncInProgressException {
        if (asyncInProgress) {
            throw new AsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    private void checkSetupDone(String operation) {
        checkNotDisposed();
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    public static class AsyncInProgressException extends Exception {
        public AsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnQueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<BillingResult> results);
    }
}

/*
 * Wraps one BillingHelper with reference-counted setup and teardown, and fans each asynchronous
 * billing outcome out to listeners by posting Runnables to a Handler made in the constructor.
 * queryInventory does nothing until setup has succeeded. The inventory that a query stores is what
 * getPurchase and consumePurchase read, so consuming before a query reports that no product was
 * found. Each successful setup or repeat initialize adds a reference and each dispose during setup
 * removes one. At zero the broadcast receiver is unregistered and the helper dropped.
 */
package com.meltario.freeway.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.d.core.app.ContextApplication;
import com.meltario.freeway.android.BaseFreewayApplicationLib;
import com.meltario.freeway.android.DialogManager;
import com.meltario.freeway.android.events.MetricsTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseHandler implements Injector.Component, PurchaseReceiver.Listener {
    /**
     * Shared log tag, also used by the listener classes in this package.
     */
    static final String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "PurchaseHandler");

    /**
     * Null before the first initialize and after the last dispose. The helper callbacks test it to
     * detect a dispose that happened while a request was in flight.
     */
    BillingHelper billingHelper;
    /**
     * Set true only by SetupFinishedListener on a successful setup, and cleared on failed setup or
     * when the reference count reaches zero.
     */
    boolean setupDone = false;
    /**
     * The add methods keep these lists free of duplicates. Notifiers read them when they run on
     * the Handler, not when they are posted.
     */
    List<PurchaseListener> purchaseListeners = new ArrayList<PurchaseListener>();
    List<ConsumeListener> consumeListeners = new ArrayList<ConsumeListener>();
    List<InventoryListener> inventoryListeners = new ArrayList<InventoryListener>();

    Inventory inventory;
    PurchaseReceiver purchaseReceiver;

    private Context context = null;

    /**
     * Raised by a successful setup or by initialize on an already set-up helper, and lowered by
     * dispose only while setup is done.
     */
    int referenceCount = 0;
    private final String serviceNullMessage = "InAppBilling Service is null";
    /**
     * A Handler made with no arguments uses the Looper of the constructing thread, so every
     * listener callback arrives on that thread and construction needs a thread that has a Looper.
     */
    private Handler handler;

    public PurchaseHandler() {
        handler = new Handler();
        // The callback objects are made once here, keep a reference back to this handler, and are
        // reused for every request.
        queryInventoryListener = new QueryInventoryListener(this);
        purchaseFinishedListener = new PurchaseFinishedListener(this);
        consumeFinishedListener = new ConsumeFinishedListener(this);
    }


    /**
     * Adding a listener that is already present is ignored, so each listener is called at most
     * once per notification.
     */
    public void addPurchaseListener(PurchaseListener listener) {
        if (!purchaseListeners.contains(listener)) {
            purchaseListeners.add(listener);
        }
    }

    public void addConsumeListener(ConsumeListener listener) {
        if (!consumeListeners.contains(listener)) {
            consumeListeners.add(listener);
        }
    }

    public void addInventoryListener(InventoryListener listener) {
        if (!inventoryListeners.contains(listener)) {
            inventoryListeners.add(listener);
        }
    }

    /**
     * Removing a listener that is not present does nothing.
     */
    public void removePurchaseListener(PurchaseListener listener) {
        if (purchaseListeners.contains(listener)) {
            purchaseListeners.remove(listener);
        }
    }


    public void removeConsumeListener(ConsumeListener listener) {
        if (consumeListeners.contains(listener)) {
            consumeListeners.remove(listener);
        }
    }

    public void removeInventoryListener(InventoryListener listener) {
        if (inventoryListeners.contains(listener)) {
            inventoryListeners.remove(listener);
        }
    }

    /**
     * True only from a successful setup until the dispose that brings the count to zero.
     */
    public boolean isReady() {
        return setupDone && billingHelper != null;
    }

    /**
     * Posting means the callback never runs inside initialize itself, even when setup was already
     * done. A null listener is skipped.
     */
    void notifyInitListener(final InitListener initListener, final boolean isSuccess, final String message) {
        if (initListener != null) {
            handler.post(new InitNotifier(this, initListener, isSuccess,message));
        }
    }

    /**
     * A call on a helper that has finished setup only adds a reference and reports success. If a
     * helper exists but setup has not finished, it is replaced by a new one and setup starts
     * again. The reference for a new setup is added later, by SetupFinishedListener, only if setup
     * succeeds.
     */
    public void initialize(Context context, final InitListener initListener) {
        // We already have a valid connection with helper object.
        if (billingHelper != null && setupDone) {
            referenceCount ++;
            notifyInitListener(initListener, true, "Initilization Success");
        } else {
            FileLogger.logInfo(TAG, "Creating IAB helper.");
            billingHelper = new BillingHelper(context, null);
            // enable debug logging (for a production application, you should
            // set this to false).
            billingHelper.enableDebugLogging(true);
            FileLogger.logInfo(TAG, "Starting setup.");
            billingHelper.startSetup(new SetupFinishedListener(this, initListener));
        }
    }


    void logError(String msg) {
        FileLogger.logError(TAG, "Error: " + msg);
    }

    /**
     * Method to query for inventory. Query inventory will give info about the purchased SKUs, subscriptions for this
     * application/package and other useful data.
     */
    public void queryInventory() {
        // Before setup succeeds this returns without notifying anyone. A query refused because
        // another async operation is running is only logged, and inventory listeners hear nothing.
        if (setupDone) {
            try {
                billingHelper.queryInventoryAsync(queryInventoryListener);
            } catch (BillingHelper.AsyncInProgressException e) {
                logError("Error querying inventory. Another async operation in progress.");
            } catch (IllegalStateException ex) {
                handleServiceError(ex);
            }
        }
    }

    /**
     * Only an exception whose message contains the service-null text leads to a metrics event and
     * an error dialog. Any other IllegalStateException is printed and otherwise dropped, and no
     * billing listener is told in either case.
     */
    private void handleServiceError(Throwable throwable) {
        if (throwable != null) {
            throwable.printStackTrace();
            if (!TextUtils.isEmpty(throwable.getMessage()) && throwable.getMessage().contains("IabHelper Service is null. Service not connected. Operation = ")) {
                reportServiceNullCrash();
                showServiceNullError(throwable);
            }
        }
    }

    /**
     * Returns null until a query has stored an inventory, or when the SKU is not among its
     * purchases.
     */
    public Purchase getPurchase(String purchaseId) {
        if (inventory != null) {
            return inventory.getPurchase(purchaseId);
        }
        return null;
    }

    @Override
    public void onPurchasesUpdated() {
        FileLogger.logInfo(TAG, "Received broadcast notification. Querying inventory.");
        try {
            billingHelper.queryInventoryAsync(queryInventoryListener);
        } catch (BillingHelper.AsyncInProgressException e) {
            logError("Error querying inventory. Another async operation in progress.");
        } catch (IllegalStateException ex) {
            handleServiceError(ex);
        }
    }

    /**
     * Each is passed to every helper request of its kind.
     */
    BillingHelper.OnQueryInventoryFinishedListener queryInventoryListener;
    BillingHelper.OnPurchaseFinishedListener purchaseFinishedListener;
    BillingHelper.OnConsumeFinishedListener consumeFinishedListener;


    /**
     * The type string is "subs" or "inapp" depending on isSubsc. Failures before the flow starts
     * reach purchase listeners with a null purchase and code -1. The exception is a service-null
     * IllegalStateException, which goes to handleServiceError and notifies no listener.
     */
    public void launchPurchaseFlow(Activity activity, String purchaseId, List<String> skus, boolean isSubsc, String developerPayload) {
        FileLogger.logInfo(TAG, "Launching purchase flow for purchaseId : " + purchaseId);
        if (billingHelper != null) {
            try {
                billingHelper.launchPurchaseFlow(activity, purchaseId, isSubsc ? "subs" : "inapp", skus, 10001, purchaseFinishedListener, developerPayload);
            } catch (BillingHelper.AsyncInProgressException e) {
                notifyPurchaseListeners(false, "" + e.toString(), null, -1);
            } catch (IllegalStateException ex) {
                handleServiceError(ex);
            }
        } else {
            notifyPurchaseListeners(false, "mHelper object is null", null, -1);
        }
    }

    /**
     * The purchase must be in the last stored inventory. An SKU not found there, or no inventory
     * at all, is reported as a failure with a null purchase. The early return keeps a started or
     * refused consume from also producing the not-found message.
     */
    public void consumePurchase(String sku) {
        Purchase purchase = null;
        if (inventory != null) {
            purchase = inventory.getPurchase(sku);
            if (purchase != null) {
                try {
                    billingHelper.consumeAsync(purchase, consumeFinishedListener);
                } catch (BillingHelper.AsyncInProgressException e1) {
                    notifyConsumeListeners(false, "Error consuming item. Another async operation in progress.", purchase);
                } catch (IllegalStateException ex) {
                    handleServiceError(ex);
                }
                return;
            }
        }
        notifyConsumeListeners(false, "No product found for this product id", purchase);
    }

    /**
     * Looks up the metrics tracker through the Injector and records an APP_CRASH event carrying
     * the fixed service-null message.
     */
    public void reportServiceNullCrash() {
        MetricsTracker tracker = (MetricsTracker) Injector.get(MetricsTracker.class);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(MetricsTracker.EventParam.errorMessage.toString(), serviceNullMessage);
        tracker.trackEventWithProperties(MetricsTracker.EventType.APP_CRASH, params);

    }

    /**
     * Does nothing when no activity is current. Otherwise the dialog manager is created on the
     * calling thread, and ServiceNullErrorNotifier runs on that activity's UI thread.
     */
    public void showServiceNullError(Throwable throwable) {
        if (BaseFreewayApplicationLib.currentActivity != null) {
            final DialogManager dialogManager = BaseFreewayApplicationLib.getInstance().createDialog(BaseFreewayApplicationLib.currentActivity);
            BaseFreewayApplicationLib.currentActivity.runOnUiThread(new ServiceNullErrorNotifier(this, dialogManager, throwable));
        }
    }

    /**
     * Frees the helper for the next async operation once a purchase result has been handled.
     */
    public void endPurchaseFlow() {
        if (billingHelper != null) {
            billingHelper.endAsyncOperation();
        }
    }

    /**
     * Same as launchPurchaseFlow with a null SKU list.
     */
    public void launchPurchaseFlowWithoutSkus(Activity activity, String purchaseId, boolean isSubsc, String developerPayload) {
        launchPurchaseFlow(activity, purchaseId, null, isSubsc, developerPayload);
    }

    /**
     * Must be called after initialize, as the helper is used without a null check.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts only if a consume listener is registered at call time. The list is read again when the
     * posted notifier runs.
     */
    void notifyConsumeListeners(final boolean success, final String details, final Purchase purchase) {
        if (consumeListeners.size() > 0) {
            handler.post(new ConsumeListenersNotifier(this, success, details, purchase));
        }
    }

    /**
     * Posts only if a purchase listener is registered at call time. The errorCode reaches
     * listeners as their last argument.
     */
    void notifyPurchaseListeners(final boolean success, final String details, final Purchase purchase, final int errorCode) {
        if (purchaseListeners.size() > 0) {
            handler.post(new PurchaseListenersNotifier(this, success, details, purchase, errorCode));
        }
    }

    /**
     * Posts only if an inventory listener is registered at call time.
     */
    void notifyInventoryListeners(final boolean success, final String details) {
        if (inventoryListeners.size() > 0) {
            handler.post(new InventoryListenersNotifier(this, success, details));
        }

    }


    /**
     * Releases one reference. When no reference is left, the receiver is unregistered and the helper disposed.
     */
    public void dispose() {
        // Example: two successful initialize calls give a count of 2. The first dispose leaves 1
        // and keeps everything, and the second reaches 0 and tears down. While setup is not done
        // the count is not lowered, so teardown happens only if the count is already 0.
        if (setupDone && billingHelper != null) {
            referenceCount--;
        }
        if (referenceCount == 0) {
            setupDone = false;

            FileLogger.logInfo(TAG, "cleanReferences helper.");
            if (purchaseReceiver != null) {
                try {
                    // unregisterReceiver throws IllegalArgumentException for a receiver that is
                    // not registered, as on a repeated teardown, since the field is not cleared.
                    // The exception is caught and printed.
                    ContextApplication.getContext().unregisterReceiver(purchaseReceiver);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            if (billingHelper != null) {
                billingHelper.dispose();
                billingHelper = null;
            }
        }
    }

    @Override
    public void start3() {

    }
}

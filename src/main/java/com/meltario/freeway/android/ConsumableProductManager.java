/*
 * Keeps a saved list of product ids whose purchases still have to be consumed, and retries them on
 * a background timer. Each tick, ConsumeTimerTask rebuilds pendingIds and consumeQueue from the
 * saved string and sets up billing. An inventory query then leads to onResult, which consumes the
 * head of consumeQueue. onConsumeResult drops that id from pendingIds on success, pops the queue
 * and queries again, until the queue is empty and the ids still pending are saved. The consuming
 * flag marks a run in progress and is shared with the timer task and the init callback.
 */
package com.meltario.freeway.android;

import android.content.Context;
import android.text.TextUtils;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.d.core.app.ContextApplication;
import com.meltario.freeway.android.billing.ConsumeListener;
import com.meltario.freeway.android.billing.InventoryListener;
import com.meltario.freeway.android.billing.Purchase;
import com.meltario.freeway.android.billing.PurchaseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Retries consuming in-app products whose ids are saved as not yet consumed. Ids that are consumed
 * successfully are removed from the saved list.
 */
public class ConsumableProductManager implements Injector.Component, ConsumeListener, InventoryListener {
    static final String LOG_TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "ConsumeProductHandler");
    private int consumeIntervalMinutes = 10;
    PurchaseHandler billing;
    PreferenceStore prefs;
    ScheduledFuture consumeTimer;
    private ScheduledThreadPoolExecutor executor;
    /**
     * Set at the start of a run and cleared when onResult ends it, when billing setup fails or
     * when no ids are saved; ticks that find it set do nothing.
     */
    boolean consuming = false;

    // ids of products not yet consumed
    List<String> pendingIds = new ArrayList<String>();
    // ids still to be consumed in the current run
    List<String> consumeQueue = new ArrayList<String>();
    // ids queued while a consume run is in progress
    private List<String> deferredIds = new ArrayList<String>();

    public ConsumableProductManager(Context context) {
    }

    /**
     * During a run the id waits in deferredIds and is saved when the run ends; otherwise it is
     * saved at once. Duplicates are ignored, and the timer is not started here.
     */
    public void queueConsumeId(String productId) {
        if (consuming) {
            if (deferredIds.contains(productId) == false) deferredIds.add(productId);
        } else {
            if (pendingIds.contains(productId) == false) {
                pendingIds.add(productId);
                persistConsumableIds(pendingIds);
            }
        }
    }

    /**
     * Delay and the 10-minute period are both in minutes, so a delay of 0 runs the task now and
     * then every 10 minutes. executor is created in start3, which must run first.
     */
    public void startConsumeTimer(int delay) {
        FileLogger.logInfo(LOG_TAG, "startConsumeTimer with delay: " + delay);
        consumeTimer = executor.scheduleAtFixedRate(new ConsumeTimerTask(this), delay, consumeIntervalMinutes, TimeUnit.MINUTES);
    }

    final void registerListeners() {
        billing.addConsumeListener(this);
        billing.addInventoryListener(this);
        billing.initialize(ContextApplication.getContext(), new InAppInitCallback(this));
    }

    @Override
    public void onConsumeResult(boolean result, String message, Purchase purchase) {
        // The result is taken to belong to the head of consumeQueue, since onResult consumes only
        // that id and waits for this callback before the next one.
        String productId = consumeQueue.get(0);
        if (result) {
            pendingIds.remove(productId);
        }

        consumeQueue.remove(0);
        // Querying again returns control to onResult, which consumes the next queued id or ends
        // the run.
        billing.queryInventory();
    }

    /**
     * Stores the ids as one comma-separated string that ConsumeTimerTask splits on commas. An
     * empty list stores an empty string, which stops the timer on its next tick.
     */
    private synchronized void persistConsumableIds(List<String> ids) {
        StringBuilder consumableIds = new StringBuilder();
        int size = ids.size();
        int last = size - 1;

        for (String id : ids) {
            if (0 == last)
                consumableIds.append(id);
            else
                consumableIds.append(id).append(",");
        }
        prefs.putString(PreferenceStore.PreferenceKey.CONSUMABLE_PRODUCT_IDS, consumableIds.toString(), true);
    }

    @Override
    public void onResult(boolean result, String errorMessage) {
        if (consumeQueue.size() > 0) {
            billing.consumePurchase(consumeQueue.get(0));
        } else {
            billing.removeConsumeListener(this);
            billing.removeInventoryListener(this);
            billing.dispose();
            consuming = false;
            FileLogger.logInfo(LOG_TAG, "not able to consume ids: " + pendingIds.toString());
            // Ids queued during the run join pendingIds only now, so this save writes them and a
            // later run consumes them.
            if (deferredIds.size() > 0) {
                for (String deferredId : deferredIds) {
                    if (pendingIds.contains(deferredId) == false) pendingIds.add(deferredId);
                }
                deferredIds.clear();
            }
            persistConsumableIds(pendingIds);
        }
    }

    @Override
    public void start3() {
        prefs = (PreferenceStore) Injector.get(PreferenceStore.class);
        billing = (PurchaseHandler) Injector.get(PurchaseHandler.class);
        executor = new ScheduledThreadPoolExecutor(1);

        if (TextUtils.isEmpty(prefs.getString(PreferenceStore.PreferenceKey.CONSUMABLE_PRODUCT_IDS, true)) == false) {
            startConsumeTimer(0);
        }
    }
}

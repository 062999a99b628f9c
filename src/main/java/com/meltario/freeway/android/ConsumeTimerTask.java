/*
 * Runs one consume pass for ConsumableProductManager on each timer tick: it reads the saved
 * comma-separated ids, loads them into the owner's pending list and queue, and starts billing
 * setup. When nothing is saved it cancels the timer instead.
 */
package com.meltario.freeway.android;

import android.text.TextUtils;

import com.d.a.a.FileLogger;

class ConsumeTimerTask implements Runnable {
    final ConsumableProductManager owner;

    ConsumeTimerTask(ConsumableProductManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Skips the tick while an earlier run is still in progress.
        if (!owner.consuming) {
            owner.consuming = true;
            final String ids = owner.prefs.getString(PreferenceStore.PreferenceKey.CONSUMABLE_PRODUCT_IDS, true);

            if (!TextUtils.isEmpty(ids)) {
                String[] idArray = ids.split(",");
                owner.pendingIds.clear();
                owner.consumeQueue.clear();
                if (idArray.length > 0) {
                    for (int i=0; i < idArray.length; ++i) {
                        owner.pendingIds.add(idArray[i]);
                    }
                    owner.consumeQueue.addAll(owner.pendingIds);
                    FileLogger.logInfo(ConsumableProductManager.LOG_TAG, "product to consume list: " + owner.consumeQueue.toString());
                    owner.registerListeners();
                }
            } else {
                // With no saved ids the run ends at once and the periodic timer is cancelled and
                // cleared, so it stays off until startConsumeTimer is called again.
                owner.consuming = false;
                if (owner.consumeTimer != null && owner.consumeTimer.cancel(true)) {
                    FileLogger.logInfo(ConsumableProductManager.LOG_TAG, "consume timer stopped");
                    owner.consumeTimer = null;
                }
            }
        }
    }
}

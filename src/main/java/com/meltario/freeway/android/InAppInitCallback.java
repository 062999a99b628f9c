/*
 * Continues a consume run after billing setup. On success it queries the inventory, which leads to
 * ConsumableProductManager.onResult. On failure it ends the run by clearing consuming, removing
 * both listeners and disposing billing, so the ids stay saved for a later tick.
 */
package com.meltario.freeway.android;

import com.d.a.a.FileLogger;
import com.meltario.freeway.android.billing.InitListener;

class InAppInitCallback implements InitListener {
    final ConsumableProductManager owner;

    InAppInitCallback(ConsumableProductManager owner) {
        this.owner = owner;
    }

    @Override
    public void onInitResult(boolean result, String errorMessage) {
        FileLogger.logInfo(ConsumableProductManager.LOG_TAG, "is inapp initialization success: " + result);
        if (result) {
            owner.billing.queryInventory();
        } else {
            owner.consuming = false;
            owner.billing.removeConsumeListener(owner);
            owner.billing.removeInventoryListener(owner);
            owner.billing.dispose();
        }
    }
}

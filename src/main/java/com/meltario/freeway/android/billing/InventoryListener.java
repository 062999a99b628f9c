/*
 * Callback told whether an inventory query succeeded; on success the handler passes a null
 * message.
 */
package com.meltario.freeway.android.billing;

public interface InventoryListener {
    void onResult(boolean success, String message);
}

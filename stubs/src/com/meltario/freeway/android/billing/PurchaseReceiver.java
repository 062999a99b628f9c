package com.meltario.freeway.android.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the in-app billing broadcast receiver: passes the store's PURCHASES_UPDATED
 * broadcast on to its listener.
 */
public class PurchaseReceiver extends BroadcastReceiver {
    public interface Listener {
        void onPurchasesUpdated();
    }

    private final Listener listener;

    public PurchaseReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onPurchasesUpdated();
        }
    }
}

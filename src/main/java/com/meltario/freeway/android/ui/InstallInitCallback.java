/*
 * Billing-setup callback used by the offer action listener. When setup succeeds it starts the
 * purchase flow with the activity's current product id and recurring flag read at that moment;
 * when setup fails it shows a short toast with the response text.
 */
package com.meltario.freeway.android.ui;

import android.widget.Toast;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.billing.InitListener;

class InstallInitCallback implements InitListener {

	final OfferActionClickListener outer;

	InstallInitCallback(OfferActionClickListener outer){
		this.outer = outer;
	}

	@Override

    public void onInitResult(boolean result, String response) {
        if(result) {
            this.outer.activity.billingHelper.launchPurchaseFlowWithoutSkus(this.outer.activity, this.outer.activity.productId, this.outer.activity.isRecurring, null);
        } else {
            AppUtils.showToast("Initialization Failed: " + response, Toast.LENGTH_SHORT, false);
        }
    }
}

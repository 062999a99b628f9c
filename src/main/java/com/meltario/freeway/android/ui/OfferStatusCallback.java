/*
 * Observes offer claim events and moves their handling onto the UI thread. It posts an
 * OfferStatusRunnable that carries this observer and the changed value, and the extra arguments
 * are not passed on.
 */
package com.meltario.freeway.android.ui;

import com.d.core.util.Observables;
import com.meltario.freeway.android.OfferManager;

class OfferStatusCallback extends Observables.ValueObserver<OfferManager.OfferClaimEvent> {
    final OffersAndRewardDetailActivity activity;

    OfferStatusCallback(OffersAndRewardDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChange(Observables.Value<OfferManager.OfferClaimEvent> result, Object... args) {
        activity.runOnUiThread(new OfferStatusRunnable(this, result));
    }
}

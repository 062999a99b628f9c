/*
 * Applies a claim event, on the UI thread, to the detail activity reached through its owning
 * observer. Only events in the CURRENT offer category are handled. An error or failure is stored
 * on the campaign if one is loaded, and the campaign store is notified. Success calls isProduction
 * instead. Every current event then updates the claim state.
 */
package com.meltario.freeway.android.ui;

import com.d.core.util.Observables;
import com.meltario.freeway.android.OfferManager;

class OfferStatusRunnable implements Runnable {
    final OfferStatusCallback owner;
    final Observables.Value<OfferManager.OfferClaimEvent> result;

    OfferStatusRunnable(OfferStatusCallback owner,
                        Observables.Value<OfferManager.OfferClaimEvent> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        OfferManager.OfferClaimEvent claimStatus = result.getValue();

        if (claimStatus.getCategory() == OfferManager.OfferCategory.CURRENT) {

            if (claimStatus.getStatus() == OfferManager.ClaimStatus.CLAIM_ERROR ||
                    claimStatus.getStatus() == OfferManager.ClaimStatus.CLAIM_FAIL) {
                if (owner.activity.campaign != null) {
                    owner.activity.campaign.setPurchaseState(claimStatus);
                }

                owner.activity.campaignStore.notifyAvailable();
            } else if (claimStatus.getStatus() == OfferManager.ClaimStatus.CLAIM_SUCCESS) {
                owner.activity.isProduction();
            }

            owner.activity.updateClaimState(claimStatus, true);
        }
    }
}

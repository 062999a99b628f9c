/*
 * Refreshes the offer detail activity when the catalog reports AVAILABLE or UI_UPDATE. It looks up
 * the displayed campaign by id and reward flag and replaces the activity's campaign with it, while
 * other states and a missing campaign are ignored. Rewards rebuild the view only when the reward
 * type changed, then update the action button. Other offers keep an in-progress claim from the
 * event bus, and an in-app offer rebuilds the view when its eligibility differs from the
 * subscription flag. The purchase state is then applied to the claim view.
 */
package com.meltario.freeway.android.ui;

import com.d.core.util.Observables;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.OfferManager;
import com.meltario.freeway.android.RewardCompletionTracker;
import com.meltario.freeway.android.catalog.CatalogData;

class OfferUpdateCallback extends Observables.ValueObserver<CatalogManager.CatalogState> {
    final OffersAndRewardDetailActivity activity;

    OfferUpdateCallback(OffersAndRewardDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChange(Observables.Value<CatalogManager.CatalogState> result,
                         Object... args) {
        switch (result.getValue()) {
            case AVAILABLE:
            case UI_UPDATE:
                CatalogData.Content update = activity.campaignStore.findCampaignById(activity.campaignId,
                        activity.isReward,
                        false);

                if (update == null) {
                    return;
                }

                if (update.isReward()) {
                    boolean isModelChanged = false;

                    // With no previous campaign nothing is compared, so a first load leaves
                    // isModelChanged false and skips the rebuild.
                    if (activity.campaign != null) {
                        RewardCompletionTracker.RewardType newRewardType = update.getRewardType();
                        RewardCompletionTracker.RewardType oldRewardType = activity.campaign.getRewardType();
                        isModelChanged = newRewardType != oldRewardType;
                    }

                    // Assigned before refreshOfferView and updateActionButton so both read the new
                    // campaign.
                    activity.campaign = update;

                    if (isModelChanged) {
                        activity.refreshOfferView();
                    }

                    activity.updateActionButton();
                } else {
                    activity.campaign = update;


                    OfferManager.OfferClaimEvent eventBus = activity.rewardsManager.eventBus.getValue();

                    // Carry an in-progress claim for this campaign over to the refreshed campaign.
                    if (eventBus != null && activity.campaign.getId() == eventBus.getOfferId() &&
                            eventBus.getStatus() == OfferManager.ClaimStatus.IN_PROGESS) {

                        activity.campaign.setPurchaseState(eventBus);
                    }
                    // Read after the carry-over above, so a claim still in progress is what
                    // updateClaimState receives.
                    OfferManager.OfferClaimEvent purchaseState = activity.campaign.getPurchaseState();

                    if (activity.campaign.isInAppOffer()) {
                        if (activity.isActiveSubscription != activity.campaign.isEligible()) {
                            activity.refreshOfferView();
                        }
                    }

                    activity.updateClaimState(purchaseState, false);
                }
                break;

            default:
                // ignored
                break;
        }
    }
}

package com.meltario.freeway.android;

import android.app.Activity;
import android.content.Intent;

import com.d.core.util.Injector;
import com.d.core.util.Observables;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.ui.WebViewOfferActivity;

/**
 * Claims a web offer picked from an offer list, mapping the list to the OfferManager category,
 * and opens the claimed offer in the offer browser.
 */
public class WebViewOfferClaimer {

    private static WebViewOfferClaimer instance;

    private WebViewOfferClaimer() {
    }

    public static synchronized WebViewOfferClaimer getInstance() {
        if (instance == null) {
            instance = new WebViewOfferClaimer();
        }
        return instance;
    }

    public void claimOffer(int offerId, AppUtils.OfferCategory list) {
        OfferManager.OfferCategory category;
        switch (list) {
            case FEATURED:
                category = OfferManager.OfferCategory.FEATURED;
                break;
            case MYFAV:
                category = OfferManager.OfferCategory.FAVORITES;
                break;
            case UPCOMMING:
                category = OfferManager.OfferCategory.UPCOMING;
                break;
            case NEAR_ME:
                category = OfferManager.OfferCategory.LOCATION;
                break;
            case HISTORY:
                category = OfferManager.OfferCategory.PAST;
                break;
            default:
                category = OfferManager.OfferCategory.CURRENT;
                break;
        }
        OfferManager offerManager = Injector.get(OfferManager.class);
        offerManager.addListener(new ClaimResultListener(offerManager, offerId, list));
        offerManager.claimOffer(category, offerId);
    }

    /**
     * Hears the claim's outcome: a claimed web offer counts as usage-tracked, which the offer
     * lists read to open it in the offer browser, and the browser opens at once.
     */
    static final class ClaimResultListener extends Observables.ValueObserver<OfferManager.OfferClaimEvent> {
        private final OfferManager offerManager;
        private final int offerId;
        private final AppUtils.OfferCategory list;

        ClaimResultListener(OfferManager offerManager, int offerId, AppUtils.OfferCategory list) {
            this.offerManager = offerManager;
            this.offerId = offerId;
            this.list = list;
        }

        @Override
        public void onChange(Observables.Value<OfferManager.OfferClaimEvent> value, Object... arguments) {
            OfferManager.OfferClaimEvent event = value.getValue();
            if (event == null || event.getOfferId() != offerId || event.getStatus() == OfferManager.ClaimStatus.IN_PROGESS) {
                return;
            }
            offerManager.removeListener(this);
            if (event.getStatus() != OfferManager.ClaimStatus.CLAIM_SUCCESS) {
                return;
            }
            CatalogData.Content offer = Injector.get(CatalogManager.class).findCampaignByIdAny(offerId);
            if (offer != null) {
                offer.setUsageTracked(true);
            }
            Activity activity = BaseFreewayApplicationLib.currentActivity;
            if (activity != null) {
                Intent intent = new Intent(activity, WebViewOfferActivity.class);
                intent.putExtra("from", list.toString());
                intent.putExtra("campaignId", offerId);
                activity.startActivity(intent);
            }
        }
    }

    /** The next getInstance makes a new claimer. */
    public void release() {
        synchronized (WebViewOfferClaimer.class) {
            instance = null;
        }
    }
}

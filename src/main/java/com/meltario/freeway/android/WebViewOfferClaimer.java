package com.meltario.freeway.android;

import com.d.core.util.Injector;

/**
 * Claims a web offer picked from an offer list, mapping the list to the OfferManager category.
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
        ((OfferManager) Injector.get(OfferManager.class)).claimOffer(category, offerId);
    }

    /** The next getInstance makes a new claimer. */
    public void release() {
        synchronized (WebViewOfferClaimer.class) {
            instance = null;
        }
    }
}

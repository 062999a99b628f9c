package com.meltario.freewaysdk.android;

/**
 * This class provides sponsored and eligibility for sponsorship information
 */
public enum SponsorshipStatus {

    SPONSORED,
    ELIGIBLE_FOR_SPONSORSHIP,
    INELIGIBLE_WIFI,
    INELIGIBLE_WWAN,
    INELIGIBLE_NO_NETWORK,
    INELIGIBLE_DEVKEY,
    INELIGIBLE_UNKNOWN,
    INELIGIBLE_ACCESSTOKEN

}

package com.meltario.freewaysdk.android;

/**
 * This interface provides to get sponsorship status info
 */
public interface SponsorshipStatusListener {
    /**
     * Notifies the sponsorship status
     *
     * @param sponsorshipStatus
     */
    void onSponsorshipStatus(SponsorshipStatus sponsorshipStatus);

}

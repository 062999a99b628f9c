/*
 * Waits for a sponsorship status update and starts the service's app components once the SDK
 * reports itself initialized. Updates that arrive before initialization are ignored, and the
 * listener is not cleared for them.
 */
package com.meltario.smb.backgroundtask;

import com.d.a.a.FileLogger;
import com.meltario.freeway.android.FreewaySdkManager;

class EligibilityStatusListener implements FreewaySdkManager.SponsorshipStatusListener
{
    final FreewayManageTimerService service;

    EligibilityStatusListener(FreewayManageTimerService service)
    {
        this.service = service;
    }

    /**
     * Called when user eligibility is determined
     *
     * @param sponsorshipStatus Indicator of sponsorship status
     */
    @Override
    public void onStatusUpdate(FreewaySdkManager.SponsorshipStatus sponsorshipStatus) {
        if(service.sdk.isSdkInitialized()) {
            FileLogger.logInfo(FreewayManageTimerService.logTag, "is sdk sponsored inside EligibilityStatusCallback: " + service.sdk.isEligibleForSponsorship() + " ,sdkState: " + sponsorshipStatus);
            FileLogger.logInfo(FreewayManageTimerService.logTag, "initializing app components inside EligibilityStatusCallback");
            // Runs the listener clear, the eligibility refresh, the metadata check resume and the
            // component start in that order, so components start only after the SDK state has been
            // refreshed.
            service.sdk.clearStatusListener();
            service.sdk.refreshEligibilityStatus();
            service.sdk.resumeMetadataCheck();
            service.initAppComponents();
        }
    }
}

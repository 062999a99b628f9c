/*
 * Receives sponsorship status updates for AuthenticateFragment. Once the SDK is initialized, it
 * clears the status listener, refreshes eligibility and continues the flow: to the terms of
 * service when authenticateOnSuccess is set, otherwise to startAuthentication.
 */
package com.meltario.freeway.android.ui.fragments;

import android.content.Context;

import com.meltario.freeway.android.FreewaySdkManager;

class AuthenticateEligibilityCallback implements FreewaySdkManager.SponsorshipStatusListener {

    final AuthenticateFragment owner;

    final Context context;

    final boolean authenticateOnSuccess;


    AuthenticateEligibilityCallback(AuthenticateFragment fragment, boolean authenticateOnSuccess,
                                    Context context) {

        this.owner = fragment;
        this.authenticateOnSuccess = authenticateOnSuccess;
        this.context = context;
    }

    @Override
    public void onStatusUpdate(FreewaySdkManager.SponsorshipStatus status) {
        // Updates that arrive before initialization are ignored, and nothing is cleared, so a
        // later update can still act.
        if (owner.sdkManager.isSdkInitialized()) {

            com.d.a.a.FileLogger.logInfo("AuthenticateFragment", "is sdk sponsored inside EligibilityStatusCallback: " + owner.sdkManager.isEligibleForSponsorship() + " ,sdkState: " + status);

            com.d.a.a.FileLogger.logInfo("AuthenticateFragment", "going to authenticate user inside EligibilityStatusCallback");
            owner.sdkManager.clearStatusListener();

            owner.sdkManager.refreshEligibilityStatus();

            // authenticateOnSuccess picks the branch: true closes the authenticate dialog and
            // shows the terms, while false starts authentication with the dialog left as it is.
            if (authenticateOnSuccess) {
                owner.hideAuthenticateDialog();
                owner.openTermsOfService(context);
            } else {
                owner.startAuthentication();
            }
        }
    }
}

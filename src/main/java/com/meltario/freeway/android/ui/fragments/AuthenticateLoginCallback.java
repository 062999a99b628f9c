/*
 * Receives eligibility status changes from the SDK for AuthenticateFragment and acts only while
 * the SDK is not initialized. In that case it closes the authenticate dialog, then either shows a
 * retry toast or opens the terms of service.
 */
package com.meltario.freeway.android.ui.fragments;

import android.content.Context;
import android.widget.Toast;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freewaysdk.android.EligibilityStatusListener;
import com.meltario.freewaysdk.android.ErrorCode;

import java.util.concurrent.Future;

class AuthenticateLoginCallback implements EligibilityStatusListener {

    final AuthenticateFragment owner;

    final Context context;

    final boolean authenticateOnSuccess;


    AuthenticateLoginCallback(AuthenticateFragment fragment, boolean authenticateOnSuccess, Context context) {

        this.owner = fragment;
        this.authenticateOnSuccess = authenticateOnSuccess;
        this.context = context;
    }

    @Override
    public void onTaskChanged(Future<?> future) {
    }

    @Override
    public void onStatusChanged(ErrorCode status) {

        // When the SDK is already initialized, this callback leaves the flow untouched.
        if (!owner.sdkManager.isSdkInitialized()) {

            // With authenticateOnSuccess false, the user is told login is not possible now; with
            // true, the flow still moves on to the terms of service.
            if (!authenticateOnSuccess) {
                owner.hideAuthenticateDialog();
                AppUtils.showToast("can not login at this time. Please try after some time", Toast.LENGTH_SHORT, false);
            } else {
                owner.hideAuthenticateDialog();
                owner.openTermsOfService(context);
            }
        }
    }

}
